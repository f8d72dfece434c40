/*
 * Decodes one pushed message whose Name decides how Data is read. For a status message Data is an
 * object parsed as a User; for the other known kinds it is an array of notifications, relations or
 * conversation headers. Only the field that matches the type is filled and the others stay null.
 * An unknown Name leaves all of them null but still returns a Signal. Callers test the kind with
 * the is methods before reading the matching field.
 */
package com.fentarel.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Signal {

	public static final String TYPE_STATUS = "status";
	public static final String TYPE_RELATION = "relations";
	public static final String TYPE_NOTIFICATION = "notifications";
	public static final String TYPE_CONVERSATION = "conversations";
	
	public String type;
	public User user;
	public ArrayList<UserRelation> relations;
	public ArrayList<Notification> notifications;
	public ArrayList<ConversationHeader> conversations;
	
	public static Signal parse(JSONObject json) throws JSONException {		
		Signal signal = new Signal();
		
		// Required: a message without Name throws before any Data is read.
		signal.type = json.getString("Name");		
		
		if (TYPE_STATUS.equals(signal.type)) {
			JSONObject dataJson = json.getJSONObject("Data");
			signal.user = User.parse(dataJson);
		} else if (TYPE_NOTIFICATION.equals(signal.type)) {
			// Data is required for each known type and must be an array here. Any element that
			// fails to parse aborts the whole signal.
			JSONArray notificationsJson = json.getJSONArray("Data");
			signal.notifications = new ArrayList<Notification>();
			for (int i=0;i<notificationsJson.length();i++) {
				Notification notification = Notification.parse(notificationsJson.getJSONObject(i));
				if (notification!=null) {
					signal.notifications.add(notification);
				}
			}
		} else if (TYPE_RELATION.equals(signal.type)) {
			JSONArray relationsJson = json.getJSONArray("Data");
			signal.relations = new ArrayList<UserRelation>();
			for (int i=0;i<relationsJson.length();i++) {
				UserRelation relation = UserRelation.parse(relationsJson.getJSONObject(i));
				if (relation!=null) {
					signal.relations.add(relation);
				}
			}
		} else if (TYPE_CONVERSATION.equals(signal.type)) {
			JSONArray conversationsJson = json.getJSONArray("Data");
			signal.conversations = new ArrayList<ConversationHeader>();
			for (int i=0;i<conversationsJson.length();i++) {
				ConversationHeader conversation = ConversationHeader.parse(conversationsJson.getJSONObject(i));
				if (conversation!=null) {
					signal.conversations.add(conversation);
				}
			}			
		}
		
		return signal;
	}

	/**
	 * These checks compare the stored type exactly, unlike the case-insensitive type matching in
	 * Notification and UserRelation.
	 */
	public boolean isConversations() {
		return Signal.TYPE_CONVERSATION.equals(type);
	}
	
	public boolean isUsers() {
		return Signal.TYPE_STATUS.equals(type);
	}
	
	public boolean isRelations() {
		return Signal.TYPE_RELATION.equals(type);
	}
	
	public boolean isNotifications() {
		return Signal.TYPE_NOTIFICATION.equals(type);
	}	
}
