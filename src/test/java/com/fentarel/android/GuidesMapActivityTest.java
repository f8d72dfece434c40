/*
 * Robolectric tests of the guide map screen, run against the local fixture server. Before each
 * test, openGuide builds a guide with two POIs and one area, logs in, downloads the guide, saves
 * it as downloaded and opens the map from the guides list's play button; frame then advances the
 * main looper and draws, so the map settles on the guide's box. The tests count overlays, tap a
 * POI at its projected pixel position, switch categories, drive the zoom, list, help and back
 * controls, and feed a GPS fix and a ringing call to the player. PlayerService._currentGuide and
 * the ServiceLocator services are static, so they carry state from openGuide into every assertion.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.net.GuideXmlParser;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.overlays.AreaOverlay;
import com.fentarel.android.overlays.PoiOverlay;
import com.fentarel.android.trfs.Poi;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuidesMapActivityTest {

	/**
	 * Rebuilt by setUp before each test, so no test sees another's map.
	 */
	private GuidesMapActivity map;

	/**
	 * A guide with two POIs with clips (Beaches, Churches) and an area, stored as downloaded; opened from the
	 * guides list
	 */
	static GuidesMapActivity openGuide() throws Exception {
		// The fixture server must be started before the guide services, and both must exist before
		// the client and database are fetched from the ServiceLocator.
		FentarelServer server = AppFixture.start();
		AppFixture.startGuideServices();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		server.guides.addCategory(3, "Beaches", null);
		server.guides.addCategory(4, "Churches", null);
		// The guide's box spans -21.2 to -21.1 latitude and -175.3 to -175.1 longitude, and every
		// item below lies inside it.
		long tripId = server.guides.addGuide("Tongatapu", 1, -21.2, -175.3, -21.1, -175.1, null, null);
		// The last argument is the POI's clip content, a 7000-byte array; the beach goes into
		// category 3 and is mapItems entry 0.
		server.guides.addPoi(tripId, 3, "Ha'atafu", "A beach", null, -21.15, -175.25, null, new byte[7000]);
		server.guides.addPoi(tripId, 4, "Basilica", "A church", null, -21.13, -175.2, null, new byte[7000]);
		// The area is three latitude/longitude pairs, a triangle, in the Beaches category.
		server.guides.addArea(tripId, 3, "Lagoon", "The lagoon", null,
				new double[] { -21.14, -175.2, -21.14, -175.15, -21.12, -175.15 }, null, null);
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		client.login("ana", "secret");
		// The guide is fetched with its content, given the numeric user id and the downloaded
		// state, and saved, so the guides list shows it as ready to play.
		Guide guide = client.getGuide(tripId, true);
		guide.userId = (int) userId;
		guide.state = Guide.STATE_DOWNLOADED;
		ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(guide);
		// Writes the guide's XML, from which the map loads its POIs and area.
		GuideXmlParser.INSTANCE.downloadGuideXml(guide, false);

		GuidesListActivity list = Robolectric.buildActivity(GuidesListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.guideList);
		// The list fills its rows asynchronously, so the first row must exist before its play
		// button is clicked.
		AppFixture.waitFor(() -> rows.getChildCount() > 0);
		rows.getChildAt(0).findViewById(R.id.playButton).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(GuidesMapActivity.class.getName(), intent.getComponent().getClassName());
		// Pressing play has already made this guide the player's current guide, before the map is
		// built.
		assertEquals(Guide.STATE_DOWNLOADED, PlayerService._currentGuide.state);
		// The map is built from the very intent the list started, with the same extras.
		return Robolectric.buildActivity(GuidesMapActivity.class, intent).setup().get();
	}

	@Before
	public void setUp() throws Exception {
		map = openGuide();
		// the map moves to the guide's box
		frame();
	}

	/** Lets the map's animations run their time, then draws the screen and ends its zoom animation */
	private void frame() throws Exception {
		// Two seconds of looper time let the map's scheduled moves and animations run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View screen = map.getWindow().getDecorView();
		// Drawing onto a bitmap the size of the window lays out the map, which gives its
		// projection valid screen coordinates.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// If a zoom animation is still running, the hidden View.onAnimationEnd is called through
		// reflection to end it; the final idle then runs whatever that posts.
		if (mapView().isAnimating()) {
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			end.invoke(mapView());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MapView mapView() {
		// The MapView is the first child of the root layout.
		return (MapView) ((ViewGroup) map.findViewById(R.id.rootLayout)).getChildAt(0);
	}

	/**
	 * Counts only overlays of exactly this class, because getClass() == skips subclasses.
	 */
	private int count(Class<?> overlayClass) {
		int count = 0;
		for (Overlay overlay : mapView().getOverlays())
			count += overlay.getClass() == overlayClass ? 1 : 0;
		return count;
	}

	/** Taps the map at the POI's icon */
	private void tap(Poi poi) {
		MapView mapView = mapView();
		// The POI's position becomes map pixels; subtracting the screen rect's origin turns them
		// into view coordinates.
		Point point = mapView.getProjection().toMapPixels(poi.position, null);
		int x = point.x - mapView.getScreenRect(null).left;
		// The 29-pixel shift moves the touch up from the POI's point onto its icon.
		int y = point.y - mapView.getScreenRect(null).top - 29;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 50 ms apart, make one tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void thePoisAndAreaAreDrawnAndATapReachesThePoiDetail() throws Exception {
		// Each POI gets its own PoiOverlay, and the area gets one AreaOverlay.
		assertEquals(2, count(PoiOverlay.class));
		assertEquals(1, count(AreaOverlay.class));
		Poi beach = (Poi) PlayerService._currentGuide.mapItems.get(0);
		tap(beach);
		View balloon = map.getBaloon();
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("Ha'atafu", ((TextView) balloon.findViewById(R.id.title)).getText().toString());
		balloon.findViewById(R.id.green_arrow).performClick();
		assertEquals(PoiDetailActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Identity check: opening the detail makes the tapped POI object the player's current
		// track.
		assertTrue(beach == ServiceLocator.getInstance().getService(PlayerService.class).getCurrentTrack());
	}

	@Test
	public void aCategorySwitchedOffHidesItsPois() throws Exception {
		map.findViewById(R.id.filterButton).performClick();
		ListView categories = (ListView) map.findViewById(R.id.categoryList);
		assertEquals(View.VISIBLE, categories.getVisibility());
		// Three rows: the all-categories row, then Beaches and Churches; row 2, Churches, is
		// switched off, which leaves the beach's overlay alone.
		AppFixture.waitFor(() -> categories.getChildCount() == 3);
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		assertEquals(1, count(PoiOverlay.class));
		assertEquals("Churches", ((TextView) map.findViewById(R.id.toasttext)).getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.categorytoast).getVisibility());
		// The category toast shows for less than a second, then becomes INVISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, map.findViewById(R.id.categorytoast).getVisibility());

		// the first row switches all of them
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		// Clicking the first row twice switches every category off, then back on.
		assertEquals(0, count(PoiOverlay.class));
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		assertEquals(2, count(PoiOverlay.class));
	}

	@Test
	public void theMapsControlsHelpAndExit() throws Exception {
		// No location fix has been simulated yet, so the compass can only report that it can't
		// find the current location.
		map.findViewById(R.id.compass).performClick();
		assertEquals(map.getString(R.string.cant_find_current_location), ShadowToast.getTextOfLatestToast());

		int zoom = mapView().getZoomLevel();
		// Any touch on the map shows the zoom controls.
		mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, map.findViewById(R.id.zoomControls).getVisibility());
		map.findViewById(R.id.zoomInButton).performClick();
		assertEquals(zoom + 1, mapView().getZoomLevel());
		// The zoom-in animation has to end before zooming out, or the level would not return to
		// its start value.
		frame();
		map.findViewById(R.id.zoomOutButton).performClick();
		assertEquals(zoom, mapView().getZoomLevel());
		// The zoom controls hide by themselves after a while, and end up GONE.
		AppFixture.waitFor(() -> map.findViewById(R.id.zoomControls).getVisibility() == View.GONE);

		map.findViewById(R.id.listButton).performClick();
		Intent list = shadowOf(map).getNextStartedActivity();
		assertEquals(PoisListActivity.class.getName(), list.getComponent().getClassName());
		// The list intent carries only FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
		// Menu item 177 opens help at article 3, the "Guide map and list" article that
		// InfoActivityTest checks.
		shadowOf(map).clickMenuItem(177);
		Intent help = shadowOf(map).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(3, help.getIntExtra("articleId", 0));

		// Back asks for confirmation; the positive button finishes the map, clears the current
		// guide and clears isMapOpen.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.finish_guide_exit_message), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
		assertNull(PlayerService._currentGuide);
		assertFalse(GuidesMapActivity.isMapOpen);
	}

	@Test
	public void theMapOpensWithoutAGuide() throws Exception {
		// reset leaves the player with no current guide, so this map opens with neither a guide
		// nor an intent; the filter button must not close it.
		ServiceLocator.getInstance().getService(PlayerService.class).reset();
		GuidesMapActivity empty = Robolectric.buildActivity(GuidesMapActivity.class).setup().get();
		empty.findViewById(R.id.filterButton).performClick();
		assertFalse(empty.isFinishing());
	}

	@Test
	public void aLocationInsideAPoiPlaysItsClipAndACallPausesIt() throws Exception {
		Poi church = (Poi) PlayerService._currentGuide.mapItems.get(1);
		// The player looks for a POI's clip under the guide's file path, named by the mapItemId
		// with ".mp3"; registering a 60000 ms duration lets the shadow player prepare and play it.
		String clip = new File(PlayerService._currentGuide.getFilePath(), church.mapItemId + ".mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// This fix is about 0.0002 degrees from the Basilica at -21.13, -175.2, and its 5 m
		// accuracy puts it inside that POI.
		location.setLatitude(-21.1302);
		location.setLongitude(-175.2003);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		PlayerService player = ServiceLocator.getInstance().getService(PlayerService.class);
		// Playback starts asynchronously after the location update.
		AppFixture.waitFor(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
		assertSame(church, player.getCurrentTrack());
		assertEquals("Basilica", ((TextView) map.findViewById(R.id.clipName)).getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.rootPlayerLayout).getVisibility());

		// A RINGING phone-state broadcast pauses playback rather than stopping it; the idle
		// delivers the broadcast.
		map.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.mediaPlayer.isPlaying());
		assertTrue(player.isPaused());
	}
}
