/*
 * Builds conversation header entities from two JSON shapes: parse reads a header with a nested
 * Sender object and a Recipients array, while parseOnNew reads a new conversation with a Members
 * array and a Messages array. Both fill the same public fields, including a list of recipient ids
 * and a comma-delimited recipientsString. Any missing required key raises JSONException.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;

import com.fentarel.android.orm.EntityBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes a conversation header.
 * 
 */
public class ConversationHeader extends EntityBase {

	public long conversationId;
	public long senderImage;
	public boolean isRead;
	public long senderId;
	public String subject;
	public String createdOn;
	public ArrayList<Long> recipients;
	public String senderName;
	/**
	 * Starts as "," and each id appends itself plus a comma, so every id sits between commas;
	 * recipients 5 and 9 give ",5,9,".
	 */
	public String recipientsString = ",";
	public BitmapDrawable image = null;
	public String createdOnFormated = null ;
	public String content;

	public ConversationHeader() {

	}

	public static ConversationHeader parse(JSONObject json) throws JSONException {
		ConversationHeader messageHeader = new ConversationHeader();
		messageHeader.conversationId = json.getLong("ConversationId");
		messageHeader.createdOn = json.getString("CreatedOn");
		messageHeader.subject = json.getString("Subject");

		// Sender
		JSONObject sender = json.getJSONObject("Sender");
		// This local is reused by the recipient loop below, which overwrites it on each pass.
		long userId = sender.getLong("UserId");
		messageHeader.senderId = userId;
		messageHeader.senderImage = sender.getLong("ImageId");
		messageHeader.senderName = sender.getString("FullName");

		// Recipients
		messageHeader.recipients = new ArrayList<Long>();
		JSONArray recipients = json.getJSONArray("Recipients");
		for (int j = 0; j < recipients.length(); j++) {
			JSONObject member = recipients.getJSONObject(j);
			userId = member.getLong("UserId");
			messageHeader.recipients.add(userId);
			messageHeader.recipientsString += Long.toString(userId) + ",";
		}

		messageHeader.isRead = json.getBoolean("IsRead");
		messageHeader.content = json.getString("Content");

		return messageHeader;
	}
	public static ConversationHeader parseOnNew(JSONObject json) throws JSONException {
		ConversationHeader messageHeader = new ConversationHeader();
		messageHeader.conversationId = json.getLong("ConversationId");
		messageHeader.createdOn = json.getString("CreatedOn");
		messageHeader.subject = json.getString("Subject");

		// The sender id comes from the top-level UserId; sender name and image are filled only if
		// a member has that same id.
		messageHeader.senderId = json.getLong("UserId");
		// Recipients
		messageHeader.recipients = new ArrayList<Long>();
		long userId;
		JSONArray members = json.getJSONArray("Members");
		for (int j = 0; j < members.length(); j++) {
			JSONObject user = members.getJSONObject(j);
			user = user.getJSONObject("User");
			userId = user.getLong("UserId");
			messageHeader.recipients.add(userId);
			messageHeader.recipientsString += Long.toString(userId) + ",";
			if(userId ==  messageHeader.senderId){
				messageHeader.senderImage = user.getLong("ImageId");
				messageHeader.senderName = user.getString("FullName");
				// isRead becomes true only when the sender is found among the members; otherwise
				// it keeps the default false.
				messageHeader.isRead = true;
			}
		}
		
		// Content of the last message
		JSONArray messages = json.getJSONArray("Messages");
		// Each pass overwrites content, so the last message's content is kept; with an empty
		// Messages array content stays null.
		for (int i = 0; i < messages.length() ; i++) {
			JSONObject message = messages.getJSONObject(i);
			messageHeader.content = message.getString("Content");
		}
		
		return messageHeader;
	}
}
