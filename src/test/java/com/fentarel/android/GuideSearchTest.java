/*
 * Drives guide search end to end through the screens. The splash screen logs in with the stored
 * preferences and fills the local database, the guides list opens the search or filter screen, and
 * the results screen queries the server replacement. setUp seeds four guides that differ in
 * category, language, city, tags and rating, so each search is expected to leave one match or
 * none. Each screen is opened by reading the intent the previous one started and building that
 * activity with it, as Android would.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GuideSearchTest {

	private FentarelServer server;
	private DatabaseDispatcher database;
	private long anaId;
	/**
	 * Server trip ids of the guides that the keyword and filter searches are expected to return.
	 */
	private long walks;
	private long beaches;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		anaId = server.addUser("ana", "secret", "Ana", "Tupou");
		server.guides.addCategory(3, "Beaches", null);
		server.guides.addCategory(4, "Churches", null);
		server.guides.addCountry(1, "Tonga", "TO", -21.1, -175.2);
		server.guides.addCountry(2, "Fiji", "FJ", -18.1, 178.4);
		server.guides.addLanguage(1, "English", "en");
		server.guides.addLanguage(2, "Tongan", "to");
		// Two guides share a box and city but differ in category and language, two guides are
		// tagged whales, and only the Vava'u guide is in Neiafu. The tests rely on these
		// differences to leave exactly one match.
		walks = addGuide("Tongatapu Walks", -21.3, -175.4, 3, 1, "Nuku'alofa", "walks", 4);
		addGuide("Tongatapu Churches", -21.3, -175.4, 4, 2, "Nuku'alofa", "churches", 3);
		beaches = addGuide("Vava'u Beaches", -18.8, -174.1, 3, 1, "Neiafu", "whales, diving", 5);
		addGuide("Ha'apai Beaches", -19.9, -174.5, 3, 1, "Pangai", "whales", 5);
		database = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// With auto login set, the splash screen logs in as Ana by itself, so openGuidesList needs
		// no login screen.
		preferences.setBoolean("fentarel_auto_login", true);
		preferences.setString("fentarel_user_name", "ana");
		preferences.setString("fentarel_password", "secret");
	}

	/** A guide in Tonga over a box from (south, west), with one POI of the category */
	private long addGuide(String name, double south, double west, int categoryId, int languageId, String city,
			String tags, int rating) {
		// The box spans 0.3 degrees of latitude and 0.4 of longitude from the given corner, and
		// the POI sits 0.1 inside on both axes. For Vava'u at (-18.8, -174.1), the box ends at
		// (-18.5, -173.7) and the POI is at (-18.7, -174.0).
		long tripId = server.guides.addGuide(name, 1, south, west, south + 0.3, west + 0.4, "<p>" + name + "</p>", null);
		server.guides.addPoi(tripId, categoryId, "POI", "", null, south + 0.1, west + 0.1, null, null);
		server.guides.describeGuide(tripId, languageId, city, tags, rating);
		return tripId;
	}

	@Test
	public void keywordSearchFindsTheGuideAndGetOpensItsDetail() throws Exception {
		GuidesListActivity list = openGuidesList();
		list.findViewById(R.id.searchguide).performClick();
		// The search button must start FindGuidesActivity; open fails the test if another screen
		// was started.
		FindGuidesActivity find = open(list, FindGuidesActivity.class);
		((EditText) find.findViewById(R.id.keywordsEdit)).setText("tongatapu");
		// Narrowing to English drops Tongatapu Churches, which also matches the keyword but is in
		// Tongan.
		select(find, R.id.languageSpinner, "English");
		find.findViewById(R.id.searchButton).performClick();

		GuidesSerchResultActivity results = open(find, GuidesSerchResultActivity.class);
		ListView guides = waitForResults(results);
		assertEquals(1, guides.getAdapter().getCount());
		assertEquals("Tongatapu Walks", ((Guide) guides.getAdapter().getItem(0)).name);

		// The get button is clicked on a row view built directly from the adapter, not on a
		// laid-out list row.
		guides.getAdapter().getView(0, null, guides).findViewById(R.id.getButton).performClick();
		GuidesDownloadActivity detail = open(results, GuidesDownloadActivity.class);
		assertEquals(walks, detail.getIntent().getLongExtra("tripId", 0));
		assertEquals("Tongatapu Walks", ((TextView) detail.findViewById(R.id.captionCell)).getText().toString());
		// Opening the detail must already have stored the guide locally, owned by the logged-in
		// user.
		Guide stored = database.getEntity(Guide.class, "serverTripId=" + walks);
		assertEquals(anaId, stored.userId);
		assertEquals(Guide.STATE_NONE, stored.state);
	}

	@Test
	public void theFiltersCriteriaReachTheResults() throws Exception {
		GuidesListActivity list = openGuidesList();
		// Menu item 106 must start the filter screen for a result, under request code 322.
		shadowOf(list).clickMenuItem(106);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(322, request.requestCode);
		final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
		// The category spinner gets its adapter only after loading, so waiting for it keeps select
		// from reading a null adapter.
		AppFixture.waitFor(() -> ((Spinner) filter.findViewById(R.id.categorySpinner)).getAdapter() != null);
		select(filter, R.id.categorySpinner, "Beaches");
		select(filter, R.id.countrySpinner, "Tonga");
		select(filter, R.id.languageSpinner, "English");
		((EditText) filter.findViewById(R.id.tagsEdit)).setText("whales");
		((EditText) filter.findViewById(R.id.cityEdit)).setText("Neiafu");
		((RatingBar) filter.findViewById(R.id.RatingBar)).setRating(4);
		filter.findViewById(R.id.doneButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

		// The filter's result is handed back to the list by hand, as Android would when the filter
		// finishes. The list then starts the results screen with those criteria.
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ListView guides = waitForResults(open(list, GuidesSerchResultActivity.class));
		assertEquals(1, guides.getAdapter().getCount());
		// Ha'apai Beaches matches every criterion but the city, so Neiafu leaves only Vava'u
		// Beaches.
		assertEquals(beaches, ((Guide) guides.getAdapter().getItem(0)).serverTripId);
	}

	@Test
	public void aNearSearchWhereThereAreNoGuidesSaysSo() throws Exception {
		// Suva uses Fiji's country coordinates, far from every seeded guide box. Those boxes span
		// latitudes -21.3 to -18.5 and longitudes near -175 to -173.7.
		Location suva = new Location("gps");
		suva.setLatitude(-18.1);
		suva.setLongitude(178.4);
		PositionService._currentLocation = suva;
		GuidesListActivity list = openGuidesList();
		// Menu item 105 opens the search screen directly, rather than through the search button.
		shadowOf(list).clickMenuItem(105);
		FindGuidesActivity find = open(list, FindGuidesActivity.class);
		find.findViewById(R.id.searchnearbutton).performClick();

		GuidesSerchResultActivity results = open(find, GuidesSerchResultActivity.class);
		// The wait ends on the zero-results view, because an empty list alone cannot tell a
		// finished search from one still running.
		AppFixture.waitFor(() -> results.findViewById(R.id.zeroResults).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) results.findViewById(R.id.guideList)).getAdapter().getCount());
	}

	@Test
	public void theFilterLeftAndResumedWhileLoadingClosesItsProgress() throws Exception {
		// Logs in directly, because this test opens the filter screen without the splash screen.
		ServiceLocator.getInstance().getService(FentarelClient.class).login("ana", "secret");
		CountDownLatch resumed = new CountDownLatch(1);
		// The replacement's GetCategories handler blocks on the latch, so the filter's load is
		// still pending while the screen is paused and resumed. Releasing the latch afterwards
		// lets the load finish on a resumed screen.
		server.addOperation("GetCategories", call -> {
			resumed.await();
			return new JSONArray();
		});
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class).setup();
		filter.pause().resume();
		resumed.countDown();
		// Every dialog shown, not only the latest, must end up closed, so a progress dialog
		// created again on resume cannot stay open.
		AppFixture.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	/** Starts the app, which logs in and stores the categories, languages and countries, and opens the guides list */
	private GuidesListActivity openGuidesList() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits both for the next screen to be started and for the two seeded categories to be
		// stored locally, so later spinners and filters find them.
		AppFixture.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
				&& database.getCount(Category.class, null) == 2);
		return open(splash, GuidesListActivity.class);
	}

	/** The activity that the other started, opened */
	private static <T extends Activity> T open(Activity from, Class<T> activityClass) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails here, naming both classes, when a different screen was started, rather than later
		// on a failed cast.
		assertEquals(activityClass.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, next).setup().get();
	}

	private static ListView waitForResults(GuidesSerchResultActivity results) throws Exception {
		ListView guides = (ListView) results.findViewById(R.id.guideList);
		// Returns as soon as there are rows or the zero-results view shows, so callers check the
		// count themselves.
		AppFixture.waitFor(() -> guides.getAdapter().getCount() > 0
				|| results.findViewById(R.id.zeroResults).getVisibility() == View.VISIBLE);
		return guides;
	}

	private static void select(Activity activity, int spinnerId, String name) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// Selects each item whose text equals the name, so with duplicates the last one wins. With
		// no match, the final assertion fails.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).toString().equals(name))
				spinner.setSelection(i);
		}
		assertEquals(name, spinner.getSelectedItem().toString());
	}
}
