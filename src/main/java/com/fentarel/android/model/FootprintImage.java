/*
 * Media entity attached to a footprint, with an optional video path and id, an upload state, and a
 * position kept as a serialized string. getPosition parses that string on first use and caches the
 * result.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;

import com.fentarel.android.core.Utils;
import com.fentarel.android.orm.EntityBase;

import org.osmdroid.util.GeoPoint;

public final class FootprintImage extends EntityBase {
	public static final int SERVER_STATE_NONE = 0;
	public static final int SERVER_STATE_UPLOAD_IN_PROGRESS = 1;
	public static final int SERVER_STATE_UPLOADED = 2;

	public long footprintImageId;
	public long mediaId;
	public int footprintId;
	public String position;
	public long takenOn;
	public String description;
	public String filePath;
	public int serverState;

	public String videoPath;
	public long videoId;
	
	public boolean isFinal;

	public BitmapDrawable image;

	private GeoPoint _point = null;

	public FootprintImage() {
		// New images start as final.
		isFinal = true;
	}

	public GeoPoint getPosition() {
		if (_point == null) {
			_point = Utils.parseGeoPoint(position);
		}

		return _point;
	}

	/**
	 * Only the string is updated; _point is not reset, so this must be called before the first
	 * getPosition to take effect there.
	 */
	public void setPosition(GeoPoint p) {
		position = Utils.serializeGeoPoint(p);
	}

}
