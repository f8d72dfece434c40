/*
 * Guide entity: metadata parsed from server JSON, resource lookups by id or name, a cover bitmap
 * loaded from the file cache or fetched in the background, categories derived from map items, and
 * bounding-box checks. Download counters use methods synchronized on the guide instance. Center
 * point, bounding box and both paths are computed on the first getter call and cached, so later
 * changes to their source fields are not reflected.
 */
package com.fentarel.android.model;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.fentarel.android.adapters.GuidesAdapter;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.orm.EntityBase;
import com.fentarel.android.trfs.MapItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * This class describes a single complete Guide
 * 
 */
public class Guide extends EntityBase implements Comparable<Guide> {
	public static final int STATE_NONE = 0;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_DOWNLOADED = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_DECRYPTING = 5;
	public static final int STATE_DETAIL = 6;
	public static final int STATE_PURCHASED =7; 
	public static final int STATE_UPDATED =8; 
	
	public String name;
	public String androidMarketId;
	public String description;
	public String boundingBox;
	public String centerCoordinates;
	public String tagName;
	public ArrayList<Resource> resources;
	public ArrayList<Resource> allResources;
	public int size;
	public int noOfClips;
	public long imageId;
	public long serverTripId;
	public double price;
	public int mapItemsCount;
	public boolean isHeader;
	public boolean ispurchased;
	public boolean iswithmaps;
	public int userId;
	public int mapsdownloaded;
	public long timestampnew;
	public int state;
	public long timestamp;
	/**
	 * Static and shared by all guides; getCategories loads it once from the database.
	 */
	public static ArrayList<Category> allCategories;
	private GeoPoint[] _points;
	private String _guidePath;
	private String _filePath;
	public int applicationId = 13;
	public boolean isfavourite;

	private int totalFileCount = 0;
	private int downloadSize = 0 ;
	private int downloadCounter = 0;
	public ArrayList<String> descriptions = new ArrayList<String>();
	public ArrayList<MapItem> mapItems = new ArrayList<MapItem>();
	public ArrayList<Category> categories = new ArrayList<Category>();
	private GeoPoint _point = null;
	public int mapSizeEstimate;
	public  boolean loactionDepending;

	public Guide() {

	}

	/**
	 * Adds count, which may be negative, to the running total and returns the new total; a total
	 * of 10 adjusted by -1 returns 9.
	 */
	public synchronized int adjustFileCount(int count) {
		totalFileCount += count;
		return totalFileCount;
	}

	public synchronized void setTotalFileCount(int count) {
		totalFileCount = count;
	}

	public boolean isAudio() {
		return noOfClips > 0;
	}

	public synchronized int getDownloadSize() {
		return downloadSize ;
	}
	public synchronized void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
	
	public synchronized int getDownloadCounter() {
		return downloadCounter;
	}

	public synchronized long getServerTripId() {
		return this.serverTripId;
	}

	public synchronized void setServerTripId(long serverTripId) {
		this.serverTripId = serverTripId;
	}

	public synchronized boolean iswithmaps() {
		return iswithmaps;
	}
	
	public synchronized void setIswithmaps(boolean iswithmaps) {
		this.iswithmaps = iswithmaps;
	}


	public synchronized void setDownloadCounter(int count) {
		downloadCounter = count;
	}
	/**
	 * Returns the id of the first resource whose roles equals "cover" ignoring case, or null if
	 * resources is null or none match.
	 */
	public String getImageId() {
		String imageId = null;
		if (resources != null) {
			for (Resource eachResource : resources) {
				if (eachResource.roles.equalsIgnoreCase("cover")) {
					imageId = eachResource.id;
					break;
				}
			}
		}
		return imageId;
	}

	public void addDescription(String newDescription) {
		descriptions.add(newDescription);
	}

	/*
	 * Look up url for id
	 */
	public String getUrl(String id){
		String aUrl = null;
		for (Resource eachResource : allResources) {
			if(eachResource.id.equalsIgnoreCase(id)){
				aUrl = eachResource.url;
				break;
			}
		}
		return aUrl;
	}
	/*
	 * Look up url for Name
	 */
	public String getUrlFromName(String aName){
		String aUrl = null;
		for (Resource aResource : allResources) {
			if(aResource.name != null && aResource.name.equalsIgnoreCase(aName)){
				aUrl = aResource.url;
				break;
			}
		}
		return aUrl;
	}
	/**
	 * Case-insensitive substring match on name, and on description when present; name must be
	 * non-null.
	 */
	public Boolean contains(String aString) {
		return name.toUpperCase().contains(aString.toUpperCase())
				|| (description != null && description.toUpperCase().contains(aString.toUpperCase()));
	}

	private Bitmap image; // Bitmap Image

	/**
	 * Returns the bitmap field if set. Otherwise it loads the bitmap from the file cache by
	 * imageId. If it is not cached, it asks FentarelClient to fetch it on a thread, passing the
	 * adapter and this guide. That branch assigns nothing here, so the field's current value is
	 * returned.
	 */
	public Bitmap getImageBitmap(GuidesAdapter adapter) {

		// Get the data service.
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		FentarelClient serviceDispatcher = serviceLocator
				.getService(FentarelClient.class);
		ServiceLocator sl = ServiceLocator.getInstance();
		FileManager fm = sl.getService(FileManager.class);
		
		if (image == null) {
			if (fm.isBitmapCached(imageId)) { // Read from cache
				image = fm.restoreFromCache(imageId);
			} else { // Fetch in the background
				serviceDispatcher.fetchDrawableOnThread(imageId, adapter, this);
			}
		}
		return image;
	}

	/**
	 * Keeps the bitmap and also writes it to the file cache under imageId.
	 */
	public void setImageBitmap(Bitmap imageBitmap) {
		this.image = imageBitmap;
		cacheImage();
	}

	/**
	 * Stores the current image to the cache, if one is set.
	 */
	private void cacheImage() {
		ServiceLocator sl = ServiceLocator.getInstance();
		FileManager fileManager = sl.getService(FileManager.class);
		// Nothing is cached while no bitmap is set.
		if (image == null || image == null) // Check to see we have an image
		{
			return;
		}

		fileManager.storeToCache(image, imageId);
	}

	public GeoPoint getCenterCoordinates() {
		if (_point == null) {
			_point = Utils.parseGeoPoint(centerCoordinates);
		}

		return _point;
	}

	@Override
	public int compareTo(Guide otherGuide) {
		return this.name.compareTo(otherGuide.name);
	}

	/**
	 * Reads the static last location from PositionService; with no location yet the result is
	 * false.
	 */
	public Boolean isNear() {
		Location currentLocation = PositionService._currentLocation;
		GeoPoint currentGeoPoint;
		Boolean isInBox = false;
		if(currentLocation != null){
			currentGeoPoint = Utils.convertLocation2GeoPoint(currentLocation);
			isInBox = Utils.isInBox(currentGeoPoint, this.getBoundingBox());
		}
		return isInBox;
	}

	/**
	 * Loads all categories once into the static list, then, while this guide's list is empty,
	 * keeps those whose ids occur among the map items, in allCategories order. Map items with
	 * categories 3, 3 and 7 yield categories 3 and 7 once each. If nothing matches, the list stays
	 * empty and is rebuilt on the next call.
	 */
	public ArrayList<Category> getCategories() {
		if (allCategories == null) {
			// Get the data service.
			ServiceLocator serviceLocator = ServiceLocator.getInstance();
			DatabaseDispatcher dbDispatcher = serviceLocator
					.getService(DatabaseDispatcher.class);
			allCategories = dbDispatcher.getEntities(Category.class);
		}
		if (categories.isEmpty()) {
			categories = new ArrayList<Category>();
			Set<Integer> catIds = new HashSet<Integer>();
			for (MapItem aMapItem : mapItems) {
				catIds.add(aMapItem.categoryId);
			}
			for (Category aCat : allCategories) {
				if (catIds.contains(aCat.categoryId)) {
					categories.add(aCat);
				}
			}
		}
		return categories;
	}

	public Boolean boxContains(GeoPoint aPoint) {
		Boolean isInBox;
		GeoPoint[] bb = getBoundingBox();
		// Treats bb[0] as the minimum corner and bb[1] as the maximum, comparing integer
		// microdegrees strictly, so a point exactly on an edge counts as outside; with latitudes
		// 10000000 to 20000000, latitude 10000000 gives false.
		isInBox = (aPoint.getLatitudeE6() > bb[0].getLatitudeE6())
				&& (aPoint.getLatitudeE6() < bb[1].getLatitudeE6())
				&& (aPoint.getLongitudeE6() > bb[0].getLongitudeE6())
				&& (aPoint.getLongitudeE6() < bb[1].getLongitudeE6());
		return isInBox;
	}

	public void setBoundingBox(GeoPoint p[]) {
		boundingBox = Utils.serializeBoundingBox(p);
	}

	/**
	 * Parsed with parseBoundingBoxFromDecimal while setBoundingBox writes with
	 * serializeBoundingBox; the result is cached after the first call.
	 */
	public GeoPoint[] getBoundingBox() {
		if (_points == null) {
			_points = Utils.parseBoundingBoxFromDecimal(boundingBox);
		}

		return _points;
	}

	public void setCenterCoordinates(GeoPoint p) {
		centerCoordinates = Utils.serializeGeoPoint(p);
	}

	public String toString() {
		return name;
	}

	/**
	 * Resets every map item so the guide can be played again from its initial state.
	 */
	public void resetGuideForPlay()
	{
		for (MapItem aMapItem : mapItems) {
			aMapItem.reset();;
		}
	}
	/**
	 * Derived once from serverTripId; changing serverTripId afterwards does not change the cached
	 * path.
	 */
	public String getGuidePath() {
		if (_guidePath == null) {
			ServiceLocator sl = ServiceLocator.getInstance();
			FileManager fm = sl.getService(FileManager.class);
			_guidePath = fm.generateGuidePath(this.serverTripId);
		}
		return _guidePath;
	}

	public String getFilePath() {
		if (_filePath == null) {
			ServiceLocator sl = ServiceLocator.getInstance();
			FileManager fm = sl.getService(FileManager.class);
			_filePath = fm.generateFilePath(this.serverTripId);
		}
		return _filePath;

	}
	
	
	/**
	 * Parses Guide from json obj
	 * 
	 * @param json
	 *            Json object to be parsed
	 * @throws JSONException
	 */
	public static Guide parse(JSONObject json) throws JSONException {
		Guide aGuide = null;

		// A null object yields null instead of an exception.
		if (json == null)
			return null;

		aGuide = new Guide();

		aGuide.name = json.getString("Name");

		// AndroidMarketId and HtmlDescription are optional; every other key read here is required
		// and throws JSONException if missing.
		if (json.has("AndroidMarketId")) {
			aGuide.androidMarketId = json.getString("AndroidMarketId");
		}
		aGuide.serverTripId = json.getInt("TripId");
		aGuide.mapItemsCount = json.getInt("NumberOfMapItems");
		aGuide.price = json.getDouble("PriceUSD");

		aGuide.tagName = json.getString("SystemTag");

		aGuide.noOfClips = json.getInt("NumberOfClips");

		JSONObject size = json.getJSONObject("Sizes");

		// Only the android_small entry of Sizes is stored as the guide size.
		aGuide.size = size.getInt("android_small");

		aGuide.imageId = json.getLong("ImageId");

		if (json.has("HtmlDescription")) {
			aGuide.description = json.getString("HtmlDescription");
		}
		try {
			// The shared date format is locked while parsing so concurrent parses cannot
			// interleave; on ParseException the error is logged, timestamp stays 0 and parsing
			// continues.
			synchronized (Utils.JSON_DATE_FORMAT) {
				Date parse = Utils.JSON_DATE_FORMAT.parse(json.getString("LastModifiedOn"));
				aGuide.timestamp = Utils.getTimeStamp(parse.getTime());
			}
		} catch (ParseException e) {
			Log.e("Fentarel", "Can't parse date", e);
		}

		JSONObject bb = json.getJSONObject("BoundingBox");
		// The center is read from the Center array nested inside BoundingBox, not from the top
		// level.
		aGuide.setBoundingBox(Utils.parseBoundingBox(bb));

		// centre
		aGuide.setCenterCoordinates(Utils.parseGeoPoint(bb
				.getJSONArray("Center")));
		return aGuide;

	}

}
