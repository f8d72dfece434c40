/*
 * Stand-in for the Facebook Android SDK 1.x class Util (com.facebook.android, moved into this package):
 * only parseJson, which reads an answer and turns an error answer into a FacebookError.
 */
package com.fentarel.android.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.optString("error"));
		}
		return json;
	}
}
