/*
 * Robolectric tests of the full-size postcard viewer. setUp creates two users, adds one postcard
 * by sione with one comment, and logs in as ana. The first test goes from the large list to the
 * viewer, its bars and comments dialog, and on to PostcardMapActivity centred on the postcard. The
 * second holds the server's GetBreadcrumbComments reply on a latch until a LargePhotoViewActivity
 * and a PhotoViewActivity have both been destroyed. It then checks that the late replies open no
 * comments dialog.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.overlays.SavedBreadcrumbOverlay;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LargePhotoViewActivityTest {

	private FentarelServer server;
	private long sione;
	private long postcard;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		server.addUser("ana", "secret", "Ana", "Tupou");
		sione = server.addUser("sione", "secret", "Sione", "Fifita");
		postcard = server.addBreadcrumb(sione, "Sunset at the wharf", "Tonga", -21.131, -175.197, 1, AppFixture.png(40, 30));
		server.addBreadcrumbComment(postcard, sione, "Malo e lelei");
		ServiceLocator.getInstance().getService(FentarelClient.class).login("ana", "secret");
	}

	@Test
	public void thePhotoShowsItsBarsCommentsAndTheMapCentredWhereItWasTaken() throws Exception {
		Intent intent = new Intent().putExtra("selection", 4).putExtra("userId", sione).putExtra("breadcrumbid", postcard);
		LargePhotoListActivity list = Robolectric.buildActivity(LargePhotoListActivity.class, intent).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.largephotolist);
		final Breadcrumb breadcrumb = (Breadcrumb) rows.getAdapter().getItem(0);
		// The large image must be cached before the click, so the viewer has a bitmap to show at
		// 350 pixels wide.
		AppFixture.waitFor(() -> BitmapManager.INSTANCE.hasImage(breadcrumb.imageId + 10000000));
		rows.getChildAt(0).findViewById(R.id.photo).performClick();
		LargePhotoViewActivity view = Robolectric
				.buildActivity(LargePhotoViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

		ImageView photo = (ImageView) view.findViewById(R.id.largephoto);
		assertEquals(350, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// Tapping the photo shows both the map button bar and the title bar.
		photo.performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.mapbuttonbar).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.custom_title_layout).getVisibility());

		view.findViewById(R.id.commentsbutton).performClick();
		// The comments dialog appears only after the comments arrive.
		AppFixture.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView) != null);
		ListView comments = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView);
		assertEquals("Malo e lelei", ((Comment) comments.getAdapter().getItem(0)).content);

		view.findViewById(R.id.postcardmapbutton).performClick();
		Intent next = shadowOf(view).getNextStartedActivity();
		assertEquals(PostcardMapActivity.class.getName(), next.getComponent().getClassName());
		PostcardMapActivity map = Robolectric.buildActivity(PostcardMapActivity.class, next).setup().get();
		// the map scrolls there as it is drawn, after 200 ms and a second's animation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Drawing lays the map out; its centre is in microdegrees, so dividing by 1e6 gives
		// degrees, which are compared within 0.01.
		map.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.maprootLayout)).getChildAt(0);
		IGeoPoint centre = mapView.getMapCenter();
		assertEquals(-21.131, centre.getLatitudeE6() / 1e6, 0.01);
		assertEquals(-175.197, centre.getLongitudeE6() / 1e6, 0.01);
		// The map's one overlay is the saved postcard.
		assertEquals(1, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(0) instanceof SavedBreadcrumbOverlay);
	}

	@Test
	public void commentsArrivingAfterAViewerClosedOpenNoDialog() throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		// The handler waits on the latch, so each comments request stays pending until both
		// screens are gone; it then replies with an empty list.
		server.addOperation("GetBreadcrumbComments", call -> {
			closed.await();
			return new JSONArray();
		});
		// Built without an intent, the viewer reads this static field, so it gets an empty
		// Breadcrumb.
		LargePhotoListActivity.currentBreadcrumb = new Breadcrumb();
		ActivityController<LargePhotoViewActivity> large = Robolectric.buildActivity(LargePhotoViewActivity.class).setup();
		large.get().findViewById(R.id.commentsbutton).performClick();
		large.pause().stop().destroy();
		// The photo viewer gets a single ImageDescriptor of type 1 through IMAGES_EXTRA.
		ImageDescriptor image = new ImageDescriptor();
		image.type = 1;
		ActivityController<PhotoViewActivity> viewer = Robolectric.buildActivity(PhotoViewActivity.class,
				new Intent().putExtra(PhotoViewActivity.IMAGES_EXTRA, new ImageDescriptor[] { image })).setup();
		// Runs the viewer's posted start-up work before its comments button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		viewer.get().findViewById(R.id.buttonComments).performClick();
		viewer.pause().stop().destroy();
		// Both requests are released only after both activities have been destroyed.
		closed.countDown();
		// The two fields are set from the request threads, which shows both replies came back
		// before the remaining messages run.
		AppFixture.waitFor(() -> ReflectionHelpers.getField(large.get(), "_comments") != null
				&& ReflectionHelpers.getField(viewer.get(), "_item") != null);
		Thread.sleep(200); // the threads' messages follow
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog has no comments list, so neither reply opened one.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView));
	}
}
