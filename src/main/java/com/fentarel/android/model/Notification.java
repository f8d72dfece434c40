/*
 * Holds one event from a server feed, built from a JSON object by parse, which reads fixed keys
 * into public fields and turns the textual Type into an int through getType. Required keys are
 * read with getLong or getString. A missing NotificationId, UserId, Type, HappenedOn, ParamUserId,
 * ParamUserGender, ParamUserName or ParamFlags therefore makes parse throw JSONException. The
 * other Param keys are optional and fall back to empty strings or 0. The image field starts null
 * and parse never touches it.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;

import com.fentarel.android.orm.EntityBase;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends EntityBase {
	
	/**
	 * Both formatters share one pattern with no zone suffix. Parse sets the GMT zone only on the
	 * first, and because the instance is static that setting is seen by every user of it.
	 */
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static final SimpleDateFormat JSON_DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Int codes stored in type, each paired with the S_ string of the same meaning. 0 is what
	 * getType returns for any text it does not recognize.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_STATUS_CHANGED = 1;
	public static final int TYPE_POSITION_CHANGED = 2;
	public static final int TYPE_FRIEND_REQUEST = 3;
	public static final int TYPE_FRIEND_APPROVED = 4;
	public static final int TYPE_FOOTPRINT_CREATED = 5;
	public static final int TYPE_FOOTPRINT_UPDATED = 6;
	public static final int TYPE_FOOTPRINT_PHOTO_COMMENTED = 7;
	public static final int TYPE_FOOTPRINT_PHOTOS_UPDATED = 8;
	public static final int TYPE_MAP_ITEM_APPROVED = 9;
	public static final int TYPE_BREADCRUMB_UPLOADED = 10;
	public static final int TYPE_BREADCRUMB_COMMENTED = 11;
	public static final int TYPE_GROUP_JOINED = 12;
	public static final int TYPE_GROUP_BREADCRUMB_ADDED = 13;
	
	/**
	 * Wire names that getType compares without regard to case. The constant named PHOTOS_UPDATED
	 * holds the text "FootprintPhotosUploaded", so that is the string that yields 8.
	 */
	public static final String S_TYPE_STATUS_CHANGED = "StatusChanged";
	public static final String S_TYPE_POSITION_CHANGED = "PositionChanged";
	public static final String S_TYPE_FRIEND_REQUEST = "FriendRequest";
	public static final String S_TYPE_FRIEND_APPROVED = "FriendApproved";
	public static final String S_TYPE_FOOTPRINT_CREATED = "FootprintCreated";
	public static final String S_TYPE_FOOTPRINT_UPDATED = "FootprintUpdated";
	public static final String S_TYPE_FOOTPRINT_PHOTO_COMMENTED = "FootprintPhotoCommented";
	public static final String S_TYPE_FOOTPRINT_PHOTOS_UPDATED = "FootprintPhotosUploaded";
	public static final String S_TYPE_MAP_ITEM_APPROVED = "MapItemApproved";
	public static final String S_TYPE_BREADCRUMB_UPLOADED = "BreadcrumbUploaded";
	public static final String S_TYPE_BREADCRUMB_COMMENTED = "BreadcrumbCommented";
	public static final String S_TYPE_GROUP_JOINED = "GroupJoined";
	public static final String S_GROUP_BREADCRUMB_ADDED = "GroupBreadcrumbAdded";
	
	/**
	 * Parse never assigns this, so it stays null until a caller sets it.
	 */
	public BitmapDrawable image = null;
	
	public long notificationId;
	public long userId;
	public int type;
	/**
	 * Kept as the raw server text; parse does not run it through the formatters.
	 */
	public String happenedOn;
	public long paramUserId;
	public String paramUserGender;
	public String paramUserName;
	public String paramString;
	public long paramFootprintId;
	public String paramFootprintName;
	public long paramFootprintPhotoId;
	public long paramBreadcrumbId;
	public String paramBreadcrumbName;
	public long paramMapItemId;
	public String paramMapItemName;
	public String paramFootprintShareToken;
	public String paramFootprintPhotoDescription;
	public String paramPosition;
	public String paramFlags; 
	
	public static Notification parse (JSONObject json) throws JSONException {
				
		// Runs on every call, so the shared formatter carries the GMT zone once any notification
		// has been parsed.
		JSON_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		Notification notification = new Notification();
        notification.notificationId = json.getLong("NotificationId");
        notification.userId  = json.getLong("UserId");
        // Unrecognized type text becomes TYPE_UNKNOWN rather than an error. Because the match
        // ignores case, "groupjoined" maps to 12.
        notification.type = getType(json.getString("Type"));
        notification.happenedOn = json.getString("HappenedOn");
        notification.paramUserId  = json.getLong("ParamUserId");
        notification.paramUserGender  = json.getString("ParamUserGender");
        notification.paramUserName  = json.getString("ParamUserName");
        // For an absent key, optString returns "" and optLong returns 0. These fields are
        // therefore never null, and an absent id reads the same as a real 0.
        notification.paramString  = json.optString("ParamString");
        notification.paramBreadcrumbId  =  json.optLong("ParamBreadcrumbId");
        notification.paramBreadcrumbName  =  json.optString("ParamBreadcrumbName");
        notification.paramFootprintId = json.optLong("ParamFootprintId");
        notification.paramFootprintName = json.optString("ParamFootprintName");
        notification.paramFootprintPhotoDescription = json.optString("ParamFootprintPhotoDescription");
        notification.paramFootprintPhotoId = json.optLong("ParamFootprintPhotoId");
        notification.paramFootprintShareToken = json.optString("ParamFootprintShareToken");
        notification.paramMapItemId = json.optLong("ParamMapItemId");
        notification.paramMapItemName = json.optString("ParamMapItemName");
        notification.paramPosition = json.optString("ParamPosition");
        // Unlike the other Param keys above, this one is required, so an object without ParamFlags
        // fails the whole parse.
        notification.paramFlags = json.getString("ParamFlags");
        
        return notification;
    }
	
	/**
	 * Checks value against each wire name in turn and returns the first match. Value must be
	 * non-null, which holds when it comes from getString.
	 */
	public static int getType(String value) {
		
		if (value.equalsIgnoreCase(S_TYPE_STATUS_CHANGED)) { return TYPE_STATUS_CHANGED; }
		if (value.equalsIgnoreCase(S_TYPE_POSITION_CHANGED)) { return TYPE_POSITION_CHANGED; }
		if (value.equalsIgnoreCase(S_TYPE_FRIEND_REQUEST)) { return TYPE_FRIEND_REQUEST; }
		if (value.equalsIgnoreCase(S_TYPE_FRIEND_APPROVED)) { return TYPE_FRIEND_APPROVED; }
		if (value.equalsIgnoreCase(S_TYPE_FOOTPRINT_CREATED)) { return TYPE_FOOTPRINT_CREATED; }
		if (value.equalsIgnoreCase(S_TYPE_FOOTPRINT_UPDATED)) { return TYPE_FOOTPRINT_UPDATED; }
		if (value.equalsIgnoreCase(S_TYPE_FOOTPRINT_PHOTO_COMMENTED)) { return TYPE_FOOTPRINT_PHOTO_COMMENTED; }
		if (value.equalsIgnoreCase(S_TYPE_FOOTPRINT_PHOTOS_UPDATED)) { return TYPE_FOOTPRINT_PHOTOS_UPDATED; }
		if (value.equalsIgnoreCase(S_TYPE_MAP_ITEM_APPROVED)) { return TYPE_MAP_ITEM_APPROVED; }
		if (value.equalsIgnoreCase(S_TYPE_BREADCRUMB_UPLOADED)) { return TYPE_BREADCRUMB_UPLOADED; }
		if (value.equalsIgnoreCase(S_TYPE_BREADCRUMB_COMMENTED)) { return TYPE_BREADCRUMB_COMMENTED; }
		if (value.equalsIgnoreCase(S_TYPE_GROUP_JOINED)) { return TYPE_GROUP_JOINED; }
		if (value.equalsIgnoreCase(S_GROUP_BREADCRUMB_ADDED)) { return TYPE_GROUP_BREADCRUMB_ADDED; }

		return TYPE_UNKNOWN;
	}
}
