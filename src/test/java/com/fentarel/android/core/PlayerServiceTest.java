/*
 * Tests how PlayerService chooses what to play as the location changes, its clip navigation,
 * MediaPlayerManager's handling of audio focus, and MediaWebServer closing connections. prepare
 * writes each clip into the guide's cache and registers its duration with ShadowMediaPlayer, so
 * the shadow player can prepare and time it. lagoonAndBeach builds a guide in which a point of
 * interest lies inside an area. The player tests set GuidesMapActivity.isMapOpen and move time
 * forward by idling the main looper for set durations.
 */
package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.fentarel.android.AppFixture;
import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	/** Adds the item to the guide with its clips, stored in the guide's cache, each as long as duration */
	private static void prepare(Guide guide, MapItem item, long id, int clips, int duration) throws Exception {
		item.guide = guide;
		item.mapItemId = id;
		item.categoryId = 3;
		item.name = "item " + id;
		item.description = "";
		item.resources = new ArrayList<Resource>();
		for (int i = 0; i < clips; i++) {
			// Clips are named from the item id and their index, so item 1's two clips are 1-0.mp3
			// and 1-1.mp3, the names the clip assertions check; the size string 7000 matches the
			// 7000 bytes written.
			item.resources.add(new Resource(id + "-" + i + ".mp3", null, "clip", "7000", "audio/mpeg", null, null));
			File file = new File(guide.getFilePath(), id + "-" + i + ".mp3");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[7000]);
			out.close();
			// ShadowMediaPlayer learns a source's duration only from info registered here, keyed
			// by the same file path the player will be given.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
					new ShadowMediaPlayer.MediaInfo(duration, 0));
		}
		// Each item must be added both to the guide's full resource list and to its map items.
		guide.allResources.addAll(item.resources);
		guide.mapItems.add(item);
	}

	/** A guide in category 3: a lagoon with two clips, a beach inside it with one */
	private static Guide lagoonAndBeach() throws Exception {
		Guide guide = new Guide();
		guide.serverTripId = 12;
		guide.allResources = new ArrayList<Resource>();
		Category category = new Category();
		category.categoryId = 3;
		guide.categories.add(category);
		Area lagoon = new Area();
		// The lagoon is a closed square of five points spanning latitude -21.20 to -21.10 and
		// longitude -175.30 to -175.20.
		lagoon.setPointsFromString("-21.20,-175.30,-21.20,-175.20,-21.10,-175.20,-21.10,-175.30,-21.20,-175.30");
		lagoon.size = 100000;
		// The lagoon gets id 1 and two 60-second clips; the beach below gets id 2 and one
		// 10-second clip.
		prepare(guide, lagoon, 1, 2, 60000);
		Poi beach = new Poi();
		beach.setPositionFromString("-21.15,-175.25");
		// The beach's box extends 0.001 degrees on each side of -21.15,-175.25 and lies inside the
		// lagoon.
		beach.setBoundingBoxFromString("-21.151,-175.251,-21.149,-175.249");
		prepare(guide, beach, 2, 1, 10000);
		return guide;
	}

	@Test
	public void theSmallestUnplayedItemAtTheLocationPlaysNext() throws Exception {
		AppFixture.start();
		AppFixture.startGuideServices();
		Guide guide = lagoonAndBeach();
		Area lagoon = (Area) guide.mapItems.get(0);
		Poi beach = (Poi) guide.mapItems.get(1);
		PlayerService player = ServiceLocator.getInstance().getService(PlayerService.class);
		player.startPlayGuide(guide);
		// clips play while the map, with its player view, is open
		GuidesMapActivity.isMapOpen = true;
		// This listener ignores every command, but it gives the player someone to notify; the
		// second test runs without one.
		player.setCommandListener(new ICommandListener() {
			public void onCommand(int command) {
			}

			public void onCommand(int command, Object data) {
			}
		});

		// The point -21.12,-175.22 is inside the lagoon and outside the beach's box, so the lagoon
		// is the only candidate.
		player.locationPointChanged(new GeoPoint(-21.12, -175.22));
		assertSame(lagoon, player.getCurrentTrack());
		AppFixture.waitFor(() -> player.mediaPlayer.isPlaying());
		MediaPlayer lagoonPlayer = player.mediaPlayer;
		// the beach interrupts the lagoon, which is paused
		player.locationPointChanged(new GeoPoint(-21.1501, -175.2501));
		assertSame(beach, player.getCurrentTrack());
		// The test waits for a new MediaPlayer, distinct from the lagoon's, to start playing the
		// beach.
		AppFixture.waitFor(() -> player.mediaPlayer != lagoonPlayer && player.mediaPlayer.isPlaying());
		MediaPlayer beachPlayer = player.mediaPlayer;
		assertFalse(lagoonPlayer.isPlaying());
		// when the beach's clip ends, the lagoon goes on; the beach doesn't play again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertSame(lagoon, player.getCurrentTrack());
		assertTrue(lagoonPlayer.isPlaying());
		// Reporting the beach's point again leaves the lagoon as the track, because the beach has
		// already played.
		player.locationPointChanged(new GeoPoint(-21.1501, -175.2501));
		assertSame(lagoon, player.getCurrentTrack());

		// an area's clips: next and previous
		player.nextTrack();
		// nextTrack moves the lagoon from its first clip, 1-0.mp3, to its second.
		assertEquals("1-1.mp3", lagoon.getCurrentClipIdString());
		// the next clip's player replaces the beach's, which is released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(beachPlayer).getState());
		// Five seconds into the second clip, previousTrack must return to 1-0.mp3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		player.previousTrack();
		assertEquals("1-0.mp3", lagoon.getCurrentClipIdString());

		// outside every item nothing new plays
		player.stop();
		// The point -21.0,-175.0 lies north and east of the lagoon and outside the beach, so no
		// track is chosen.
		player.locationPointChanged(new GeoPoint(-21.0, -175.0));
		assertEquals(null, player.getCurrentTrack());
	}

	@Test
	public void anItemOfAnUnselectedCategoryIsSkippedAndTheAreaGoesOn() throws Exception {
		AppFixture.start();
		AppFixture.startGuideServices();
		Guide guide = lagoonAndBeach();
		Category hidden = new Category();
		hidden.categoryId = 4;
		hidden.selected = false;
		guide.categories.add(hidden);
		// The beach moves into category 4, which is unselected, while the lagoon stays in the
		// selected category 3.
		guide.mapItems.get(1).categoryId = 4;
		PlayerService player = ServiceLocator.getInstance().getService(PlayerService.class);
		player.startPlayGuide(guide);
		GuidesMapActivity.isMapOpen = true;
		// no player view listens: the seekbar's updates go to no one

		player.locationPointChanged(new GeoPoint(-21.12, -175.22));
		AppFixture.waitFor(() -> player.mediaPlayer.isPlaying());
		MediaPlayer lagoonPlayer = player.mediaPlayer;
		player.locationPointChanged(new GeoPoint(-21.1501, -175.2501));
		// At the beach's point the lagoon is paused first; the same point reported again, followed
		// by a second of looper time, leaves the lagoon playing again.
		assertFalse(lagoonPlayer.isPlaying());
		player.locationPointChanged(new GeoPoint(-21.1501, -175.2501));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(lagoonPlayer.isPlaying());
	}

	@Test
	public void afterAFocusLossThePlayerComesBackWhole() throws Exception {
		AppFixture.start();
		Context context = RuntimeEnvironment.getApplication();
		// MediaPlayerManager is used through static members; subscribe links it to a fresh
		// PlayerService before tide.mp3, registered as 60 seconds long, is played.
		MediaPlayerManager.subscribe(new PlayerService(context), context);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tide.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayerManager.play("tide.mp3");
		AppFixture.waitFor(() -> MediaPlayerManager.mMediaPlayer.isPlaying());
		// A new listener is called directly, so focus changes reach it without going through
		// AudioManager.
		MediaPlayerManager.MediaPlayerListener focus = new MediaPlayerManager.MediaPlayerListener();
		// ducked for a moment, then the focus is back: full volume again
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// After a brief duck and a regained focus, the left volume must be back at 1.
		assertEquals(1f, shadowOf(MediaPlayerManager.mMediaPlayer).getLeftVolume(), 0f);
		// lost for good, the player is released; the focus asked for again brings a new one
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		List<Integer> results = new ArrayList<Integer>();
		// requestFocus reports through the handler, whose message arg1 is collected; the test
		// waits only for some answer, then checks that a player exists again.
		MediaPlayerManager.requestFocus(new Handler(Looper.getMainLooper(), m -> results.add(m.arg1)), 0,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		AppFixture.waitFor(() -> !results.isEmpty());
		assertNotNull(MediaPlayerManager.mMediaPlayer);
	}

	@Test
	public void theMediaServerClosesEachConnection() throws Exception {
		AppFixture.start();
		PlayerService player = new PlayerService(RuntimeEnvironment.getApplication());
		player.startPlayGuide(new Guide());
		// Binding port 0 gives a free port number; the socket is closed so the MediaWebServer can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		new MediaWebServer(port, player).start();
		Socket[] socket = new Socket[1];
		// Connecting is retried until the server thread is listening.
		AppFixture.waitFor(() -> {
			try {
				socket[0] = new Socket("127.0.0.1", port);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// The guide passed to the player has had nothing added, and a read of -1 means the server
		// closed the connection after the request. The 5-second timeout makes the read fail
		// instead of hanging if the connection stays open.
		socket[0].getOutputStream().write("GET /1.mp3 HTTP/1.0\r\n\r\n".getBytes());
		socket[0].setSoTimeout(5000);
		assertEquals(-1, socket[0].getInputStream().read());
		socket[0].close();
	}
}
