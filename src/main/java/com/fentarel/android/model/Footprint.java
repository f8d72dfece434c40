/*
 * Footprint entity holding a recorded route's identity, recording state, upload state, mode,
 * privacy and tags, plus in-memory lists of its points and media. parse builds one from server
 * JSON with fixed state values.
 */
package com.fentarel.android.model;

import com.fentarel.android.orm.EntityBase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Footprint extends EntityBase {
	public static final int STATE_RECORDING = 0;
	public static final int STATE_CLOSED = 1;
	public static final int STATE_PAUSED = 3;
	
	public static final int SERVER_STATE_NONE = 0;
	public static final int SERVER_STATE_UPLOAD_IN_PROGRESS = 1;
	public static final int SERVER_STATE_UPLOADED = 2;

	public static final int MODE_LIVE = 0;
	public static final int MODE_LOCAL = 1;

	public static final int PRIVACY_FRIENDS_ONLY = 0;
	public static final int PRIVACY_PUBLIC = 1;

	public long footprintId;
	public long userId;
	public int state;
	public String name;
	public String description;
	public int serverState;
	public int mode;
	public int privacy;
	public String tags;
	public String guid;

	private ArrayList<FootprintPoint> _points = new ArrayList<FootprintPoint>();
	private ArrayList<FootprintImage> _media = new ArrayList<FootprintImage>();
	
	public Footprint()
	{
		
	}
	
	/**
	 * Returns the internal list itself, not a copy, so callers adding to it change this
	 * footprint's points.
	 */
	public ArrayList<FootprintPoint> getPoints() {

		return _points;
	}

	public ArrayList<FootprintImage> getMedia() {

		return _media;
	}

	public static Footprint parse(JSONObject json) throws JSONException {

		Footprint footprint = new Footprint();

		// Only id, user, name and guid come from the JSON, so these three fields are set by hand:
		// uploaded, live and closed. Description and tags stay null, and privacy stays 0, which
		// equals PRIVACY_FRIENDS_ONLY.
		footprint.serverState = SERVER_STATE_UPLOADED;
		footprint.mode = MODE_LIVE;
		footprint.state = STATE_CLOSED;
		footprint.footprintId = json.getLong("FootprintId");
		footprint.userId = json.getLong("UserId");
		footprint.name = json.getString("Name");
		footprint.guid = json.getString("Guid");

		return footprint;
	}

}
