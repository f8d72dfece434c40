/*
 * Stand-in for the Facebook Android SDK 1.x class FacebookError (com.facebook.android, moved into this package):
 * an error answered by Facebook. It is a checked Exception, so PoiDetailActivity's catch (Exception) around
 * Util.parseJson catches it.
 */
package com.fentarel.android.facebook;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
