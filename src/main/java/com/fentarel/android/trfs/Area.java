/*
 * A map item shaped as a polygon. It holds its outline as GeoPoints, parsed from JSON or from a
 * string, and replaces the base bounding-box test with a point-in-polygon test. It reports itself
 * as an area and lets an unplayed audio Poi interrupt it.
 */
package com.fentarel.android.trfs;

import com.fentarel.android.core.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class Area extends MapItem {

	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	public int pointCount;

	public Area() {
		super();
	}

	@Override
	public Boolean boxContains(GeoPoint aGeoPoint) {
		long xt = aGeoPoint.getLongitudeE6();
		long yt = aGeoPoint.getLatitudeE6();
		boolean inside = false;
		int npoints = points.size();
		long xold = points.get(npoints - 2).getLongitudeE6();
		long yold = points.get(npoints - 2).getLatitudeE6();
		long xnew, ynew;
		long x1, y1;
		long x2, y2;
		for (int i = 0; i < npoints - 1; i++) {
			xnew = points.get(i).getLongitudeE6();
			ynew = points.get(i).getLatitudeE6();
			// Orders the edge's ends by longitude so the slope comparison below always has x2 >=
			// x1.
			if (xnew > xold) {
				x1 = xold;
				x2 = xnew;
				y1 = yold;
				y2 = ynew;
			} else {
				x1 = xnew;
				x2 = xold;
				y1 = ynew;
				y2 = yold;
			}
			if ((x1 < xt) == (xt <= x2) && (yt - y1) * (x2 - x1) < (y2 - y1) * (xt - x1)) {
				if (!inside) {
					inside = true;
				} else {
					inside = false;
				}
			}
			xold = xnew;
			yold = ynew;
		}
		return inside;
	}

	public void setPointsFromString(String aString) {
		points = Utils.parsePointsFromString(aString);
	}

	public static Area parse(JSONObject jsonObject) throws JSONException {
		Area result = new Area();
		GeoPoint point;
		int pos;
		JSONArray pointsArray = jsonObject.getJSONArray("Points");
		for (pos = 0; pos < pointsArray.length(); pos++) {
			JSONArray pointCoords = pointsArray.getJSONArray(pos);
			// The first value of each pair is passed as latitude and the second as longitude, both
			// scaled by one million and truncated: 1.5 becomes 1500000.
			point = new GeoPoint((int) (pointCoords.getDouble(0) * 1000000), (int) (pointCoords.getDouble(1) * 1000000));
			result.points.add(point);
		}
		// Name, Description and MapItemId are required and throw JSONException if absent; ImageId
		// is optional.
		result.name = jsonObject.getString("Name");
		result.description = jsonObject.getString("Description");
		result.mapItemId = jsonObject.getLong("MapItemId");
		// if the object has an image Id then parse and set it
		if (jsonObject.has("ImageId")) {
			result.imageId = jsonObject.getInt("ImageId");
		}
		return result;
	}


	@Override
	public boolean isArea() {
		return true;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public Boolean interruptibleBy(MapItem aMapItem) {
		// Only an exact Poi (not a subclass) that has audio clips and has not played this session
		// may interrupt an area.
		return (aMapItem.getClass() == Poi.class) && (!aMapItem.hasPlayedInSession) && aMapItem.isAudio();
	}
}
