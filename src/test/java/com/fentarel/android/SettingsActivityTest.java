/*
 * Tests the settings screen, reached from the guides list through the user's own page. Its
 * checkboxes must write to the server and to local preferences, a SettingTextView must draw its
 * children, and people search must match names or user names regardless of case. setUp starts the
 * fixture server, adds and logs in one user, and walks to SettingsActivity with AppFixture.next.
 * Each test therefore begins on that screen, with server and ana ready to use.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.Views.SettingTextView;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * These fields are shared by setUp and the tests: the fixture server, the id it returned for
	 * the logged-in user, and the settings screen opened for that user.
	 */
	private FentarelServer server;
	private long ana;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		ana = server.addUser("ana", "tonga", "Ana", "Tupou");
		GuidesListActivity guides = AppFixture.logIn("ana", "tonga");
		guides.findViewById(R.id.menuitemme1).performClick();
		PhotoListUserActivity me = (PhotoListUserActivity) AppFixture.next(guides);
		me.findViewById(R.id.settingsbutton).performClick();
		settings = (SettingsActivity) AppFixture.next(me);
	}

	@Test
	public void settingsReachTheServerAndTheAutomaticLogin() throws Exception {
		CheckBox publishLocation = (CheckBox) settings.findViewById(R.id.publishlocationcheckbox);
		// Publishing location starts checked. One click unchecks it, and the app uploads a
		// Settings object whose FacebookStatus is false; a second click must bring that value back
		// to true on the server.
		assertTrue(publishLocation.isChecked());
		publishLocation.performClick();
		AppFixture.waitFor(() -> server.getUser(ana).has("Settings"));
		assertFalse(server.getUser(ana).getJSONObject("Settings").getBoolean("FacebookStatus"));
		publishLocation.performClick();
		AppFixture.waitFor(() -> server.getUser(ana).getJSONObject("Settings").getBoolean("FacebookStatus"));

		CheckBox autoLogin = (CheckBox) settings.findViewById(R.id.autoLoginCheckbox);
		assertTrue(autoLogin.isChecked());
		autoLogin.performClick();
		// Automatic login is kept locally under fentarel_auto_login. Because true is passed as the
		// default, the assertion passes only if false was actually written.
		assertFalse(ServiceLocator.getInstance().getService(PreferencesManager.class).getBoolean("fentarel_auto_login", true));
	}

	@Test
	public void aSettingTextViewDrawsTheViewsItHolds() {
		// A one-element array lets the anonymous view's onDraw set a flag the test can read, since
		// locals captured by inner classes must be effectively final.
		final boolean[] drawn = { false };
		SettingTextView panel = new SettingTextView(settings, null);
		panel.addView(new View(settings) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawn[0] = true;
			}
		}, 100, 40);
		// Measuring and laying out at an exact 100 by 50 gives the panel and its 100 by 40 child
		// real bounds before drawing.
		panel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		panel.layout(0, 0, 100, 50);
		panel.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// The flag shows that drawing the panel reached the child's own onDraw.
		assertTrue(drawn[0]);
	}

	@Test
	public void searchFindsPeopleByNameOrUserNameAndOpensThePageChosen() throws Exception {
		// "FIFI" must match sione through the name "Fifita" and fifi through the user name,
		// ignoring case, but not ben. Rows read first name, last name, then user name in brackets,
		// so sione, whose first name already holds "Sione Fifita", shows as "Sione Fifita Fifita
		// (sione)".
		server.addUser("sione", "tonga", "Sione Fifita", "Fifita");
		server.addUser("ben", "tonga", "Ben", "Taufa");
		server.addUser("fifi", "tonga", "Mele", "Vea");
		settings.findViewById(R.id.searchhummba).performClick();
		SettingsSearchFentarel menu = (SettingsSearchFentarel) AppFixture.next(settings);
		menu.findViewById(R.id.namesandusernames).performClick();
		SearchFentarelListActivity search = (SearchFentarelListActivity) AppFixture.next(menu);
		ListView results = (ListView) search.findViewById(R.id.searchhummbalist);

		((EditText) search.findViewById(R.id.searchString)).setText("FIFI");
		search.findViewById(R.id.searchuser).performClick();
		AppFixture.waitFor(() -> results.getCount() == 2);
		assertEquals("Sione Fifita Fifita (sione)", results.getItemAtPosition(0));
		assertEquals("Mele Vea (fifi)", results.getItemAtPosition(1));

		((EditText) search.findViewById(R.id.searchString)).setText("nobody");
		search.findViewById(R.id.searchuser).performClick();
		AppFixture.waitFor(() -> results.getCount() == 0);
		// A search with no match empties the list and shows a toast quoting the query.
		assertEquals("Nobody found for \"nobody\"", ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.searchString)).setText("ben taufa");
		search.findViewById(R.id.searchuser).performClick();
		AppFixture.waitFor(() -> results.getCount() == 1);
		// "ben taufa" spans first and last name and matches one person; clicking that row opens
		// the person's page, which shows the full name.
		results.performItemClick(null, 0, 0);
		PhotoListUserActivity page = (PhotoListUserActivity) AppFixture.next(search);
		assertEquals("Ben Taufa", ((TextView) page.findViewById(R.id.nametext)).getText().toString());
	}
}
