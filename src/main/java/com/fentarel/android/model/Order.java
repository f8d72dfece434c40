/*
 * Builds an order from JSON in which every key is optional: absent Status, NotificationId or
 * OrderId become empty strings, and the Trip object goes to Guide.parse.
 */
package com.fentarel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {

	public String orderId;
	public String status;
	public String notificationId;
	public Guide trip;
	
	public static Order parse(JSONObject json) throws JSONException {
		Order order = new Order();		
		order.status = json.optString("Status");
		order.notificationId = json.optString("NotificationId");
		order.orderId = json.optString("OrderId");
		order.trip = Guide.parse(json.optJSONObject("Trip"));
		return order;
	}

}
