/*
 * Plays a guide's audio for map items as the user moves, and handles manual controls from the list
 * and player views. Each location fix goes to locationPointChanged. That method uses whoPlaysNext
 * to pick the best unplayed item whose box contains the point. It then stops or pauses the current
 * item and starts the new one through playClip, which downloads and plays the clip on a thread. An
 * Area that gets interrupted is paused rather than stopped: its MediaPlayer is stored on the item
 * so that it can later be resumed with a 3 second rewind. The command listener receives 2 after a
 * stop or completion, 1 every 300 ms during playback, and 0 on other state changes.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.PoisListActivity;
import com.fentarel.android.adapters.MapItemsAdapter;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Registers itself with MediaPlayerManager in playClip, so its seek, completion and error
 * callbacks drive the automatic advance to the next item.
 */
public class PlayerService implements MediaPlayerPlayable, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private GeoPoint _currentGeoLocation;

	private MapItem _currentMapItem;
	
	private int _viewState = View.GONE;

	/**
	 * Static, so the guide is shared by every instance; only reset clears it.
	 */
	public static Guide _currentGuide;

	private long _currentGuideId = -1;

	private Context _context;
	
	private Boolean isPaused = false;

	public ICommandListener _commandListener;
	/**
	 * Tracks whether an audio item is current, not the MediaPlayer's own state; isPlaying and the
	 * seekbar loop both read this flag.
	 */
	private Boolean _playerBusy = false;

    /**
     * Set by nextTrack and previousTrack, and cleared 5 seconds after playClip starts a clip, so
     * repeated button presses during that window are ignored.
     */
    private Boolean _playerViewBusyChanging = false;
    /**
     * Set before a location-driven switch; playClip clears it once it actually starts a clip,
     * which lets locationPointChanged tell whether the new item was played or skipped.
     */
    private Boolean _locationBusyChanging = false;
	

	public PlayerService(Context context) {
		_context = context;
        _viewState = View.VISIBLE;
	}
	
	public Boolean isPlaying() {
		return _playerBusy;
	}
	
	/**
	 * Marks the item as played so whoPlaysNext will not pick it again this session. The completion
	 * listener is detached before stopping so the stopped player no longer calls back into
	 * onCompletion.
	 */
	public void stop() {
		if (_currentMapItem != null) _currentMapItem.hasPlayedInSession = true;
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.stop();
		}
		if (_currentMapItem != null) {
            _currentMapItem.setIsPlaying(false);
			_currentMapItem = null;
		}
		_playerBusy = false;
		isPaused = false;
		if (_commandListener != null) _commandListener.onCommand(2);

	}

    @Override
	public void onFocusLoss(int value) {
	}

	@Override
	public void onPreparedMedia(MediaPlayer mp) {
        updateSeekbar();
	}

	/**
	 * Clears the guide, the current item and the last location, so later fixes are ignored until
	 * startPlayGuide sets a guide again.
	 */
	public synchronized void reset() {
		stop();
		if (_currentMapItem != null) _currentMapItem.hasPlayedInSession = false;
        if (_currentGuide != null) _currentGuide.resetGuideForPlay();
		_currentGuide = null;
		_currentMapItem = null;
		_currentGeoLocation = null;
	}

	public synchronized void startPlayGuide(Guide aGuide) {
		_currentGuide = aGuide;
	}

    /**
     * When a non-Area item replaces a playing Area, the Area is paused so it can be resumed; any
     * other switch stops the current item. The call passes fromList true, so the clip plays even
     * if the item was already played this session.
     */
    public void playClipFromList(MapItem newMapItem) {
        if (!newMapItem.getClass().getName().equals(Area.class.getName()) && _currentMapItem != null && _currentMapItem.getClass().getName()
                .equals(Area.class.getName())) {
            pause();
        } else {
            if (_currentMapItem != null) {
                _currentMapItem.setIsPlaying(false);
            }
            stop();
        }
        _currentMapItem = newMapItem;
        if (_currentMapItem.isAudio()) _playerBusy = true;
        _currentMapItem.setIsPlaying(true);
        playClip(newMapItem, true);
    }

	/**
	 * The setup block runs only for unplayed items or list requests, but the Poi balloon handling
	 * below runs in every case. Any exception is caught and dropped, so a failure leaves the flags
	 * as set before the throw.
	 */
	private void playClip(MapItem aMapItem, Boolean fromList) {
		try {
            isPaused = false;
            fromList = fromList == null ? false : fromList;
			if (!aMapItem.hasPlayedInSession || fromList) {
				if (_commandListener != null) _commandListener.onCommand(0);
                aMapItem.setIsPlaying(true);
				mediaPlayer =  MediaPlayerManager.subscribe(this, _context);
                String saveName;
                saveName = aMapItem.getCurrentClipIdString();
				String resourceUrl;
				if (aMapItem.isAudio()) {
					resourceUrl = aMapItem.guide.getUrl(aMapItem.getCurrentClipIdString());
					
					// Tells receivers of the UPDATEPROGRESSWHEEL broadcast that loading is active
					// while the file is fetched or read from storage.
					Intent anIntent = new Intent("UPDATEPROGRESSWHEEL");
        			anIntent.putExtra ("isactive", true);
        			_context.sendBroadcast(anIntent);
        			ResourceDownloader.INSTANCE.downloadOrGetFileOnThreadAndPlay(_context, _currentGuide, saveName, resourceUrl);
				 }
                _locationBusyChanging = false;
                // Uses a Handler on the calling thread's looper to lift the next/previous lock
                // after 5000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _playerViewBusyChanging = false;
                    }
                }, 5000);

				MapItemsAdapter anAdapter = PoisListActivity.adapter;
				if (anAdapter != null) anAdapter.notifyDataSetChanged();
			}
			// Non-Area items are cast to Poi; the map balloon is shown only when the Poi's group
			// is not active.
			if (!aMapItem.isArea()) {
				GuidesMapActivity aMapActivity = GuidesMapActivity.mapActivity;
				if (aMapActivity !=null) {
                    Poi aPoi = (Poi) aMapItem;
					if (aPoi != null) {
						aPoi.hasPlayedInSession = true;
						aMapActivity._currentPoi = aPoi;
						aMapActivity._currentPoi.isBubble = true;
						if (!aPoi.poiGroup.isActive) aMapActivity.showBaloon(aPoi, true);
					}
				}
			} 
		} catch (Exception e) {
			String aMess = e.getMessage();
		}
	}

    public MediaPlayer mediaPlayer;
    MediaPlayer oldMediaPlayer;
	
	/**
	 * Ignored while an earlier switch is pending. whoPlaysNext can return the current item itself,
	 * and in that case a busy player keeps playing unchanged.
	 */
	public synchronized void locationPointChanged(GeoPoint aGeoPoint) {
        if (_currentGuide != null && !_locationBusyChanging) {
            _currentGeoLocation = aGeoPoint;
            MapItem newMapItem = whoPlaysNext(_currentGuide, _currentMapItem);
            if (newMapItem != null) {
                if (_playerBusy) {
                    if (_currentMapItem != newMapItem) {
                        _locationBusyChanging = true;
                        if (_currentMapItem != null && _currentMapItem.getClass().getName().equals(Area.class.getName())) {
                            pause();
                        } else {
                            stop();
                        }
                        if (newMapItem.isAudio()) _playerBusy = true;
                        _currentMapItem = newMapItem;
                        // In audio-only mode the item must also be audio; in both modes its
                        // category must be selected.
                        if (!Category.isAudioOnly) {
                            if (newMapItem.getCategory().selected) playClip(newMapItem, false);
                        } else {
                            if (newMapItem.getCategory().selected && newMapItem.isAudio()) playClip(newMapItem, false);
                        }
                        // not played (playClip clears the flag): the item is skipped and the player is free again
                        if (_locationBusyChanging) {
                            newMapItem.hasPlayedInSession = true;
                            _currentMapItem = null;
                            _playerBusy = false;
                            _locationBusyChanging = false;
                        }
                    }
                } else {
                    // Idle path: an item that pause() left with a stored MediaPlayer is resumed;
                    // otherwise its clip is started fresh.
                    _locationBusyChanging = true;
                    MediaPlayer aPlayer = newMapItem.getMediaPlayer();
                    if (aPlayer != null) {
                        if (newMapItem.isAudio()) _playerBusy = true;
                        _currentMapItem = newMapItem;
                        resume(aPlayer);
                    } else {
                        if (newMapItem.isAudio()) _playerBusy = true;
                        _currentMapItem = newMapItem;
                        playClip(newMapItem, false);
                    }
                }
            }
        }
	}

	/**
	 * Collects unplayed items whose box contains the last location and sorts them by MapItem's
	 * natural order. It returns the first item that the current one can be interrupted by, or
	 * simply the first item when nothing is current. If no candidate qualifies, it returns the
	 * current item; if no item is in range, it returns null. Example: current Area A with sorted
	 * candidates [P1, P2], where A.interruptibleBy(P1) is false and A.interruptibleBy(P2) is true,
	 * gives P2.
	 */
	private MapItem whoPlaysNext(Guide currentGuide, MapItem currentMapItem) {
		List<MapItem> aList = new ArrayList<MapItem>();
		ArrayList<MapItem> aMapItemArray = currentGuide.mapItems;
		MapItem aMapItem;
		Iterator<MapItem> i = aMapItemArray.iterator();
		while (i.hasNext()) {
			aMapItem = i.next();
			if ((_currentGeoLocation != null) && aMapItem.boxContains(_currentGeoLocation) && !aMapItem.hasPlayedInSession) aList.add(aMapItem);
		}
		Collections.sort(aList);
		if (!aList.isEmpty()) {
			MapItem foundMapItem = null;
			MapItem aSelectedMapItem;
			i = aList.iterator();
			while (i.hasNext()) {
				aSelectedMapItem = i.next();
				if (currentMapItem == null) {
					foundMapItem = aSelectedMapItem;
					break;
				} else if (currentMapItem.interruptibleBy(aSelectedMapItem)) {
					foundMapItem = aSelectedMapItem;
					break;
				}
				
			}
			if (foundMapItem != null) currentMapItem = foundMapItem; 
			return currentMapItem;
		}
		return null;
	}

	public long getCurrentGuideId() {
		return _currentGuideId;
	}
	
	public synchronized Guide getCurrentGuide() {
		return _currentGuide;
	}

    /**
     * Frees the player and then re-runs the location check with the last known point, so the next
     * item in range starts without waiting for a new fix.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.v("Media Player Service", "onCompletion");
        _playerBusy = false;
        if (_currentMapItem != null) {
            _currentMapItem.setIsPlaying(false);
            _currentMapItem.update();
            _currentMapItem = null;
        }
        if (_commandListener != null) _commandListener.onCommand(2);

        if (_currentGuide != null) locationPointChanged(_currentGeoLocation);
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	public int getViewState() {
		return _viewState;
	}
	
	public MapItem getCurrentTrack() {
		return _currentMapItem;
	}
	
	public void setCurrentTrack(Poi aPoi) {
		_currentMapItem = aPoi;
	}

	public void setViewState(int state) {
		_viewState = state;
	}

	public Boolean isPaused() {
		return isPaused;
	}
	/**
	 * Playback restarts only after the seek requested by resume has finished.
	 */
	@Override
	public void onSeekComplete(MediaPlayer aPlayer) {
		aPlayer.start();
	}
	/**
	 * Requires mediaPlayer to have been set by an earlier playClip or resume.
	 */
	public void seekTo(int aPosition) {
		mediaPlayer.seekTo(aPosition);
	}

    // Re-posts itself every 300 ms while playing to refresh the seekbar
    private void updateSeekbar() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop ends on its own once the busy flag is cleared by stop or onCompletion.
                if (isPlaying()) {
                    if (_commandListener != null) _commandListener.onCommand(1);
                    updateSeekbar();
                }
            }
        }, 300);
    }

    /**
     * Rewinds 3 seconds before restarting; for example, a player paused at 45000 ms seeks to 42000
     * and starts in onSeekComplete. The stored player is removed from the item so it cannot be
     * resumed twice. mediaPlayer is restored from oldMediaPlayer, which holds only the most
     * recently paused player.
     */
    private void resume(MediaPlayer aPlayer) {
        int curPosition = aPlayer.getCurrentPosition();
        aPlayer.setOnSeekCompleteListener(this);
        aPlayer.seekTo(curPosition - 3000);
        _currentMapItem.setMediaPlayer(null);
        _locationBusyChanging = false;
        if (_commandListener != null) _commandListener.onCommand(0);
        updateSeekbar();

        mediaPlayer = oldMediaPlayer;
    }

    /**
     * Keeps the paused player both on the item and in oldMediaPlayer, which lets
     * locationPointChanged find it later through getMediaPlayer and lets resume restore it.
     */
    public void pause() {
        isPaused = true;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (_currentMapItem != null) _currentMapItem.setIsPlaying(false);

        oldMediaPlayer = mediaPlayer;
        if (_currentMapItem != null) _currentMapItem.setMediaPlayer(mediaPlayer);
    }

    /**
     * Toggles between playing and paused on the existing player; it does nothing when no player
     * exists yet.
     */
    public void play() {
        if (mediaPlayer != null) {
            if (isPaused) {
                mediaPlayer.start();
                if (_currentMapItem != null) _currentMapItem.setIsPlaying(true);
                isPaused = false;
            } else {
                mediaPlayer.pause();
                isPaused = true;
            }
            if (_commandListener != null) _commandListener.onCommand(0);

        }
    }

	public synchronized void updatePlayerView() {
		if (_commandListener != null) _commandListener.onCommand(0);

		
	}

	/**
	 * Advances the clip index and wraps to 0 past the last clip, then replays the same item.
	 * Example with 3 clips: index 2 becomes 3, which equals the size, so it is reset to 0.
	 */
	public void nextTrack() {
        if (!_playerViewBusyChanging) {
            if ((_currentGuide != null) && (_currentMapItem != null)) {
                _playerViewBusyChanging = true;
                if (_currentMapItem != null) {
                    if (_currentMapItem.getCurrentClipId() != _currentMapItem.getClipIds().size()) {
                        _currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId() + 1);
                    }
                    if (_currentMapItem.getCurrentClipId() == _currentMapItem.getClipIds().size()) {
                        _currentMapItem.setCurrentClipId(0);
                    }
                    if (_commandListener != null) _commandListener.onCommand(0);
                    playClipFromList(_currentMapItem);
                }
            }
        }
	}

	/**
	 * Steps the clip index back but stops at 0 instead of wrapping, then replays the same item.
	 */
	public void previousTrack() {
        if (!_playerViewBusyChanging) {
            if ((_currentGuide != null) && (_currentMapItem != null)) {
                _playerViewBusyChanging = true;
                if (_currentMapItem != null) {
                    if (_currentMapItem.getCurrentClipId() != 0) {
                        _currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId() - 1);
                    }
                    if (_currentMapItem.getCurrentClipId() == 0) {
                        _currentMapItem.setCurrentClipId(_currentMapItem.getCurrentClipId());
                    }
                    if (_commandListener != null) _commandListener.onCommand(0);
                    playClipFromList(_currentMapItem);
                }
            }
        }
	}

	/**
	 * Sends 0 at once so a newly attached view can sync with the current state.
	 */
	public void setCommandListener(final ICommandListener completionListener) {
		this._commandListener = completionListener;
		if (_commandListener != null) _commandListener.onCommand(0);
	}
}
