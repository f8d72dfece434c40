/*
 * Stand-in for Utility of the Facebook Android SDK 1.x "Hackbook" sample (moved into this package):
 * the static holders of the current Facebook session and its runner.
 */
package com.fentarel.android.facebook;

public class Utility {
	public static Facebook mFacebook;
	public static AsyncFacebookRunner mAsyncRunner;
}
