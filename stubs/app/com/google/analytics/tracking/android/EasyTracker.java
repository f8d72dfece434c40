/*
 * Stand-in for EasyTracker of the Google Analytics SDK v2 (libGoogleAnalyticsV2.jar): nothing is sent anywhere.
 * Every call is recorded in memory in the static list calls, so that it can be inspected.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyTracker {

	// every call, oldest first: "activityStart <activity class>", "activityStop <activity class>",
	// "sendEvent <category>,<action>,<label>,<value>" (the last from Tracker)
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void activityStart(Activity activity) {
		calls.add("activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		calls.add("activityStop " + activity.getClass().getName());
	}
}
