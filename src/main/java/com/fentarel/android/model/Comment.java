/*
 * Parses a comment's text, author and creation time from JSON, keeping the time both as a display
 * string and as epoch milliseconds.
 */
package com.fentarel.android.model;

import android.util.Log;

import com.fentarel.android.net.FentarelClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public String content;
	public String author;
	public String date;
	public long timestamp;

	public static Comment parse(JSONObject jsonObject) throws JSONException {
		Comment result = new Comment();
		result.content = jsonObject.getString("Content");
		result.author = jsonObject.getString("UserFullName");

		try {
			// The shared static format is set to GMT before each parse, so the display string is
			// the GMT time rendered in the device locale; a parse failure leaves date null.
			JSON_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			result.date = JSON_DATE_FORMAT.parse(jsonObject.getString("CreatedOn")).toLocaleString();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			// Reads CreatedOn again with FentarelClient's format; if that parse fails, timestamp
			// stays 0.
			result.timestamp = FentarelClient.JSON_DATE_FORMAT.parse(jsonObject.getString("CreatedOn")).getTime();
		} catch (ParseException e) {
			Log.e("Fentarel", "Can't parse date", e);
		}

		return result;
	}
}
