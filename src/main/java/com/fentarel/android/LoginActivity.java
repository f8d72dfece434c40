/*
 * Checks the entered name and password, then logs in on a worker thread through
 * LoginEntryActivity.login and returns the outcome to the UI thread. On failure, the client's
 * network-error flag (cleared before each attempt) tells a network problem apart from wrong
 * credentials. On success, it saves the auto-login choice, and the name and password only when
 * that box is checked, then opens GuidesListActivity and closes itself.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

/**
 * Log-in screen: user name and password, optionally remembered for the automatic log-in
 */
public class LoginActivity extends Activity {

	private EditText _userNameEdit;
	private EditText _passwordEdit;
	private CheckBox _autoLoginCheckbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		_userNameEdit = (EditText) findViewById(R.id.usernameEdit);
		_passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		_autoLoginCheckbox = (CheckBox) findViewById(R.id.autoLoginCheckbox);
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// The box starts in the state saved at the last successful login.
		_autoLoginCheckbox.setChecked(preferences.getBoolean("fentarel_auto_login", false));

		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		final String userName = _userNameEdit.getText().toString().trim();
		// Unlike the name, the password is not trimmed, so spaces in it count.
		final String password = _passwordEdit.getText().toString();
		if (userName.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.fill_user_password, Toast.LENGTH_LONG).show();
			return;
		}
		// Read on the UI thread before the worker starts, so the box's state at the moment of the
		// click is what gets saved.
		final boolean autoLogin = _autoLoginCheckbox.isChecked();
		Toast.makeText(this, R.string.loging, Toast.LENGTH_SHORT).show();

		new Thread(new Runnable() {

			public void run() {
				// Cleared first, so a flag left over from an earlier request cannot turn a wrong
				// password into a network-error message.
				ServiceLocator.getInstance().getService(FentarelClient.class).clearNetworkErrors();
				final boolean loggedIn = LoginEntryActivity.login(LoginActivity.this, userName, password);
				runOnUiThread(new Runnable() {

					public void run() {
						onLoginComplete(loggedIn, userName, password, autoLogin);
					}
				});
			}
		}).start();
	}

	private void onLoginComplete(boolean loggedIn, String userName, String password, boolean autoLogin) {
		if (!loggedIn) {
			FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
			// hasNetworkError is true only when call hit an IOException. An error status from the
			// server, or an answer that can't be parsed, shows the wrong-credentials message.
			Toast.makeText(this, client.hasNetworkError() ? R.string.network_error : R.string.login_incorrect,
					Toast.LENGTH_LONG).show();
			return;
		}
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// Saved even when false, so unchecking the box turns automatic log-in off; the name and
		// password stored earlier are left as they were.
		preferences.setBoolean("fentarel_auto_login", autoLogin);
		if (autoLogin) {
			preferences.setString("fentarel_user_name", userName);
			preferences.setString("fentarel_password", password);
		}
		Intent intent = new Intent();
		intent.setClass(this, GuidesListActivity.class);
		startActivity(intent);
		// finish removes the login screen, so Back from the guide list does not return to it.
		finish();
	}
}
