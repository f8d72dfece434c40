/*
 * Static helpers for a map app. They turn JSON arrays and text into osmdroid GeoPoints held in
 * microdegrees (E6) and back, convert between coordinates and Mercator tile pixels, and test
 * whether a point lies in a box or polygon or whether rectangles overlap. They also check
 * connectivity, format sizes, dates and addresses, and delete stored images for breadcrumbs and
 * footprints. Two-point arrays hold the south-west corner first and the north-east corner second:
 * parseBoundingBox produces them in that order and isInBox expects it. The only field is the
 * shared date format; isInBox reads PositionService's current location, and deleteFootprintData
 * uses the DatabaseDispatcher from ServiceLocator.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fentarel.android.Config;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Footprint;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.android.model.FootprintPoint;
import com.fentarel.android.model.User;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Contains various useful utility functions that can be accessed statically
 */
public final class Utils {

	/**
	 * Pattern with a literal T between date and time, no fraction of a second and no zone; a
	 * single instance is shared by all callers.
	 */
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Reads a [latitude, longitude] pair in degrees and truncates toward zero to E6 integers, so
	 * 1.0000009 becomes 1000000, not 1000001.
	 */
	public static GeoPoint parseGeoPoint(JSONArray js) throws JSONException {
		int latitude = (int) (js.getDouble(0) * 1000000);
		int longitude = (int) (js.getDouble(1) * 1000000);
		return new GeoPoint(latitude, longitude);
	}

	public static GeoPoint convertLocation2GeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1e6),
				(int) (location.getLongitude() * 1e6));
	}

	/**
	 * Accepts either ',' or ':' as the separator, since commas are rewritten to colons first; null
	 * input or anything other than exactly two parts gives null, and a non-numeric part throws
	 * NumberFormatException. Unlike the decimal variant, it rounds, so 1.0000009 gives 1000001.
	 */
	public static GeoPoint parseGeoPoint(String geoPointString) {
		GeoPoint newPoint = null;
		if (geoPointString != null) {
			String[] position = geoPointString.replace(",", ":").split(":");
			if (position.length == 2) {
				newPoint = new GeoPoint((int) Math.round(Double.parseDouble(position[0]) * 1e6),
						(int) Math.round(Double.parseDouble(position[1]) * 1e6));
			}
		}
		return newPoint;
	}

	public static ArrayList<GeoPoint> parsePointsFromString(String aString) {
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
		// Values are read as latitude,longitude pairs in degrees; an odd count makes chunks[i + 1]
		// throw ArrayIndexOutOfBoundsException on the last pair.
		String[] chunks = aString.split(",");
		for (int i = 0; i < chunks.length; i += 2) {
			GeoPoint aGeoPoint = new GeoPoint(Double.valueOf(chunks[i]),
					Double.valueOf(chunks[i + 1]));
			result.add(aGeoPoint);
		}
		return result;
	}

	/**
	 * Same parsing as parseGeoPoint(String), but it truncates instead of rounding when scaling to
	 * E6.
	 */
	public static GeoPoint parseGeoPointFromDecimal(String geoPointString) {
		GeoPoint newPoint = null;
		if (geoPointString != null) {
			String[] position = geoPointString.replace(",", ":").split(":");
			if (position.length == 2) {
				newPoint = new GeoPoint(
						(int) (Double.parseDouble(position[0]) * 1e6),
						(int) (Double.parseDouble(position[1]) * 1e6));
			}
		}
		return newPoint;
	}

	/**
	 * Writes decimal degrees as "lat,lon", so 48100000 and 11500000 become "48.1,11.5".
	 */
	public static String serializeGeoPoint(GeoPoint point) {
		return String.format("%s,%s", point.getLatitudeE6() / 1e6,
				point.getLongitudeE6() / 1e6);
	}

	/**
	 * Yields four comma-separated numbers, the shape parseBoundingBoxFromDecimal and
	 * getBoundingBoxE6FromDecimal read back.
	 */
	public static String serializeBoundingBox(GeoPoint[] box) {
		return String.format("%s,%s", serializeGeoPoint(box[0]),
				serializeGeoPoint(box[1]));
	}

	/**
	 * Both keys must be present as arrays or getJSONArray throws; index 0 of the result is
	 * SouthWest and index 1 is NorthEast.
	 */
	public static GeoPoint[] parseBoundingBox(JSONObject js) throws JSONException {
		JSONArray SouthWest = js.getJSONArray("SouthWest");
		JSONArray NorthEast = js.getJSONArray("NorthEast");
		GeoPoint[] result = new GeoPoint[] { parseGeoPoint(SouthWest),
				parseGeoPoint(NorthEast) };
		return result;
	}

	/**
	 * Side of the square world map in pixels with 256-pixel tiles: level 0 gives 256 and level 3
	 * gives 2048. From level 23 on, the shift passes the int range and the result is negative.
	 */
	public static int MapSize(int levelOfDetail) {
		int mTileSize = 256;
		return (mTileSize << levelOfDetail);
	}

	private static double Clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/**
	 * Converts a pixel using a Mercator projection on a Tile at a given Level
	 * of Detail to a Geocode location.
	 * 
	 * @param pixelX
	 *            X Pixel position to be converted
	 * @param pixelY
	 *            Y Pixel position to be converted
	 * @param levelOfDetail
	 *            Level of Detail to be used in conversion
	 * @param reuse
	 *            point to fill in, or null to create a new one
	 * @return Geo<code>Point</code> containing the respective location for the
	 *         X and Y Pixels with the respective Level of Detail
	 */
	public static GeoPoint PixelXYToLatLong(int pixelX, int pixelY,
			int levelOfDetail, GeoPoint reuse) {	
		// Fills the caller's point when given, so map drawing can reuse one object instead of
		// allocating per call.
		if(reuse == null)
			reuse = new GeoPoint(0, 0);
		final double mapSize = MapSize(levelOfDetail);
		// Pixels are clipped to the map, then scaled to -0.5..0.5 with y flipped so north is
		// positive. Level 0 pixel (128,128) gives x = y = 0, and the inverse Mercator formula
		// below yields latitude 90 - 360*atan(1)/pi = 0 and longitude 0.
		final double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		final double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

		final double latitude = 90 - (360 * Math.atan(Math.exp(-y * 2 * Math.PI)))
				/ Math.PI;
		final double longitude = 360 * x;

		reuse.setLatitudeE6((int) (1E6 * latitude));
		reuse.setLongitudeE6((int) (1E6 * longitude));
		return reuse;
	}

	/**
	 * Converts a Geo location to Mercator Projection X and Y at a given Level
	 * of Detail.
	 * 
	 * @param latitude
	 *            Latitude of location to be converted
	 * @param longitude
	 *            Longitude of location to be converted
	 * @param levelOfDetail
	 *            Level of Detail to be used in conversion
	 * @return <code>Point</code> containing the respective Mercator Projection
	 *         X and Y for the Latitude and Longitude at a Level of Detail
	 */
	public static Point LatLongToPixelXY(double latitude, double longitude,
			int levelOfDetail) {
		
		// Latitude is clamped to the Mercator limit, where the square map ends and the log below
		// stays finite.
		double MinLatitude = -85.05112878;
		double MaxLatitude = 85.05112878;
		double MinLongitude = -180;
		double MaxLongitude = 180;
		
		Point out = new Point();
		// The arguments are E6 values despite their names: they are divided by 1E6 here, so
		// callers pass getLatitudeE6() directly.
		latitude = (Clip(latitude / 1E6, MinLatitude, MaxLatitude));
		longitude = (Clip(longitude / 1E6, MinLongitude, MaxLongitude));

		final double x = (longitude + 180) / 360;
		final double sinLatitude = Math.sin(latitude * Math.PI / 180);
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude))
				/ (4 * Math.PI);

		final int mapSize = MapSize(levelOfDetail);
		// Adding 0.5 before the int cast rounds to the nearest pixel. At level 0, latitude 0 and
		// longitude 0 give x = y = 0.5, so 0.5 * 256 + 0.5 = 128.5 becomes pixel 128.
		out.x = (int) Clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) Clip(y * mapSize + 0.5, 0, mapSize - 1);

		return out;
	}
	
	/**
	 * Computes 1 degree of latitude and longitude in pixels
	 * @param aGeoPoint
	 * @param zoomLevel
	 * @return pixels per degree, x for longitude and y for latitude
	 */
	public static Point getGeoToPixelRatioYX(GeoPoint aGeoPoint, int zoomLevel) {
		// Projects the point and a point one degree (1000000 E6) further north and measures the y
		// gap. Near the latitude clamp the shifted point is clipped, so the gap shrinks.
		Point p1 = Utils.LatLongToPixelXY(aGeoPoint.getLatitudeE6(), aGeoPoint.getLongitudeE6(), zoomLevel);
		Point p2 = Utils.LatLongToPixelXY(aGeoPoint.getLatitudeE6() + 1000000, aGeoPoint.getLongitudeE6(), zoomLevel);
		int diffY = Math.abs(p2.y - p1.y);
		p1 = Utils.LatLongToPixelXY(aGeoPoint.getLatitudeE6(), aGeoPoint.getLongitudeE6(), zoomLevel);
		// Same measurement eastward for x. At level 0 and longitude 0, pixel 128 against 129 gives
		// 1 pixel per degree.
		int diffX = Math.abs(Utils.LatLongToPixelXY(aGeoPoint.getLatitudeE6(), aGeoPoint.getLongitudeE6() + 1000000, zoomLevel).x - p1.x);
		Point aPoint = new Point(diffX, diffY);
		return aPoint;
	}

	public static BoundingBoxE6 getBoundingBoxE6FromDecimal(String geoPointString) {
		BoundingBoxE6 result = null;
		if (geoPointString != null) {
			// Expects "lat1,lon1,lat2,lon2" in degrees; the first pair becomes the south and west
			// edges and the second the north and east edges, matching osmdroid's north, east,
			// south, west constructor order.
			String[] position = geoPointString.split(",");
			if (position.length == 4) {
				GeoPoint[] parsed = new GeoPoint[] {parseGeoPointFromDecimal(position[0] + "," + position[1]),parseGeoPointFromDecimal(position[2] + "," + position[3])};				
				result = new BoundingBoxE6(parsed[1].getLatitudeE6(), parsed[1].getLongitudeE6(), parsed[0].getLatitudeE6(), parsed[0].getLongitudeE6());
			}
		}
		return result;
	}
	
	public static BoundingBoxE6 getBoundingBoxE6(String geoPointString) {
		BoundingBoxE6 box = null;
		if (geoPointString != null) {
			// Corners are separated by ';' and each uses ',' or ':'. If either corner fails to
			// parse, parseGeoPoint returns null and the constructor call throws
			// NullPointerException.
			String[] position = geoPointString.split(";");
			if (position.length == 2) {				
				GeoPoint aGeoPoint1 = parseGeoPoint(position[0]);
				GeoPoint aGeoPoint2 = parseGeoPoint(position[1]);				
				box = new BoundingBoxE6(aGeoPoint2.getLatitudeE6(), aGeoPoint2.getLongitudeE6(), aGeoPoint1.getLatitudeE6(), aGeoPoint1.getLongitudeE6());				
			}
		}
		return box;
	}
	
	public static GeoPoint[] parseBoundingBox(String geoPointString) {
		GeoPoint[] result = null;
		if (geoPointString != null) {
			// Unlike getBoundingBoxE6, the corners are returned as parsed, so an entry may be null
			// when its text did not parse.
			String[] position = geoPointString.split(";");
			if (position.length == 2) {				
				GeoPoint aGeoPoint1 = parseGeoPoint(position[0]);
				GeoPoint aGeoPoint2 = parseGeoPoint(position[1]);				
				result = new GeoPoint[] {aGeoPoint1, aGeoPoint2};				
			}
		}
		return result;
	}
	
	public static GeoPoint[] parseBoundingBoxFromDecimal(String geoPointString) {
		GeoPoint[] result = null;
		if (geoPointString != null) {
			// Splits the four numbers and rebuilds the two "lat,lon" strings for
			// parseGeoPointFromDecimal; any other count gives null.
			String[] position = geoPointString.split(",");
			if (position.length == 4) {				
				result = new GeoPoint[] {parseGeoPointFromDecimal(position[0] + "," + position[1]),parseGeoPointFromDecimal(position[2] + "," + position[3])};				
			}
		}
		return result;
	}

	/**
	 * Synchronized on the class. Local mode always reports no network; otherwise a connected WiFi
	 * or mobile network counts and other network types are not consulted.
	 */
	public synchronized static boolean isNetworkAvailable(Context context) {

		boolean result = false;
		
		if(User.isLocal)
		{
			result = false;
		}
		else if (context == null) {
			result = false;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				Log.w("Fentarel", "Couldn't get connectivity manager");
				result = false;
			} else {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if ((netInfo != null) && (netInfo.isConnected())) {
					result = true;
				} else if (netInfoMobile != null && netInfoMobile.isConnected()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Reports only WiFi; local mode forces false just as in isNetworkAvailable.
	 */
	public static boolean isWiFiAvailable(Context context) {
		boolean result = false;
		
		if(User.isLocal)
		{
			result = false;
		} 
		else
		{
			boolean wifiConnected = false;
		
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				Log.w("Fentarel", "Couldn't get connectivity manager");
				wifiConnected = false;
			}
			else {
				 NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				 
				 if(mWifi != null && mWifi.isConnected()) {
					 wifiConnected = true;
				 }
				 else
				 {
					 wifiConnected = false;
				 }
			}
			result = wifiConnected;
		}
		return result;
	}

	/**
	 * Returns the width of a string in pixels
	 */
	public static int calculateTextWidth(String text, Paint paint) {
		// Sums per-character advance widths over the count getTextWidths reports and truncates to
		// whole pixels; an empty string gives 0.
		float[] widths = new float[text.length()];
		float textWidth = 0;
		int num_chars = paint.getTextWidths(text, widths);
		for (int i = 0; i < num_chars; ++i)
			textWidth += widths[i];
		return (int) textWidth;
	}

	public static boolean hasIntersects(Rect rectA, Point pos1, Point pos2) {

		int widthPara, heightPara;
		int x, y;

		// Normalizes the two points into a rectangle, with x and y as its maximum edges and
		// widthPara and heightPara as its minimum edges.
		x = (pos1.x > pos2.x ? pos1.x : pos2.x);
		y = (pos1.y > pos2.y ? pos1.y : pos2.y);

		widthPara = (pos1.x < pos2.x ? pos1.x : pos2.x);
		heightPara = (pos1.y < pos2.y ? pos1.y : pos2.y);

		// Overlap holds when center distances on both axes are at most half the summed sizes, with
		// integer division. Edges that only touch count: Rect (0,0,10,10) and points (10,5),(20,5)
		// give |5-15| = 10 <= 10 and 0 <= 5, so true.
		if (Math.abs(rectA.centerX() - (x + widthPara) / 2) <= (rectA.width()
				+ x - widthPara) / 2
				&& Math.abs(rectA.centerY() - (y + heightPara) / 2) <= (rectA
						.height() + y - heightPara) / 2) {
			return true;
		}
		return false;
	}

	public static boolean hasIntersects(Rect rectA, Rect rectB) {

		// Same center-distance test between two rectangles; sharing an edge counts as
		// intersecting.
		if (Math.abs(rectA.centerX() - rectB.centerX()) <= (rectA.width() + rectB
				.width()) / 2
				&& Math.abs(rectA.centerY() - rectB.centerY()) <= (rectA
						.height() + rectB.height()) / 2) {
			return true;
		}
		return false;
	}
	
	public static long getCurrentTimeStamp() {
		return getTimeStamp(System.currentTimeMillis());
	}
	
	public static long getTimeStamp(long timeStamp) {
		// Converts milliseconds to seconds and subtracts a fixed offset in seconds; getDateString
		// adds the same offset back.
		long result = (timeStamp / 1000) - 946681200L;
		return result;
	}
	
	public static String getDateString(long timeStamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		c.set(1970, 0, 1, 0, 0, 0);
		// Counts from the GMT epoch. The cast to int bounds the seconds that can be added, and
		// toLocaleString formats in the default locale and time zone.
		c.add(Calendar.SECOND, (int) (timeStamp + 946681200L));
		return c.getTime().toLocaleString();
	}
	
	/**
	 * Returns true if the current point can be approximitized by the points around it
	 */
	public static boolean canApproximize(Point prev, Point current, Point next) {
		boolean result = false;
		if (prev != null && current != null && next != null) {
			// Compares the detour through current with the straight line from prev to next. For
			// (0,0),(5,1),(10,0) the halves are about 5.10 each, so 10.20 - 10 = 0.20 is under the
			// 3-unit tolerance and the point can be dropped. Any null gives false.
			final double fullLength = Math.sqrt(Math.pow(prev.x - next.x, 2) + Math.pow(prev.y - next.y, 2));
			final double firstHahfLength = Math.sqrt(Math.pow(prev.x - current.x, 2) + Math.pow(prev.y - current.y, 2));
			final double secondHahfLength = Math.sqrt(Math.pow(current.x - next.x, 2) + Math.pow(current.y - next.y, 2));
			if (firstHahfLength + secondHahfLength - fullLength < 3) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Clear files associated with a breadcrumb from the disk.
	 */
	public static void deleteBreadcrumbData(Breadcrumb crumb) {
		if (crumb != null && crumb.imagePath != null) {
			File aFile = new File(crumb.imagePath);
			try {
				// The boolean from delete is ignored; only a SecurityException is caught and
				// logged.
				aFile.delete();
			}
			catch (SecurityException ex) {
				Log.e("Fentarel", "Error deleting breadcrumb image:" + crumb.imagePath, ex);
			}			
		}
	}
	
	/**
	 * Clear files associated with a footprint from the disk.
	 */
	public static void deleteFootprintData(Footprint footprint) {
		ServiceLocator locator = ServiceLocator.getInstance();
		DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);		
		// Image paths come from the database rows, so files are removed before those rows are
		// deleted below; the footprint row itself is left to the caller.
		ArrayList<FootprintImage> images = dbDispatcher.getEntities(FootprintImage.class, String.format("footprintId=%s", footprint.id));
		for (FootprintImage aFootprintImage : images) {
			if (aFootprintImage != null && aFootprintImage.filePath != null) {
				File aFile = new File(aFootprintImage.filePath);
				try {
					aFile.delete();
				}
				catch (SecurityException ex) {
					Log.e("Fentarel", "Error deleting footprint image:" + aFootprintImage.filePath, ex);
				}				
			}
		}
		// Removes the image and point rows matched by the same footprintId clause used for the
		// query.
		dbDispatcher.delete(FootprintImage.class, String.format("footprintId=%s", footprint.id));
		dbDispatcher.delete(FootprintPoint.class, String.format("footprintId=%s", footprint.id));
	}
	
	public static String extractAddress(Address anAddress) {
		String address = "";
		int position = anAddress.getMaxAddressLineIndex();
		for (int i = position; i > 0; i--) {
			address += anAddress.getAddressLine(i);
			address += ", ";
		}
		if (position != -1) {
			address += anAddress.getAddressLine(0);			
		}
		return address;
	}
	public static String convertPoiSize(long sizeInBytes){
		// Prints the number unchanged with a "Maps" suffix, so 12 gives "12 Maps".
		return String.format("%1d Maps", sizeInBytes);
	}
	public static String convertMapTileSize(long sizeInBytes){
		return String.format("%1d Maps", sizeInBytes);
	}
	public static String convertFileSize(long sizeInBytes){
		// Decimal megabytes with one digit in the default locale: 1500000 gives "1.5 MB".
		return String.format("%.1f MB", (float)sizeInBytes/1000000);
	}
	public static GeoPoint getBottomRightCoordinate(Footprint item) {
		// Tracks the smallest latitude (southern edge) and the largest longitude (eastern edge).
		// An empty point list returns the untouched starting values Integer.MAX_VALUE and
		// Integer.MIN_VALUE.
		int maxLatitudeE6 = Integer.MAX_VALUE;
		int minLongtitudeE6 = Integer.MIN_VALUE;
		GeoPoint result;
		if (item != null && item.getPoints() != null ) {	
			ArrayList<FootprintPoint> anArea = item.getPoints();	
			for (FootprintPoint aFootprintPoint : anArea) {
				GeoPoint p = aFootprintPoint.getPosition();
				if (maxLatitudeE6 > p.getLatitudeE6()) {
					maxLatitudeE6 = p.getLatitudeE6();
				}
				if (minLongtitudeE6 < p.getLongitudeE6()) {
					minLongtitudeE6 = p.getLongitudeE6();
				}					
			}
			result = new GeoPoint(maxLatitudeE6, minLongtitudeE6);
		}
		else
		{
			result = new GeoPoint(0, 0);
		}
		return result;
	}
	
	public static GeoPoint getTopLeftCoordinate(Footprint item) {
		// Tracks the largest latitude (northern edge) and the smallest longitude (western edge); a
		// null footprint or point list gives (0,0).
		int minLatitudeE6 = Integer.MIN_VALUE;
		int maxLongtitudeE6 = Integer.MAX_VALUE;
		GeoPoint result;
		if (item != null && item.getPoints() != null ) {
			ArrayList<FootprintPoint> anArea = item.getPoints();
			for (FootprintPoint aFootprintPoint : anArea) {
				GeoPoint p = aFootprintPoint.getPosition();
				if (minLatitudeE6 < p.getLatitudeE6()) {
					minLatitudeE6 = p.getLatitudeE6();
				}
				if (maxLongtitudeE6 > p.getLongitudeE6()) {
					maxLongtitudeE6 = p.getLongitudeE6();
				}				
			} 
			result = new GeoPoint(minLatitudeE6, maxLongtitudeE6);
		}
		else
		{
			result = new GeoPoint(0, 0);
		}
		return result;
	}
	public static boolean isInBox(GeoPoint[] boundingBox, MapItem mapitem)
	{
		if(Config.DEBUG_MODE)
			Log.v("Fentarel", "isInBox(GeoPoint[] boundingBox, MapItem mapitem)");
		
		boolean isIn = false;
		
		// Tests the last fix held by PositionService; with no fix yet the answer is false.
		Location aLocation = PositionService._currentLocation;
		if (aLocation != null) {
			GeoPoint lastLocation = Utils.convertLocation2GeoPoint(aLocation);
			
			isIn = isInBox(lastLocation, boundingBox, mapitem);
		}
		else
		{
			isIn = false;
		}
		return isIn;
	}
	public static boolean isInBox(GeoPoint location, GeoPoint[] boundingBox)
	{
		return isInBox(location, boundingBox, null);
	}
	public static boolean isInBox(GeoPoint location, GeoPoint[] boundingBox, MapItem mapitem)
	{
		if(Config.DEBUG_MODE)
			Log.v("Fentarel", "isInBox(GeoPoint location, GeoPoint[] boundingBox, MapItem mapitem)");
		
		boolean isIn = false;
		
		// Requires both corners to be present; otherwise the result is false.
		if(boundingBox != null && location != null && boundingBox.length == 2) {			
			
			if(mapitem == null || mapitem.getClass() != Area.class)
			{
				if(Config.DEBUG_MODE)
					Log.v("Fentarel", "checking for non Area class");
				
				// Rectangle test with strict inequalities, so a point lying exactly on an edge is
				// outside; box[0] must be the south-west corner and box[1] the north-east.
				isIn = location.getLatitudeE6() > boundingBox[0].getLatitudeE6()
						&& location.getLatitudeE6() < boundingBox[1].getLatitudeE6()
						&& location.getLongitudeE6() > boundingBox[0].getLongitudeE6()
						&& location.getLongitudeE6() < boundingBox[1].getLongitudeE6();
			}
			else
			{
				if(Config.DEBUG_MODE)
					Log.i("Fentarel", " checking Area " + mapitem.name + " " + mapitem.toString());
				
				
				//using point in polygon algorithm for Area
				long xold, yold, xnew, ynew;
				long x1, y1, x2, y2;
				// Longitude serves as x and latitude as y; long arithmetic keeps the E6 products
				// below from overflowing int.
				long xt = location.getLongitudeE6(), yt = location.getLatitudeE6();
				Area a = (Area)mapitem;
				int npoints = a.points.size();
				// The loop stops before the last stored point and starts with the second-to-last
				// as the previous vertex, so the ring uses points 0..npoints-2. An area needs at
				// least two points or get throws.
				xold = a.points.get(npoints-2).getLongitudeE6();
				yold = a.points.get(npoints-2).getLatitudeE6();
				for(int i = 0; i < npoints-1; i++)
				{
					xnew = a.points.get(i).getLongitudeE6();
					ynew = a.points.get(i).getLatitudeE6();
					if(xnew > xold)
					{
						x1 = xold;
						x2 = xnew;
						y1 = yold;
						y2 = ynew;
					}
					else
					{
						x1 = xnew;
						x2 = xold;
						y1 = ynew;
						y2 = yold;
					}
					
					// Counts edges whose x range (x1, x2] holds the point and whose line passes
					// above it at xt; each crossing flips isIn, so an odd count means inside.
					if((x1 < xt) == (xt <= x2) && (yt - y1)*(x2 - x1) < (y2 - y1)*(xt - x1))
					{
						if(isIn == false)
						{
							isIn = true;
						}
						else
							isIn = false;
					}
					xold = xnew;
					yold = ynew;
				}
				
				if(Config.DEBUG_MODE)
					Log.v("Fentarel", "result of checking = " + isIn);
			}
			
		}
		else
		{
			if(Config.DEBUG_MODE)
				Log.v("Fentarel", "bounding box, length or location = null");
			
			isIn = false;
		}
		return isIn;
	}
	
	public static String convertStreamToString(InputStream is) {
		// Decodes with the platform default charset; each line gets a trailing "\n", so "\r\n"
		// endings are normalized and a final newline is always present.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			// On a read error, the text gathered so far is returned.
			Log.d("Fentarel", "Error converting stream", e);
		} finally {
			try {
				// The caller's stream is closed in every case, so it cannot be reused after this
				// call.
				is.close();
			} catch (IOException e) {
				Log.d("Fentarel", "Error closing stream", e);				
			}
		}
		return sb.toString();
	}
}
