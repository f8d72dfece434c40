/*
 * Holds an error's type and message read from the server's JSON object.
 */
package com.fentarel.android.net;

import org.json.JSONException;
import org.json.JSONObject;

public final class FentarelException {
	public String type;
	public String message;
	
	public static FentarelException parse(JSONObject jsonObject) throws JSONException {
		FentarelException response = new FentarelException();
		
		// getString throws JSONException if "Type" or "Message" is missing.
		response.type = jsonObject.getString("Type");
		response.message = jsonObject.getString("Message");
		
		return response;
	}
}
