/*
 * Models a relation from one user to another, parsed from JSON together with an optional second
 * user and a nested reverse relation. Permissions are kept as a list of wire names separated by a
 * comma and a space. hasPermission and setPermission find each name through permissionMap, indexed
 * by a PERMISSION_ position.
 */
package com.fentarel.android.model;

import com.fentarel.android.orm.EntityBase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRelation extends EntityBase {
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_FRIEND = 1;
	public static final int TYPE_FRIEND_REQUEST = 2;
	public static final int TYPE_BLOCKED = 3;
	
	public static final int PERMISSION_FOOTPRINTS = 0;
	public static final int PERMISSION_INFO = 1;
	public static final int PERMISSION_LOCATION = 2;
	/**
	 * A count, not a valid position: permissionMap has three entries, so positions run from 0 to
	 * 2.
	 */
	public static final int PERMISSION_COUNT = 3;
	
	public static final String S_PERMISSION_NONE = "None";
	public static final String S_PERMISSION_FOOTPRINTS = "CanSeeFootprints";
	public static final String S_PERMISSION_INFO = "CanSeePersonalInformation";
	public static final String S_PERMISSION_LOCATION = "CanSeeLastOnline";
		
	public static final String S_TYPE_FRIEND = "Friend";
	public static final String S_TYPE_FRIEND_REQUEST = "FriendRequest";
	public static final String S_TYPE_BLOCKED = "Blocked";
			
	public long user1Id;
	public long user2Id;
	public long relationId;
	public int type;
	public String permissions;	
	public User user;	
	public UserRelation reverseRelation;
		
	public static final String[] permissionMap = new String[] {S_PERMISSION_FOOTPRINTS, S_PERMISSION_INFO, S_PERMISSION_LOCATION};
	
	public static UserRelation parse (JSONObject json) throws JSONException {

		UserRelation relation = new UserRelation();
        relation.user1Id = json.getLong("User1Id");
        relation.user2Id = json.getLong("User2Id");
        relation.relationId = json.getLong("UserRelationId");
        // An absent Permissions key and the literal "None" both become an empty string, so
        // permissions is never null after parse.
        relation.permissions = json.optString("Permissions", "");
        
        if (relation.permissions.equals(S_PERMISSION_NONE)) { 
        	relation.permissions = "";
        }
           
        relation.type = getType(json.getString("Type"));
                
        if (json.has("User2")) {
            relation.user = User.parse(json.getJSONObject("User2"));
        }
        
        if (json.has("ReverseRelation")) {
        	// Recurses under the same rules, so the nested object needs its own ids and Type.
        	relation.reverseRelation = parse(json.getJSONObject("ReverseRelation"));
        }
                
        return relation;
    }
	
	public static int getType(String value) {
		if (value.equalsIgnoreCase(S_TYPE_FRIEND)) { return TYPE_FRIEND; }
		if (value.equalsIgnoreCase(S_TYPE_FRIEND_REQUEST)) { return TYPE_FRIEND_REQUEST; }
		if (value.equalsIgnoreCase(S_TYPE_BLOCKED)) { return TYPE_BLOCKED; }		
		return TYPE_UNKNOWN;
	}

	public boolean hasPermission(int position) {		
		// A substring test. A position outside 0..2 throws ArrayIndexOutOfBoundsException.
		return this.permissions.contains(permissionMap[position]);
	}
	
	/**
	 * Sets permission at a given position.
	 * @param position Position of the permission
	 * @param isEnabled True to enable permission, False to disable.
	 * @return Returns true if permissions were updated.
	 */
	public boolean setPermission (int position, boolean isEnabled) {
		
		boolean hasPermission = hasPermission(position);
		
		// When the requested state already holds, nothing changes and the method returns false.
		if (hasPermission!=isEnabled) {
			if (isEnabled) {
				// Appending to an empty list gives ", CanSeeFootprints", which the
				// leading-separator check below cuts to "CanSeeFootprints".
				permissions += ", " + permissionMap[position];
			} else {
				permissions = permissions.replace(permissionMap[position], "").trim();
			}
			
			if (permissions.startsWith(", ")) {
				permissions = permissions.substring(2);
			}
			
			// Removing the last entry leaves a trailing comma. For example, "CanSeeFootprints,
			// CanSeeLastOnline" becomes "CanSeeFootprints," after trim, then "CanSeeFootprints".
			if (permissions.endsWith(",")) {
				permissions = permissions.substring(0, permissions.length() - 1);
			}
			
			// Removing a middle entry from "A, B, C" leaves "A, , C", which this step collapses to
			// "A, C".
			if (permissions.contains(", , ")) {
				permissions = permissions.replace(", , ", ", ");
			}			
		
			return true;
		}
		
		return false;
	}
}
