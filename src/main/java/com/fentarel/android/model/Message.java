/*
 * Conversation message built from JSON by parse. isHidden comes from the nested Member object,
 * while parse leaves senderName and image null.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;

import com.fentarel.android.orm.EntityBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes a conversation message.
 * 
 */
public class Message extends EntityBase {

	public long conversationId;
	public boolean isHidden;
	public long messageId;
	public long senderId;
	public String senderName = null;
	public String createdOn;
	public String content;
	public BitmapDrawable image = null;

	public Message() {

	}

	public static Message parse(JSONObject json) throws JSONException{
		Message message = new Message();
		
		message.messageId = json.getLong("ConversationMessageId");
		message.conversationId = json.getLong("ConversationId");
		message.createdOn = json.getString("CreatedOn");
		message.senderId = json.getLong("UserId");
		message.content = json.getString("Content");
		// Member is required; without it getJSONObject throws JSONException.
		JSONObject member = json.getJSONObject("Member");
		message.isHidden =  member.getBoolean("IsHidden");
		return message;
	}
}
