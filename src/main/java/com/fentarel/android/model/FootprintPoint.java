/*
 * One recorded route sample with timestamp, timezone and upload state, whose serialized position
 * is parsed on the first getPosition call and cached in _point.
 */
package com.fentarel.android.model;

import com.fentarel.android.core.Utils;
import com.fentarel.android.orm.EntityBase;

import org.osmdroid.util.GeoPoint;

public class FootprintPoint extends EntityBase {
	public static final int SERVER_STATE_NONE = 0;
	public static final int SERVER_STATE_UPLOAD_IN_PROGRESS = 1;
	public static final int SERVER_STATE_UPLOADED = 2;

	public int footprintId;
	public long timestamp;
	public int timezone;
	public String position;
	public int serverState;
	public boolean isFinal;
	public boolean flags;

	private GeoPoint _point = null;

	public FootprintPoint() {
		 flags = false;
	}

	public GeoPoint getPosition() {
		if (_point == null) {
			_point = Utils.parseGeoPoint(position);
		}

		return _point;
	}

	/**
	 * Does not clear _point, so a position already read through getPosition stays in use.
	 */
	public void setPosition(GeoPoint p) {
		position = Utils.serializeGeoPoint(p);
	}
}
