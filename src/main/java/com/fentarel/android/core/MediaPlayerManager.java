/*
 * Shares one MediaPlayer across the application through static state, alongside a list of
 * subscribed playables whose newest entry receives the prepared and focus-loss callbacks. A caller
 * subscribes first, which stores the context and builds a fresh player, and then requests audio
 * focus. requestFocus and abandonFocus run the system call on a worker thread and report to the
 * caller's Handler with a Message whose arg1 is the focus result. The play methods reset the
 * player and load a raw resource or a URL synchronously, and the focus listener pauses, ducks,
 * releases or restores the player as the system moves focus.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/***
 * A utility class that provide Maintaining a referenced instance for one
 * MediaPlayer object for the whole application.
 * <p> calling <b>requestFocus()</b> will get a focus, assuming that the
 * playable Object is already created and is subscribed.
 * <p> and calling <b>abandonFocus()</b> will release the audio focus for
 * this object.
 * <p> this object maintaining only one MediaPlayer object, but a
 * continuous MeidaPlayerPlayable object list to ensure a smooth interaction
 * between all objects participate with MediaPlayer object.
 ********/
public class MediaPlayerManager {
    private static final String TAG = "MediaPlayerManager";
    public static MediaPlayer mMediaPlayer;
    private static AudioManager mAudioManager;
    public static boolean active = false;
    // keeps all playable objects created, note that a new playable object will
    // replace a MediaPlayer's listener.
    private static ArrayList<MediaPlayerPlayable> playableList = new ArrayList<MediaPlayerPlayable>();

    // private local variable keep current playable (last playable added).
    private static MediaPlayerPlayable mPlayable;
    private static int streamVolume;
    private static Context mContext;
    private static MediaPlayerListener mediaPlayerListener = new MediaPlayerListener();

    /**
     * Written by the worker threads and the focus callback, and read inside the synchronized
     * request and abandon methods. focusChanging stays true from the moment a worker is started
     * until it has stored its result, so only one focus change runs at a time.
     */
    private static volatile boolean focusObtained = false;
    private static volatile boolean focusChanging = false;

    public final static int FOCUS_GAIN_MESSAGE = 0;
    public final static int FOCUS_ABANDON_MESSAGE = 1;

    /**
     * Announces a permanent focus loss by broadcast after the player has been released; needs the
     * context stored by subscribe.
     */
    private static void resetAndStopService() {
	Intent broadcastIntent = new Intent(
		"com.tomtom.intent.action.AUDIO_FOCUS_LOSS");
	mContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the context, makes the given playable current, appends it even if it is already
     * listed, and returns a newly built player. Each call replaces the shared player, so a caller
     * must use the returned instance rather than one it held from before.
     */
    public static MediaPlayer subscribe(MediaPlayerPlayable playable,
	    Context context) {
	mContext = context;
	mPlayable = playable;
	Log.v(TAG, "*** SUBSCRIBE playable " + playable);
	playableList.add(playable);
	return (initMediaPlayer());
    }

    /**
     * Builds a new player wired to the shared prepared listener, with the current playable as
     * completion listener, and caches the audio service. The current playable must be a
     * PlayerService because it is cast to one; any exception here is swallowed, and the field is
     * returned as it then stands.
     */
    private static MediaPlayer initMediaPlayer() {
	Log.v(TAG, "initMediaPlayer");
	try {
	    // a player that the service paused is kept to resume; any other is done with
	    if (mMediaPlayer != null && mMediaPlayer != ((PlayerService) mPlayable).oldMediaPlayer) mMediaPlayer.release();
	    mMediaPlayer = new MediaPlayer();
	    mMediaPlayer.setOnPreparedListener(preparationListener);
	    mMediaPlayer
		    .setOnCompletionListener((PlayerService) mPlayable);
	    mAudioManager = (AudioManager) mContext
		    .getSystemService(Context.AUDIO_SERVICE);
	} catch (Exception e) {
	    e.getMessage();
	}
	return mMediaPlayer;
    }

    /**
     * The parameter shadows the field, so the current playable is left unchanged. Only one
     * matching entry is removed, so a playable subscribed twice must unsubscribe twice; the player
     * is released and cleared only when the list becomes empty.
     */
    public static void unSubscribe(MediaPlayerPlayable mPlayable) {
	Log.v(TAG, "*** UNSUBSCRIBE playable " + mPlayable);
	playableList.remove(mPlayable);

	if (playableList.isEmpty()) {
	    Log.v(TAG, "*** TTS is SHUTDOWN");
	    if (mMediaPlayer != null) {
		mMediaPlayer.release();
		mMediaPlayer = null;
		mAudioManager.unloadSoundEffects();
	    }
	}
    }

    /**
     * Returns false and sends nothing while another focus change is in flight. Otherwise it
     * returns true and later sends exactly one Message with what set to message and arg1 set to
     * the focus result. For example, with focus already held it sends AUDIOFOCUS_REQUEST_GRANTED
     * at once, without calling the system.
     */
    public static synchronized boolean requestFocus(Handler mMessageHandler, int message, int stream, int duration) {

        Log.v(TAG,"*** REQUEST FOCUS CALLED : is FOCUS OBTAINED : " + focusObtained + " is FOCUS CHANGING : " + focusChanging);

        if(!focusChanging) {
            if(!focusObtained) {

                final Handler lMessageHandler = mMessageHandler;
                final int lMessage = message;
                final int lStream = stream;
                final int lDuration = duration;

                Thread requestAudioFocus = new Thread(new Runnable() {
                    public void run() {

                        focusChanging = true;
                        Log.v(TAG,"*** BEFORE THE REAL REQUEST");
                        // The listener passed here later receives the focus changes handled in
                        // MediaPlayerListener.
                        int result = mAudioManager.requestAudioFocus(mediaPlayerListener, lStream, lDuration);
                        Log.v(TAG,"*** AFTER THE REAL REQUEST");

                        focusObtained = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                        // Rebuilds the player if a permanent loss released it before this grant.
                        if (focusObtained && mMediaPlayer == null) initMediaPlayer();
                        focusChanging = false;

                        Log.v(TAG, "*** focusObtained changed to " + focusObtained);

                        Message lMessageToSend = Message.obtain(lMessageHandler, lMessage, result, 0);
                        lMessageHandler.sendMessage(lMessageToSend);
                    }
                });
                // Set before start so that a second call arriving before the worker runs is
                // already rejected.
                focusChanging = true;
                requestAudioFocus.start();
            }
            else {
                Log.v(TAG, "*** MESSAGE SEND FOR REQUEST BECAUSE FOCUS ALREADY OBTAINED");
                Message lMessageToSend = Message.obtain(mMessageHandler, message, AudioManager.AUDIOFOCUS_REQUEST_GRANTED, 0);
                mMessageHandler.sendMessage(lMessageToSend);
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Mirrors requestFocus: the call is ignored entirely while a change is in flight. Otherwise it
     * sends one Message whose arg1 is the abandon result, or AUDIOFOCUS_REQUEST_FAILED at once
     * when focus is not held.
     */
    public static synchronized void abandonFocus(Handler mMessageHandler, int message) {

        Log.v(TAG,"*** ABANDON FOCUS CALLED : is FOCUS OBTAINED : " + focusObtained + " is FOCUS CHANGING : " + focusChanging);
        if(!focusChanging) {
            if(focusObtained) {

                final Handler lMessageHandler = mMessageHandler;
                final int lMessage = message;

                Thread exitMediaPlayerThread = new Thread(new Runnable() {
                    public void run() {

                        focusChanging = true;
                        Log.v(TAG,"*** BEFORE THE REAL ABANDON");
                        int result = mAudioManager.abandonAudioFocus(mediaPlayerListener);
                        Log.v(TAG,"*** AFTER THE REAL ABANDON");
                        // Cleared whatever the result, so the next request always goes to the
                        // system.
                        focusObtained = false;
                        focusChanging = false;

                        Log.v(TAG, "*** focusObtained changed to " + focusObtained);

                        Message lMessageToSend = Message.obtain(lMessageHandler, lMessage, result, 0);
                        lMessageHandler.sendMessage(lMessageToSend);
                    }
                });
                focusChanging = true;
                exitMediaPlayerThread.start();
            }
            else {
                Log.v(TAG, "*** MESSAGE SEND FOR ABANDON BECAUSE FOCUS ALREADY OBTAINED");
                Message lMessageToSend = Message.obtain(mMessageHandler, message, AudioManager.AUDIOFOCUS_REQUEST_FAILED, 0);
                mMessageHandler.sendMessage(lMessageToSend);
            }
        }


    }

    /**
     * Hands the prepared player to the newest subscribed playable before starting it, so that
     * playable can act first; at least one playable must be in the list.
     */
    static MediaPlayer.OnPreparedListener preparationListener = new MediaPlayer.OnPreparedListener(){
		public void onPrepared(MediaPlayer mp) {
		    Log.v(TAG,"Starting to play media after preparation");
			MediaPlayerPlayable lPlayable = playableList.get(playableList.size() - 1);
			lPlayable.onPreparedMedia(mp);
			mMediaPlayer.start();
		}
	};

	/***
	 * Preparing audio data if found any, and prepare the MediaPlayer to play.
	 * Note that preparation must be set before use or Exception (Illegal or
	 * null state) will be thrown
	 */
	public static void prepareMedia(int resourceId) {
		// Opens the raw resource as a descriptor into the packaged file and prepares
		// synchronously. The player must be idle, which play(int) ensures by resetting it.
		// Failures are logged and the player is left unprepared.
		try {
		    Log.v(TAG,"Preparing media");
			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(
					resourceId);
					if (afd != null) {
						mMediaPlayer.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
						mMediaPlayer.prepare();
					}

		} catch (IOException ex) {
			Log.d(TAG, "create failed:", ex);
		    // fall through
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "create failed:", ex);
		   // fall through
		} catch (SecurityException ex) {
			Log.d(TAG, "create failed:", ex);
		    // fall through
		}
	}

	/**
	 * Stopping and then resetting returns the player to idle, the only state in which a new data
	 * source may be set.
	 */
	public static void play(int resourceId) {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.reset();
		prepareMedia(resourceId);
	}

    public static void play(String url) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();

        // The two broadcasts are sent only after prepare succeeds; on a failure nothing is
        // announced and the player stays reset.
        try {
            Log.v(TAG,"play:"+url);
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare();
            Intent broadcastIntent = new Intent(
                    "com.tomtom.intent.action.MEDIA_PLAYING_CHANGE");
            mContext.sendBroadcast(broadcastIntent);
            broadcastIntent = new Intent(
                    "com.tomtom.intent.action.MEDIA_PLAYER_START");
            mContext.sendBroadcast(broadcastIntent);

        } catch (IOException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (SecurityException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        }

    }

    /**
     * Unlike the other controls, this one tolerates a released player and then sends no
     * broadcasts; otherwise it leaves the player reset and idle.
     */
    public static void stop() {
        Log.v(TAG,"Stoping the media");
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            Intent broadcastIntent = new Intent(
                    "com.tomtom.intent.action.MEDIA_PLAYING_CHANGE");
            mContext.sendBroadcast(broadcastIntent);
            broadcastIntent = new Intent(
                    "com.tomtom.intent.action.MEDIA_PLAYER_STOP");
            mContext.sendBroadcast(broadcastIntent);
        }

    }


    /**
     * pause, resume, seekTo and getCurrentPosition need a live player; the field is null after the
     * last unsubscribe or after a permanent focus loss.
     */
    public static void pause(){
        Log.v(TAG,"Pausing the media");
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public static void resume() {
        mMediaPlayer.start();
    }

    public static void seekTo(int mSec) {
        mMediaPlayer.seekTo(mSec);
    }

    public static int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

	/**
	 * Applies system focus changes to the shared player; each loss also clears focusObtained, so
	 * the next requestFocus goes to the system.
	 */
	static class MediaPlayerListener implements AudioManager.OnAudioFocusChangeListener {
		public void onAudioFocusChange(int focusChange) {
		    switch (focusChange) {
	            // On a temporary loss the newest playable is told first, then playback pauses
	            // until the gain case restarts it.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                Log.v(TAG,"Audiofocus_loss_transient");
	                focusObtained = false;
	                if(!playableList.isEmpty()) {
	        			   MediaPlayerPlayable lPlayable = playableList.get(playableList.size() - 1);
	        			   if(lPlayable != null) {
	        				   lPlayable.onFocusLoss(focusChange);
	        			   }
	                }
	                if (mMediaPlayer.isPlaying()) {
	                	mMediaPlayer.pause();
	                }
	                break;
	            // Ducking lowers both channels to one tenth instead of pausing; the gain case
	            // restores them, for example from 0.1 back to 1.0.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	Log.v(TAG,"Audiofocus_loss_can_duck");
	            	focusObtained = false;
	            	if(!playableList.isEmpty()) {
	        			   MediaPlayerPlayable lPlayable = playableList.get(playableList.size() - 1);
	        			   if(lPlayable != null) {
	        				   lPlayable.onFocusLoss(focusChange);
	        			   }
	            	}
	                if (mMediaPlayer.isPlaying()) {
	                	mMediaPlayer.setVolume(0.1f, 0.1f);
	                }
	                break;

	            // A permanent loss drops the player; a later gain or a granted request rebuilds
	            // it.
	            case AudioManager.AUDIOFOCUS_LOSS:
	            	Log.v(TAG,"Audiofocus_loss");
	            	focusObtained = false;
	                if (mMediaPlayer.isPlaying())   mMediaPlayer.stop();
	                mMediaPlayer.release();
	                mMediaPlayer = null;
	                resetAndStopService();
	                break;
	            case AudioManager.AUDIOFOCUS_GAIN:
	            	focusObtained = true;
	            	Log.v(TAG,"audiofocus_gain");
                    // A rebuilt player has no data source and is not started; an existing player
                    // that is not playing is started again.
                    if (mMediaPlayer == null) initMediaPlayer();
                    else if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    break;

	            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	            	break;
	            default:
		            	Log.v(TAG,"Audiofocus change not managed");
		            	break;
		    }
		}
	}
}
