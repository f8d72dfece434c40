package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BreadcrumbsMapActivityTest {

	private FentarelServer server;
	private FentarelClient client;

	/** The phone's media store, as far as the postcard map uses it: file paths of picked images, scans of shots */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the provider instance and the tests share it; setUp clears it.
		 */
		static final Map<Uri, String> paths = new HashMap<Uri, String>();

		/**
		 * An unknown uri gives an empty cursor rather than null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (paths.containsKey(uri))
				cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Each stored path gets the next uri, numbered by the count of paths.
			Uri uri = Uri.parse("content://media/external/images/media/" + (paths.size() + 1));
			paths.put(uri, arg);
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, uri);
			return result;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// The map is static, so paths from earlier tests are cleared first.
		MediaStoreProvider.paths.clear();
		// Registered under the media store's authority so that the app's media queries reach this
		// provider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		server = AppFixture.start();
		server.addUser("ana", "secret", "Ana", "Tupou");
		client = ServiceLocator.getInstance().getService(FentarelClient.class);
	}

	/** Starts the app and opens its Create tab, the postcard map */
	private BreadcrumbsMapActivity openMap() throws Exception {
		GuidesListActivity guides = AppFixture.logIn("ana", "secret");
		guides.findViewById(R.id.menuitemcreate1).performClick();
		return (BreadcrumbsMapActivity) AppFixture.next(guides);
	}

	private void simulatePosition(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		AppFixture.waitFor(() -> PositionService._currentLocation != null);
	}

	@Test
	public void takenPictureBecomesAPostcardOnTheServerAndInTheLargeList() throws Exception {
		// 400 by 300, so the uploaded image is checked for a 4:3 ratio.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 40, 40));
		// The shot the camera would have written, placed where the map reads it.
		File shot = new File(Environment.getExternalStorageDirectory(), BreadcrumbsMapActivity.IMAGE_NAME);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(shot));

		BreadcrumbsMapActivity map = openMap();
		simulatePosition(-21.1393, -175.2049);
		// Item 0 of the photo choice, which the map opens on its first resume, starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(map).getNextStartedActivity();
		// The camera result carries no data; the map reads the shot from the file.
		shadowOf(map).receiveResult(camera, Activity.RESULT_OK, null);

		Intent creationIntent = shadowOf(map).getNextStartedActivity();
		BreadcrumbCreationActivity creation = Robolectric.buildActivity(BreadcrumbCreationActivity.class,
				creationIntent).setup().get();
		((EditText) creation.findViewById(R.id.nameEdit)).setText("Nuku'alofa harbour");
		((EditText) creation.findViewById(R.id.descriptionEdit)).setText("Boats at dusk");
		creation.findViewById(R.id.doneButton).performClick();
		shadowOf(map).receiveResult(creationIntent, shadowOf(creation).getResultCode(),
				shadowOf(creation).getResultIntent());

		Intent editIntent = shadowOf(map).getNextStartedActivity();
		PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, editIntent).setup().get();
		Gallery filters = (Gallery) edit.findViewById(R.id.categorygallery);
		filters.performItemClick(null, 4, 4); // InvertFilter
		edit.findViewById(R.id.uploadbutton).performClick();
		shadowOf(map).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		Intent listIntent = shadowOf(map).getNextStartedActivity();
		// The map finishes once it opens the list.
		assertTrue(map.isFinishing());
		LargePhotoListActivity list = Robolectric.buildActivity(LargePhotoListActivity.class, listIntent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.largephotolist);
		assertEquals("Nuku'alofa harbour", ((Breadcrumb) rows.getItemAtPosition(0)).name);

		long userId = client.getLoggedUser().userId;
		// UploadManager runs its tasks on its own thread, every 10 s at the latest
		ArrayList<Breadcrumb> uploaded = new ArrayList<Breadcrumb>();
		for (long end = System.currentTimeMillis() + 30000; uploaded.isEmpty()
				&& System.currentTimeMillis() < end; Thread.sleep(200))
			uploaded = client.getBreadcrumbs(userId, "", 0, 10);
		assertEquals(1, uploaded.size());
		Breadcrumb postcard = uploaded.get(0);
		assertEquals("Nuku'alofa harbour", postcard.name);
		assertEquals("Boats at dusk", postcard.description);
		// -21.1393 degrees is -21139300 in millionths of a degree.
		assertEquals(-21139300, postcard.getPosition().getLatitudeE6());
		assertEquals(-175204900, postcard.getPosition().getLongitudeE6());
		Bitmap image = FentarelClient.downloadImage(postcard.imageId, "icon350xAspect");
		// The tolerance of 0.02 allows for rounding of the resized image.
		assertEquals(4 / 3f, image.getWidth() / (float) image.getHeight(), 0.02);
		// the photo's red (200, 40, 40) inverted
		int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		// Inverted red (200, 40, 40) is (55, 215, 215); the tolerance of 8 allows for JPEG loss.
		assertEquals(55, Color.red(pixel), 8);
		assertEquals(215, Color.green(pixel), 8);
	}

	@Test
	public void pickedPhotoGivesNoPostcardWhenUnreadableOrWithoutAPosition() throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "tapa.jpg");
		Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(picture));
		// A uri with a readable picture, one whose file doesn't exist, and one pointing to a text
		// file.
		Uri readable = Uri.parse("content://media/external/images/media/41");
		Uri deleted = Uri.parse("content://media/external/images/media/42");
		Uri notAnImage = Uri.parse("content://media/external/images/media/43");
		MediaStoreProvider.paths.put(readable, picture.getPath());
		MediaStoreProvider.paths.put(deleted, picture.getPath() + ".deleted");
		File text = new File(Environment.getExternalStorageDirectory(), "tapa.txt");
		Files.write(text.toPath(), "tapa".getBytes());
		MediaStoreProvider.paths.put(notAnImage, text.getPath());
		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);

		BreadcrumbsMapActivity map = openMap();
		// Item 1 of the photo choice picks from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(deleted));
		assertEquals(map.getString(R.string.cant_save_breadcrumb), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());
		// Reset so that the next check sees the second toast, not the first.
		ShadowToast.reset();
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAnImage));
		assertEquals(map.getString(R.string.cant_save_breadcrumb), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());

		// a readable one is saved with its thumbnail, but without a position the details screen stays
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(readable));
		Intent creationIntent = shadowOf(map).getNextStartedActivity();
		String path = creationIntent.getStringExtra(BreadcrumbsMapActivity.PATH_EXTRA);
		assertTrue(new File(path).exists());
		assertTrue(new File(path + ".thumb").exists());
		BreadcrumbCreationActivity creation = Robolectric.buildActivity(BreadcrumbCreationActivity.class,
				creationIntent).setup().get();
		((EditText) creation.findViewById(R.id.nameEdit)).setText("Tapa");
		creation.findViewById(R.id.doneButton).performClick();
		assertEquals(creation.getString(R.string.no_gps_breadcrumb), ShadowToast.getTextOfLatestToast());
		assertFalse(creation.isFinishing());
		// No breadcrumb is stored without a position.
		assertTrue(dbDispatcher.getEntities(Breadcrumb.class).isEmpty());
	}

	@Test
	public void anUnreadablePhotoClosesTheFilterScreenOrGivesAMessageOnTheMap() throws Exception {
		// This file is never created.
		String missing = new File(Environment.getExternalStorageDirectory(), "gone.jpg").getPath();
		ActivityController<PhotoEditActivity> edit = Robolectric.buildActivity(PhotoEditActivity.class,
				new Intent().putExtra(PhotoEditActivity.PATH_EXTRA, missing)).setup();
		assertTrue(edit.get().isFinishing());
		// The finished screen is paused as Android would do next.
		edit.pause();

		BreadcrumbsMapActivity map = openMap();
		Breadcrumb postcard = new Breadcrumb();
		ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(postcard);
		// The result is handed straight to the map with a path that doesn't exist and the id of a
		// saved breadcrumb.
		map.onActivityResult(17, Activity.RESULT_OK, new Intent().putExtra(BreadcrumbsMapActivity.PATH_EXTRA, missing)
				.putExtra(BreadcrumbsMapActivity.BREADCRUMD_ID_EXTRA, postcard.id));
		assertEquals(map.getString(R.string.cant_save_breadcrumb), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void theFilterScreenStillDrawsWhilePausedUnderADialog() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "tapa.jpg");
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(photo));
		ActivityController<PhotoEditActivity> edit = Robolectric.buildActivity(PhotoEditActivity.class,
				new Intent().putExtra(PhotoEditActivity.PATH_EXTRA, photo.getPath())).setup().pause();
		edit.get().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		edit.resume();
		assertNotNull(((ImageView) edit.get().findViewById(R.id.mainimage)).getDrawable());
	}

	@Test
	public void theMapKeepsItsZoomWhenResumedAndTheNextMapFollowsThePosition() throws Exception {
		AppFixture.startGuideServices(); // without the position listeners of earlier tests
		GuidesListActivity guides = AppFixture.logIn("ana", "secret");
		guides.findViewById(R.id.menuitemcreate1).performClick();
		Intent intent = shadowOf(guides).getNextStartedActivity();
		ActivityController<BreadcrumbsMapActivity> first = Robolectric.buildActivity(BreadcrumbsMapActivity.class,
				intent).setup();
		// The map view is the first child of the root layout.
		MapView mapView = (MapView) ((FrameLayout) first.get().findViewById(R.id.rootLayout)).getChildAt(0);
		mapView.getController().setZoom(12);
		first.pause().resume();
		assertEquals(12, mapView.getZoomLevel());

		// The first map is destroyed before the second is built from the same intent, so the
		// second starts fresh.
		first.pause().stop().destroy();
		BreadcrumbsMapActivity second = Robolectric.buildActivity(BreadcrumbsMapActivity.class, intent).setup().get();
		simulatePosition(-21.1393, -175.2049);
		// Two seconds let the centring animation run; computeScroll applies the next frame. The
		// tolerance of 200000 is 0.2 degrees.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mapView = (MapView) ((FrameLayout) second.findViewById(R.id.rootLayout)).getChildAt(0);
		mapView.computeScroll();
		assertEquals(-21139300, mapView.getMapCenter().getLatitudeE6(), 200000);
	}

	@Test
	public void mapControlsCentreZoomAndSwitchOffline() throws Exception {
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// Turned off so that only the compass click moves the map to the position.
		preferences.setBoolean("center_on_map", false);
		BreadcrumbsMapActivity map = openMap();
		// The photo choice is dismissed so that it doesn't take the clicks.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.rootLayout)).getChildAt(0);
		map.findViewById(R.id.compass).performClick();
		// No fix has been simulated yet.
		assertEquals(map.getString(R.string.cant_find_current_location), ShadowToast.getTextOfLatestToast());

		simulatePosition(-21.1393, -175.2049);
		map.findViewById(R.id.compass).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mapView.computeScroll(); // the next frame, after the animation
		assertEquals(-21139300, mapView.getMapCenter().getLatitudeE6(), 200000);
		assertEquals(-175204900, mapView.getMapCenter().getLongitudeE6(), 200000);

		// Lifting a finger on the map shows the zoom controls.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, map.findViewById(R.id.zoomControls).getVisibility());
		int zoom = mapView.getZoomLevel();
		map.findViewById(R.id.zoomInButton).performClick();
		// Robolectric doesn't end the map's zoom animation: end it as the last frame of it would
		ReflectionHelpers.callInstanceMethod(mapView, "onAnimationEnd");
		assertEquals(zoom + 1, mapView.getZoomLevel());
		map.findViewById(R.id.zoomOutButton).performClick();
		ReflectionHelpers.callInstanceMethod(mapView, "onAnimationEnd");
		assertEquals(zoom, mapView.getZoomLevel());
		// The controls hide again on their own, within the 30 s of waitFor.
		AppFixture.waitFor(() -> map.findViewById(R.id.zoomControls).getVisibility() == View.GONE);

		Button offline = (Button) map.findViewById(R.id.offlineonlineButton);
		// The label names the mode a click switches to, so "Go Online" means the map is offline.
		assertEquals("Go Online", offline.getText().toString());
		assertFalse(mapView.useDataConnection());
		offline.performClick();
		assertEquals("Go Offline", offline.getText().toString());
		assertTrue(mapView.useDataConnection());
		// The default is the opposite of the expected value, so only a stored value passes.
		assertFalse(preferences.getBoolean("offline maps", true));
		offline.performClick();
		assertEquals("Go Online", offline.getText().toString());
		assertFalse(mapView.useDataConnection());
		assertTrue(preferences.getBoolean("offline maps", false));
	}

	/**
	 * A down and an up 50 ms apart at the same point.
	 */
	private static void tap(MapView mapView, int x, int y, long time) {
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void withoutAFixThereIsNoPopupAndADoubleTapZoomsIn() throws Exception {
		BreadcrumbsMapActivity map = openMap();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.rootLayout)).getChildAt(0);
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		// where a popup at latitude 0, longitude 0 would be
		Point point = mapView.getProjection().toMapPixels(new GeoPoint(0, 0), null);
		Rect screen = mapView.getScreenRect(null);
		long now = SystemClock.uptimeMillis();
		// 30 px above the point, where a popup would sit. The screen offsets turn map pixels into
		// view coordinates.
		tap(mapView, point.x - screen.left, point.y - screen.top - 30, now);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		int zoom = mapView.getZoomLevel();
		// 1000 ms after the first tap, so it isn't paired with it.
		tap(mapView, 20, 20, now + 1000);
		// 150 ms after the previous tap, within Android's double-tap timeout.
		tap(mapView, 20, 20, now + 1150);
		assertEquals(zoom + 1, mapView.getZoomLevel());
	}

	@Test
	public void menusOpenTheOtherScreens() throws Exception {
		BreadcrumbsMapActivity map = openMap();
		shadowOf(map).clickMenuItem(101);
		Intent guides = shadowOf(map).getNextStartedActivity();
		assertEquals(GuidesListActivity.class.getName(), guides.getComponent().getClassName());
		// The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, guides.getFlags());
		shadowOf(map).clickMenuItem(104);
		assertEquals(PreferenceActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		shadowOf(map).clickMenuItem(177);
		Intent help = shadowOf(map).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(2, help.getIntExtra("articleId", 0));
		// The options menu leaves the map open, whereas the tab bar below finishes it.
		assertFalse(map.isFinishing());

		map.findViewById(R.id.menuitemguides).performClick();
		assertEquals(GuidesListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.findViewById(R.id.menuitempostcards).performClick();
		assertEquals(PhotoListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.findViewById(R.id.menuitemme).performClick();
		assertEquals(PhotoListUserActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
	}
}
