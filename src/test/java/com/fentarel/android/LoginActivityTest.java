/*
 * Robolectric tests of LoginActivity against the fixture server, which holds one user, ana. logIn
 * types both fields and presses the button. A correct login with automatic login checked opens the
 * guides list, sets the client's logged user and stores the name, password and flag in
 * preferences. An empty field or a wrong password shows a toast and keeps the screen open.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private FentarelServer server;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		server.addUser("ana", "secret", "Ana", "Tupou");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void logIn(String userName, String password) {
		((EditText) login.findViewById(R.id.usernameEdit)).setText(userName);
		((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void loginOpensTheGuidesListAndStoresTheAutomaticLogin() throws Exception {
		((CheckBox) login.findViewById(R.id.autoLoginCheckbox)).setChecked(true);
		logIn("ana", "secret");
		// Login runs in the background; peekNextStartedActivity waits without taking the intent,
		// so getNextStartedActivity still returns it below.
		AppFixture.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(GuidesListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		assertEquals("ana", client.getLoggedUser().userName);
		// The logged user's userId and id fields hold the same value.
		assertEquals(client.getLoggedUser().userId, client.getLoggedUser().id);
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// With the checkbox on, the flag, user name and password are kept under these keys.
		assertTrue(preferences.getBoolean("fentarel_auto_login", false));
		assertEquals("ana", preferences.getString("fentarel_user_name", null));
		assertEquals("secret", preferences.getString("fentarel_password", null));
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsAMessageAndStays() throws Exception {
		logIn("ana", "");
		// An empty field is rejected before any request, so its toast is already there without
		// waiting.
		assertEquals(login.getString(R.string.fill_user_password), ShadowToast.getTextOfLatestToast());

		logIn("ana", "wrong");
		// A wrong password needs the server's answer, so the test waits for the toast.
		AppFixture.waitFor(() -> login.getString(R.string.login_incorrect).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The failed attempt leaves the client without a session.
		assertFalse(ServiceLocator.getInstance().getService(FentarelClient.class).hasLoggedIn());
	}
}
