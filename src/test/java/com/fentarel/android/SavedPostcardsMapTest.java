/*
 * Drives one user journey against the fixture server. A server breadcrumb with one comment is
 * mirrored by a local Breadcrumb row, and the map is switched to its saved mode. A tap on the
 * marker then opens the photo viewer, and the viewer's comments dialog must show the server's
 * comment. AppFixture.start and logIn run first so that the services read through ServiceLocator
 * exist. AppFixture.next hands over each activity started by the one before it, and tap turns a
 * pixel position into one touch gesture.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.overlays.CurrentBreadcrumbOverlay;
import com.fentarel.android.overlays.SavedBreadcrumbOverlay;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedPostcardsMapTest {

	@Test
	public void aSavedPostcardsMarkerOpensItInTheViewer() throws Exception {
		FentarelServer server = AppFixture.start();
		long ana = server.addUser("ana", "tonga", "Ana", "Tupou");
		// The local postcard below reuses this id, which ties it to the server record whose single
		// comment the dialog later shows.
		long breadcrumbId = server.addBreadcrumb(ana, "Sunset at the wharf", "Nuku'alofa, Tonga", -21.131, -175.197, 1, null);
		server.addBreadcrumbComment(breadcrumbId, ana, "The ferry came in");
		GuidesListActivity guides = AppFixture.logIn("ana", "tonga");

		// the postcard as its creation and upload left it on the phone
		Breadcrumb postcard = new Breadcrumb();
		postcard.name = "Sunset at the wharf";
		// FileManager stores the blank 400 by 300 bitmap and returns the path kept in imagePath,
		// which the viewer later loads.
		postcard.imagePath = ServiceLocator.getInstance().getService(FileManager.class)
				.saveImageWithThumb(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		postcard.setPosition(new GeoPoint(-21.131, -175.197));
		postcard.userId = ana;
		postcard.breadcrumbId = breadcrumbId;
		postcard.serverState = Breadcrumb.SERVER_STATE_UPLOADED;
		ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(postcard);

		guides.findViewById(R.id.menuitemcreate1).performClick();
		BreadcrumbsMapActivity map = (BreadcrumbsMapActivity) AppFixture.next(guides);
		// The MapView is taken as the first child of rootLayout, and the overlay checks below
		// depend on that placement.
		MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.rootLayout)).getChildAt(0);
		map.findViewById(R.id.savedRadio).performClick();
		// The switch to saved mode is not complete when performClick returns, so the test polls
		// until the map holds exactly one overlay and it is a SavedBreadcrumbOverlay.
		AppFixture.waitFor(() -> mapView.getOverlays().size() == 1
				&& mapView.getOverlays().get(0) instanceof SavedBreadcrumbOverlay);
		// The list button shows only in saved mode; the end of the test checks it is GONE again in
		// current mode.
		assertEquals(View.VISIBLE, map.findViewById(R.id.listButton).getVisibility());

		// the user moves the map to the postcard and taps beside its marker, then on it
		mapView.getController().setCenter(new GeoPoint(-21.131, -175.197));
		// One draw into an offscreen bitmap of the map's size lets the map and its overlays take
		// in the new centre before the taps are hit-tested.
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		// A tap 30 pixels right of the centre must miss the marker, so no activity may have
		// started; the tap at the exact centre, where the postcard sits, must open
		// PhotoViewActivity.
		tap(mapView, mapView.getWidth() / 2 + 30, mapView.getHeight() / 2);
		assertNull(shadowOf(map).peekNextStartedActivity());
		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2);
		PhotoViewActivity viewer = (PhotoViewActivity) AppFixture.next(map);
		// Idling the main looper runs the viewer's posted work, so the caption and image are in
		// place before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sunset at the wharf", ((TextView) viewer.findViewById(R.id.captionTextView)).getText().toString());
		ImageView photo = (ImageView) viewer.findViewById(R.id.imageViewer);
		// The viewer is expected to show a bitmap 1024 pixels wide, not the 400-pixel one saved
		// above.
		assertEquals(1024, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		viewer.findViewById(R.id.buttonComments).performClick();
		// The test polls until the latest dialog contains commentsListView, meaning the comments
		// dialog is up.
		AppFixture.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView) != null);
		ListView comments = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView);
		assertEquals(1, comments.getCount());
		// The list's items are Comment objects, and the only one carries the text added on the
		// server.
		assertEquals("The ferry came in", ((Comment) comments.getItemAtPosition(0)).content);

		// back to the current mode: the marker gives way to the camera balloon
		map.findViewById(R.id.currentRadio).performClick();
		// Current mode swaps the saved overlay for a CurrentBreadcrumbOverlay in first place.
		assertTrue(mapView.getOverlays().get(0) instanceof CurrentBreadcrumbOverlay);
		assertEquals(View.GONE, map.findViewById(R.id.listButton).getVisibility());
	}

	/**
	 * Both events share the same down time, so they form one gesture, and the up comes 50 ms after
	 * the down; dispatching them to the view at one point mimics a short tap there.
	 */
	private static void tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
