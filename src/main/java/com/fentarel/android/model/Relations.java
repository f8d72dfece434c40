/*
 * A list of user relations parsed from the "Relations" array of a JSON object, in array order. A
 * missing array or a bad element throws JSONException, so no partial list is returned.
 */
package com.fentarel.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relations extends ArrayList<UserRelation> {	

	private static final long serialVersionUID = -4911547851542192686L;

	public Relations () {
		super();
	}
	
	public static Relations parse(JSONObject json) throws JSONException {
		Relations relations = new Relations();
		
		JSONArray relationsJson = json.getJSONArray("Relations");
		for (int i=0;i<relationsJson.length();i++) {
			UserRelation relation = UserRelation.parse(relationsJson.getJSONObject(i));
			relations.add(relation);
		}
		
		return relations;
	}

}
