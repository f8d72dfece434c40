/*
 * Stand-in for the Facebook Android SDK 1.x class Facebook (com.facebook.android.Facebook, moved into this package).
 * Sign-in is not rebuilt: authorize() signs in a fixed local account at once, and request("me") answers with that
 * account's JSON. No network is used.
 */
package com.fentarel.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	// the fixed local account that every sign-in gets; the id is numeric, as FacebookUtils.setUserId parses it
	public static final String ACCOUNT_ID = "100000000000001";
	public static final String ACCOUNT_NAME = "Fentarel Demo";
	public static final String ACCESS_TOKEN = "local-access-token";

	// null while signed out; AsyncFacebookRunner reads it too
	String accessToken = null;

	public interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
	}

	/**
	 * Signs the fixed local account in at once and reports it to the listener, as the sign-in dialog would.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = ACCESS_TOKEN;

		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * Answers a Graph API read. Only "me" is known; anything else, or any request while signed out, gets the
	 * error JSON that Util.parseJson turns into a FacebookError.
	 */
	public String request(String graphPath) {
		if (accessToken == null) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";
		}
		if ("me".equals(graphPath)) {
			return "{\"id\":\"" + ACCOUNT_ID + "\",\"name\":\"" + ACCOUNT_NAME + "\"}";
		}
		return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported get request.\"}}";
	}

	public void logout(Context context) {
		accessToken = null;
	}
}
