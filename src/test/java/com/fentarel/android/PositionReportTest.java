/*
 * Robolectric test of sending the position on demand from the breadcrumbs map, with the
 * TongaGeocoder shadow installed. The user logs in, opens the map from the guides list and changes
 * the position setting so that the send button shows. The position is then sent twice. Without a
 * fix the app shows a warning and the server stores nothing. With a simulated GPS fix the server
 * stores the coordinates and the user's own page shows a place name.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TongaGeocoder.class)
public class PositionReportTest {

	@Test
	public void sendPositionNowShowsThePlaceOnTheUsersPage() throws Exception {
		FentarelServer server = AppFixture.start();
		long ana = server.addUser("ana", "tonga", "Ana", "Tupou");
		GuidesListActivity guides = AppFixture.logIn("ana", "tonga");
		guides.findViewById(R.id.menuitemcreate1).performClick();
		ActivityController<BreadcrumbsMapActivity> controller = Robolectric.buildActivity(BreadcrumbsMapActivity.class,
				shadowOf(guides).getNextStartedActivity()).setup();
		BreadcrumbsMapActivity map = controller.get();
		// The send-now button is hidden under the default setting.
		assertEquals(View.GONE, map.findViewById(R.id.flushButton).getVisibility());

		// the settings: the position is sent only when asked
		shadowOf(map).clickMenuItem(104);
		PreferenceActivity preferences = (PreferenceActivity) AppFixture.next(map);
		((Spinner) preferences.findViewById(R.id.updatePositionSpinner)).setSelection(3);
		// The spinner reports its selection through the main looper, so idling stores the choice
		// before the map comes back.
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming the map makes it show the button for the new setting.
		controller.pause().resume();
		assertEquals(View.VISIBLE, map.findViewById(R.id.flushButton).getVisibility());

		// without a fix nothing is sent
		sendNow(map);
		assertEquals(map.getString(R.string.cant_find_current_location), ShadowToast.getTextOfLatestToast());
		// The failed send leaves no location field on the server's user.
		assertFalse(server.getUser(ana).has("CurrentLocation"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-21.1393);
		fix.setLongitude(-175.2049);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the LocationManager shadow, and idling delivers it to the app's
		// listeners.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		sendNow(map);
		assertEquals("Position updated", ShadowToast.getTextOfLatestToast());
		JSONArray position = server.getUser(ana).getJSONArray("CurrentPosition");
		// The server keeps latitude then longitude, checked to within 1e-5.
		assertEquals(-21.1393, position.getDouble(0), 1e-5);
		assertEquals(-175.2049, position.getDouble(1), 1e-5);

		map.findViewById(R.id.menuitemme).performClick();
		PhotoListUserActivity me = (PhotoListUserActivity) AppFixture.next(map);
		// The own page shows the place for the coordinates just sent.
		assertEquals("Nuku'alofa, Tonga", ((TextView) me.findViewById(R.id.placetext)).getText().toString());
	}

	/** Taps "send position now" and waits for its answer */
	private static void sendNow(BreadcrumbsMapActivity map) throws Exception {
		// Counting toasts before the tap lets the wait end on this tap's answer, even if an
		// earlier toast had the same text.
		int toasts = ShadowToast.shownToastCount();
		map.findViewById(R.id.flushButton).performClick();
		AppFixture.waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}
}
