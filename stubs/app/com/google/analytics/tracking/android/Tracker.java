/*
 * Stand-in for Tracker of the Google Analytics SDK v2 (libGoogleAnalyticsV2.jar): nothing is sent anywhere.
 * Each event is recorded in memory in EasyTracker.calls.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		EasyTracker.calls.add("sendEvent " + category + "," + action + "," + label + "," + value);
	}
}
