/*
 * Tests the four ways SplashActivity ends: an automatic login to the guides list, the login screen
 * when automatic login is off, a dialog leading to location settings when GPS is off, and a
 * network error dialog when the server cannot be reached. setUp starts the fixture server and
 * stores automatic login on, with user name ana and password secret, in PreferencesManager. Each
 * test changes the server or those preferences before it builds the splash activity.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private FentarelServer server;
	private PreferencesManager preferences;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// These are the stored preferences that automatic login depends on in these tests; a test
		// that needs it off overrides the first one.
		preferences.setBoolean("fentarel_auto_login", true);
		preferences.setString("fentarel_user_name", "ana");
		preferences.setString("fentarel_password", "secret");
	}

	@Test
	public void autoLoginOpensTheGuidesListWithTheUsersGuides() throws Exception {
		// The server user matches the stored credentials, so the automatic login can succeed; the
		// guide saved locally under this user id is the one the list must show.
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		Guide guide = new Guide();
		guide.name = "Tongatapu";
		guide.serverTripId = 5;
		guide.userId = (int) userId;
		ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(guide);

		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash starts the next screen only after the login completes, so the test polls
		// until an activity has been started.
		AppFixture.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

		// getNextStartedActivity consumes the intent, whereas peek above left it in place.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuidesListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The guides list is built from the splash's own intent, so it receives whatever the
		// splash passed along.
		GuidesListActivity list = Robolectric.buildActivity(GuidesListActivity.class, next).setup().get();
		ListView guides = (ListView) list.findViewById(R.id.guideList);
		assertEquals(1, guides.getAdapter().getCount());
		assertEquals("Tongatapu", ((Guide) guides.getAdapter().getItem(0)).name);
	}

	@Test
	public void withoutAutoLoginTheLoginScreenOpens() throws Exception {
		preferences.setBoolean("fentarel_auto_login", false);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppFixture.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

		// The server has no user here, yet the login screen still opens, because automatic login
		// is off.
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gpsOffAsksToTurnItOnAndCloses() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Turning off the GPS provider in the shadow LocationManager makes the dialog appear
		// during setup, so the test reads it without waiting.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.gps_disabled), shadowOf(dialog).getMessage().toString());
		// The positive button must open the system location settings; idling the main looper runs
		// what the click posted before the started intent and finishing state are read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void autoLoginWithTheServerUnreachableShowsTheNetworkErrorAndCloses() throws Exception {
		// With the server stopped the automatic login fails, and the error dialog appears only
		// after that attempt, hence the wait.
		server.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// Once the error is confirmed the splash closes without starting any other screen.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
