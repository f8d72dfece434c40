/*
 * A lazily created, lock-guarded singleton holding the Facebook session and the signed-in user's
 * id. facebookAuthorize creates the Facebook client on first use and shares it through Utility.
 * logout clears every field and drops the instance, so the next getInstance call builds a fresh
 * one.
 */
package com.fentarel.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FacebookUtils {
	private static FacebookUtils instance = null;

	private static final Object lock = new Object();

	private FacebookUtils() {

	}

	public static FacebookUtils getInstance() {
		synchronized (lock) {
			if (instance == null)
				instance = new FacebookUtils();
		}

		return instance;
	}

	public String fbUserId;
	public long fbUserIdLong = -1;
	public boolean isLinkedToFentarel = false;
	public Facebook facebook;

	public void setUserId(String id) {
		this.fbUserId = id;
		// fbUserId is stored before parsing, so a non-numeric or null id throws
		// NumberFormatException with the string already set and the long unchanged; "12345" gives
		// 12345.
		this.fbUserIdLong = Long.parseLong(id);
	}

	// Facebook API key
	// YOU HAVE TO REPLACE THIS SAMPLE KEY WITH YOUR OWN
	public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public void facebookAuthorize(Facebook.DialogListener aListener, Activity aActivity) {
		if (facebook == null) {
			facebook = new Facebook(FACEBOOK_APP_ID);
			Utility.mFacebook = facebook;
			Utility.mAsyncRunner = new AsyncFacebookRunner(facebook);

		}
		// The permissions go in as one comma-joined element rather than one per array slot.
		facebook.authorize(aActivity, new String[] { "user_photos,publish_checkins,publish_actions,publish_stream" }, 32665,
				aListener);
	}

	public void logout(Context aContext) {
		try {			
			if (facebook != null) {
				facebook.logout(aContext);
			}
		} catch (Exception ex) {
			Log.d("Config", "Unable to logout of Facebook");
		}
		this.facebook = null;
		this.fbUserId = null;
		this.fbUserIdLong = -1;
		this.isLinkedToFentarel = false;

		synchronized (lock) {
			instance = null;
		}
	}
}
