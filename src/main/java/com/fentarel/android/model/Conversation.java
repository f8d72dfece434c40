/*
 * Builds a conversation and its messages from JSON, parsing each Messages element with
 * Message.parse in array order.
 */
package com.fentarel.android.model;

import com.fentarel.android.orm.EntityBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation extends EntityBase {
	public long conversationId;
	public String createdOn;
	public String subject;

	public long senderId;

	public String content;

	public ArrayList<Message> messages;

	public static Conversation parse(JSONObject jsonObject) throws JSONException {
		Conversation result = new Conversation();
		result.conversationId = jsonObject.getLong("ConversationId");
		result.createdOn = jsonObject.getString("CreatedOn");
		result.subject = jsonObject.getString("Subject");
		// The JSON UserId is stored as senderId.
		result.senderId = jsonObject.getLong("UserId");

		Message message = null;
		result.messages = new ArrayList<Message>();
		// Messages is required: a missing array throws JSONException, while an empty one gives an
		// empty list.
		JSONArray messages = jsonObject.getJSONArray("Messages");
		for (int i = 0; i < messages.length(); i++) {
			message = Message.parse(messages.getJSONObject(i));
			result.messages.add(message);
		}

		return result;
	}

}
