/*
 * Base record for a guide's map items: name, position, bounding box, category and attached
 * resources, plus the playback state used while its audio clips run. Clip and image lookups scan
 * resources by role each time they are called. Playback moves through the clips via update() until
 * all have played, which sets hasPlayedInSession until reset(). Subclasses override boxContains,
 * isArea and interruptibleBy to change hit-testing and playback priority.
 */
package com.fentarel.android.trfs;

import android.media.MediaPlayer;

import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

public class MapItem implements Comparable<MapItem> {
	public String name;
	public String description;
	private Category category1;
	public String copyright;
	public int size;
	public GeoPoint position;
	public long mapItemId;
	public Category category;
	private boolean attributesSet = false;
	public String infoText;
	public int imageId;
	public GeoPoint[] boundingBox;
	private HashMap<Integer, String> clipIds = new HashMap<Integer, String>();
	public ArrayList<Integer> imageIds = new ArrayList<Integer>();
	public boolean hasPlayedInSession = false;
	public boolean locationDepending = false;
	public int manifestId;
	private MediaPlayer mediaPlayer;
	private boolean isPlaying = false;
	private int currentClipId = 0;
	public int extraImagesCount;
	public Guide guide;
	public int clipCount;
	// get external resources
	public ArrayList<Resource> resources;
	public String url;
	public String link;
	public int categoryId;
	public String validFrom;
	public String validTo;
	public boolean isAdvertisment;

	public MapItem() {
	}

	/**
	 * Returns the id of the first resource whose role is "item", ignoring case, or null when there
	 * is none or resources is null.
	 */
	public String getImageId() {
		String i = null;
		if (resources != null) {
			for (Resource r : resources) {
				if (r.roles.equalsIgnoreCase("item")) {
					i = r.id;
					break;
				}
			}
		}
		return i;

	}

	public ArrayList<String> getImageUrls() {
		ArrayList<String> ids = new ArrayList<String>();
		if (resources == null)
			return ids;
		for (Resource r : resources) {
			if (r.roles.equalsIgnoreCase("item")) {
				// guide must be set whenever an item resource exists.
				ids.add(guide.getUrl(r.id));
			}
		}
		return ids;
	}


	/**
	 * Rebuilds the map on every call, keyed 0, 1, 2 and so on in resource order. clipCount is
	 * updated only when resources is non-null.
	 */
	public HashMap<Integer, String> getClipIds() {
		int count = 0;
		clipIds = new HashMap<Integer, String>();
		if (resources != null) {
			for (Resource r : resources) {
				if (r.roles.equalsIgnoreCase("clip")) {
					clipIds.put(count, r.id);
					count++;
				}
			}
			clipCount = count;

		}
		return clipIds;
	}

	public Boolean contains(String aString) {
		// Case-insensitive match on name or description; if either is null this throws
		// NullPointerException.
		return name.toUpperCase().contains(aString.toUpperCase()) || description.toUpperCase().contains(aString.toUpperCase());
	}

	public Category getCategory() {
		// category 100 is treated as category 15
		if (categoryId == 100){
			categoryId = 15;
		}
		// The result is cached after the first match. The loop has no break, so if several
		// categories share the id the last one wins. With no match, the search runs again on the
		// next call.
		if (category == null) {
			ArrayList<Category> aCategoryArrayList = guide.categories;
			for (Category aCategory : aCategoryArrayList) {
				if (categoryId == aCategory.categoryId) {
					category = aCategory;
				}
			}
		}
		return category;
	}



	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	public int getCurrentClipId() {
		return currentClipId;
	}

	public String getCurrentClipIdString() {
		HashMap<Integer, String> clips = getClipIds();
		// Null when currentClipId is past the last clip.
		return clips.get(currentClipId);
	}

	public Boolean isAudio() {
		// Called for its side effect of refreshing clipIds and clipCount.
		getClipIds();
		return !this.clipIds.isEmpty();
	}

	public String getUrl(String id) {
		String url = null;
		for (Resource r : guide.allResources) {
			if (r.id.equalsIgnoreCase(id)) {
				url = r.url;
				break;
			}
		}
		return url;
	}

	public void setCurrentClipId(int currentClipId) {
		this.currentClipId = currentClipId;
	}

	public synchronized void update() {
		// Advances to the next clip. With clipCount 3 the id goes 0, 1, 2, then wraps to 0 and
		// marks the item played. If clipCount is 0, the first call already marks it played.
		++currentClipId;

		if (currentClipId >= clipCount) {
			hasPlayedInSession = true;
			currentClipId = 0;
		}

	}


	public void reset() {
		hasPlayedInSession = false;
		currentClipId = 0;
	}

	public void setPositionFromString(String aString) {
		position = Utils.parseGeoPointFromDecimal(aString);
	}

	public void setBoundingBoxFromString(String aString) {
		boundingBox = Utils.parseBoundingBoxFromDecimal(aString);
	}

	public void setStaticAttributes(TRArchive anArchive) {
		// If getNode returns null for manifestId, this throws NullPointerException.
		setBoundingBox(anArchive.getNode(manifestId).boundinBox);
	}

	@Override
	public int compareTo(MapItem aMapItem) {

		int result = 0;

		// Sorts items by size, smallest first.
		result = size - aMapItem.size;

		return result;
	}



	public Boolean boxContains(GeoPoint aGeoPoint) {
		// Strict test with boundingBox[0] as the lower corner and boundingBox[1] as the upper, so
		// points on an edge count as outside. boundingBox must be set.
		return aGeoPoint.getLatitudeE6() > boundingBox[0].getLatitudeE6() && aGeoPoint.getLatitudeE6() < boundingBox[1].getLatitudeE6() && aGeoPoint.getLongitudeE6() > boundingBox[0].getLongitudeE6() && aGeoPoint.getLongitudeE6() < boundingBox[1].getLongitudeE6();
	}



	public synchronized boolean isClipPlaying() {
		return isPlaying;
	}


	public synchronized void setHasPlayedInSession() {
		this.hasPlayedInSession = true;
	}


	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public Boolean interruptibleBy(MapItem aMapItem) {
		return false;
	}

	public boolean isArea() {
		return false;
	}

	public boolean isAttributesSet() {
		return attributesSet;
	}

	public void setAttributesSet(boolean isAttributesSet) {
		this.attributesSet = isAttributesSet;
	}

	public GeoPoint[] getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(GeoPoint[] boundingBox) {
		this.boundingBox = boundingBox;
	}

	public boolean isValid() {
		boolean result = false;
		boolean isStarted = true;
		boolean isEnded = false;
		// Dates are expected in the form yyyy-MM-dd'T'HH:mm:ss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			Date fromDate = sdf.parse(validFrom);
			Date toDate = sdf.parse(validTo);
			Calendar cal = Calendar.getInstance();
			Date currentDate = cal.getTime();
			if (fromDate != null) {
				isStarted = currentDate.after(fromDate);
			}
			if (toDate != null) {
				isEnded = currentDate.after(toDate);
			}
		} catch (Exception e) {

		}
		// Any parse failure, including a null validFrom or validTo, is swallowed before either
		// flag changes, so the item counts as valid. Otherwise it is valid only while now is after
		// validFrom and not after validTo.
		result = isStarted && !isEnded;
		return result;
	}
}
