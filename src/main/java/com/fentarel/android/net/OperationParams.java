/*
 * A string map of request parameters that renders itself either as a percent-encoded query string
 * or as a list of name-value pairs for an HTTP request entity.
 */
package com.fentarel.android.net;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OperationParams extends HashMap<String, String> {
	private static final long serialVersionUID = 1064551409148229285L;

	/**
	 * Pair order follows HashMap iteration, so it is unspecified. Example: {"a b": "1"} gives
	 * "a%20b=1"; an empty map gives "".
	 */
	public String generateOperationUri() {
		String params = "";
		Object[] keys = keySet().toArray();
		
		for (int i = 0; i < keys.length; i++) {
			Object key = keys[i];
			params += String.format("%s=%s", Uri.encode((String) key), Uri.encode(get(key)));
			
			// Adds an ampersand between pairs but none after the last one.
			if (i < keys.length - 1) {
				params += "&";
			}
		}
		
		return params;
	}
	
	public List<NameValuePair> generateOperationParameters() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		for (Map.Entry<String, String> nv : entrySet()) {
			params.add(new BasicNameValuePair(nv.getKey(), nv.getValue()));
		}
		
		return params;
	}
}
