package com.fentarel.android;

import android.app.Activity;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;

/**
 * The log-in shared by the splash screen (automatic log-in) and the log-in screen
 */
public final class LoginEntryActivity {

	/**
	 * Logs the user in; true when he is logged in. Blocks: call it off the UI thread.
	 */
	public static boolean login(Activity activity, String userName, String password) {
		if (userName == null || password == null)
			return false;
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		return client.login(userName, password) != null;
	}
}
