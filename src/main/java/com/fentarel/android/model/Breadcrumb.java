/*
 * Model of a geotagged photo or video post with counters, privacy and upload state, built from
 * server JSON by parse. It keeps the position as a serialized string and turns it into a GeoPoint
 * lazily on the first getPosition call. The image helpers pick a placeholder and a target height
 * from the stored width and height and hand both to BitmapManager, for the photo and for its
 * author.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class Breadcrumb extends ImageHolder implements Comparable<Breadcrumb> {
	/**
	 * Upload states stored in serverState; parse marks every record it builds as uploaded.
	 */
	public static final int SERVER_STATE_NONE = 0;
	public static final int SERVER_STATE_UPLOAD_IN_PROGRESS = 1;
	public static final int SERVER_STATE_UPLOADED = 2;
	
	public static final int PRIVACY_FRIENDS_ONLY = 0;
	public static final int PRIVACY_PUBLIC = 1;
	
	/**
	 * Filled from position on the first getPosition call and reused afterwards.
	 */
	private GeoPoint _point = null;

	public String name;
	public String tags;
	public String description;
	public String location;

	public String cityCountry = "";

	public String position;

	public String imagePath;
	public String videoPath;

	public int ratingCount;
	public int commentCount;

	public long userId;

	public long videoId;

	public long timestamp;

	public long breadcrumbId;

	public int privacy;

	public int serverState;

	public int width;

	public int height;

	private User user;

	/**
	 * Looked up from the service locator each time a Breadcrumb is constructed, including in every
	 * parse call.
	 */
	FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
	ServiceLocator locator = ServiceLocator.getInstance();
	FileManager fileManager = locator.getService(FileManager.class);

	public void setUser(User aUser) {
		this.user = aUser;
	}

	public User getUser() {
		return this.user;
	}

	public GeoPoint getPosition() {
		if (this._point == null) {
			this._point = Utils.parseGeoPoint(this.position);
		}

		return this._point;
	}

	public void setPosition(GeoPoint aPoint) {
		this.position = Utils.serializeGeoPoint(aPoint);
	}

	public int compareTo(Breadcrumb aBreadcrumb) {
		// The arguments are swapped so sorting puts newer timestamps first: this at 200 against
		// one at 100 gives -1.
		return Long.valueOf(aBreadcrumb.timestamp).compareTo(this.timestamp);
	}

	/**
	 * Name, UserId, RatingCount, CommentCount, Location, CreatedOn, BreadcrumbId and Position are
	 * required and throw JSONException when absent; Description, Tags and Image are optional.
	 */
	public static Breadcrumb parse(JSONObject jsonObject) throws JSONException {
		Breadcrumb result = new Breadcrumb();
		result.serverState = Breadcrumb.SERVER_STATE_UPLOADED;
		result.name = jsonObject.getString("Name");
		result.userId = jsonObject.getLong("UserId");
		result.ratingCount = jsonObject.getInt("RatingCount");
		result.commentCount = jsonObject.getInt("CommentCount");
		result.location = jsonObject.getString("Location");

		if (jsonObject.has("Description")) {
			result.description = jsonObject.getString("Description");
		}

		if (jsonObject.has("Tags")) {
			result.tags = jsonObject.getString("Tags");
		}

		result.serverState = Breadcrumb.SERVER_STATE_UPLOADED;

		// get image width and height
		if (jsonObject.has("Image")) {
			result.width = jsonObject.getJSONObject("Image").getInt("Width");
			result.height = jsonObject.getJSONObject("Image").getInt("Height");
		}

		if (jsonObject.has("Image")) {
			// A Video type stores ImageId as videoId and any other type as imageId; without an
			// Image object neither id is set here.
			if (jsonObject.getJSONObject("Image").getString("Type").equalsIgnoreCase("Video")) {
				result.videoId = jsonObject.getInt("ImageId");
			} else {
				result.imageId = jsonObject.getInt("ImageId");
			}
		}

		try {
			// SimpleDateFormat is not thread-safe, so parsing holds the shared format's monitor; a
			// bad date is logged and timestamp stays 0.
			synchronized (Utils.JSON_DATE_FORMAT) {
				result.timestamp = Utils.getTimeStamp(Utils.JSON_DATE_FORMAT.parse(jsonObject.getString("CreatedOn")).getTime());
			}
		} catch (ParseException e) {
			Log.e("Fentarel", "Can't parse date", e);
		}

		result.breadcrumbId = jsonObject.getLong("BreadcrumbId");

		double latitude = jsonObject.getJSONArray("Position").getDouble(0);
		double longtitude = jsonObject.getJSONArray("Position").getDouble(1);
		// Degrees are scaled to integer microdegrees, truncating toward zero: latitude 48.8566
		// becomes 48856600.
		result.setPosition(new GeoPoint((int) (latitude * 1E6), (int) (longtitude * 1E6)));

		return result;
	}
	
	public void getLargeImageBitmap(ImageView anImageView, ProgressBar aProgressBar) {		
		int prop = 0;
		float fheight = height;
		float fwidth = width;
		
		// This is the height for a 350-pixel-wide image that keeps the aspect ratio: 700x525 gives
		// round(262.5) = 263. A zero width with a nonzero height makes the division infinite,
		// which rounds to Integer.MAX_VALUE; 0x0 gives NaN, which rounds to 0.
		prop = Math.round(350 * fheight / fwidth);					

		BitmapDrawable aBitmapDrawableLand = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.photobg);
		BitmapDrawable aBitmapDrawablePortrait = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.photoportraitbg);
		
		BitmapDrawable aBitmapDrawable;
		// Square images count as portrait.
		if (width > height)	{
			aBitmapDrawable = aBitmapDrawableLand;
		} else  {
			aBitmapDrawable = aBitmapDrawablePortrait;
		}
		
		BitmapManager.INSTANCE.loadBitmap(imageId, anImageView, aProgressBar, 350, prop, "icon350xAspect", true, aBitmapDrawable, false);
	}

	@Override
	public void getImageBitmap(ImageView anImageView, ProgressBar aProgressBar, boolean isIntroPlaceholder) {		
		int prop = 0;
		float fheight = height;
		float fwidth = width;
		
		// The same aspect calculation at a 100-pixel width, so 400x300 gives 75.
		prop = Math.round(100 * fheight / fwidth);			

		BitmapDrawable aBitmapDrawableLand = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.placeholderland);
		BitmapDrawable aBitmapDrawablePortrait = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.placeholderportrait);
		
		BitmapDrawable aBitmapDrawable;
		
		// These three fixed ids select dedicated placeholder drawables ahead of the orientation
		// check.
		if (imageId == 888) {
			aBitmapDrawable = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.networkplaceholder1);			
		} else if (imageId == 999) {
			aBitmapDrawable = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.networkplaceholder2);
		} else if (imageId == 777) {
			aBitmapDrawable = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.meplaceholder);
		} else if (width > height)	{
			aBitmapDrawable = aBitmapDrawableLand;
		} else  {
			aBitmapDrawable = aBitmapDrawablePortrait;
		}
		
		// Uses the same icon350xAspect key as the large image but asks for width 100, the computed
		// height and the caller's isIntroPlaceholder flag.
		BitmapManager.INSTANCE.loadBitmap(imageId, anImageView, aProgressBar, 100, prop, "icon350xAspect", false, aBitmapDrawable, isIntroPlaceholder);
	}	
	
	/**
	 * Loads the author's image at 120x120 over the user placeholder; with no user set nothing is
	 * loaded. The method is synchronized on this Breadcrumb, so calls on the same object run one
	 * at a time.
	 */
	synchronized public void getUserBitmap(ImageView anImageView, ProgressBar aProgressBar) {
		BitmapDrawable aBitmapDrawable = (BitmapDrawable) anImageView.getResources().getDrawable(R.drawable.userplaceholder);
		
		if (user != null) {
			BitmapManager.INSTANCE.loadBitmap(user.imageId, anImageView, aProgressBar, 120, 120, "icon120x120", false, aBitmapDrawable, false);
		}
	}
}
