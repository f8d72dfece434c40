/*
 * Holds a user profile parsed from JSON and loads its avatar into a view. Parse requires the
 * identity, counter, Css, Flags and CountryId keys, and fills location, status, image and position
 * only when they are present. The position is stored as the string produced by
 * Utils.serializeGeoPoint and rebuilt on demand through Utils.parseGeoPoint. The getter and setter
 * are the way to move between that string and a GeoPoint.
 */
package com.fentarel.android.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.Utils;
import com.fentarel.guide.tonga.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class User extends ImageHolder {

	public long userId;
	public long fBuserId;
	public String userName;
	public String firstName;
	public String lastName;
	public String fullName;
	public String status;
	public int followsCount;
	public int followersCount;
	public boolean isFacebookOnly;
	public String password;
	public boolean isFollowed;
	public boolean isFollower;
	public String css;
	public int relationType = 0; 
	public String currentCityCountry;
	public String currentLocation;
	public String currentPositionString; 
	public int countryId;
	/**
	 * Static, so one value is shared by every User instance rather than kept per profile.
	 */
	public static boolean isLocal = false;
	public String flags;
	
	/**
	 * Returns only firstName when it equals lastName ignoring case, so "Ana"/"ana" gives "Ana";
	 * otherwise returns the server's fullName. firstName must be non-null.
	 */
	public String getFullName() {
		if (this.firstName.equalsIgnoreCase(this.lastName)) {
			return this.firstName;
		} else {
			return fullName;
		}
	}
	
	public GeoPoint getCurrentPosition() {
		return Utils.parseGeoPoint(currentPositionString);
	}
	public void setCurrentPosition(GeoPoint aCurrentPosition) {
		this.currentPositionString = Utils.serializeGeoPoint(aCurrentPosition);
	}
	@Override
	public void getImageBitmap(ImageView imageView, ProgressBar progressBar, boolean  anIntroFlag) {
		
		BitmapDrawable placeHolderBitmap = (BitmapDrawable) imageView.getResources().getDrawable(R.drawable.userplaceholder);
		// Requests the 120 by 120 icon variant for imageId, with the user placeholder drawable
		// passed in for display until the image loads.
		BitmapManager.INSTANCE.loadBitmap(this.imageId, imageView, progressBar, 120, 120, "icon120x120", false, placeHolderBitmap, anIntroFlag);		
	}
	public static User parse (JSONObject json) throws JSONException {
		
		User user = new User();
        
        user.userId = json.getLong("UserId");
        user.userName = json.getString("UserName");
        
        user.firstName = json.getString("FirstName");
        user.lastName = json.getString("LastName");
        user.fullName = json.getString("FullName");
        
        user.followsCount = json.getInt("FollowsCount");
        user.followersCount = json.getInt("FollowersCount");
        user.isFacebookOnly = json.getBoolean("IsFacebookOnly");
        user.css = json.getString("Css");
        user.flags = json.getString("Flags");
        
        if (json.has("CurrentLocation")) {
        	user.currentLocation = json.getString("CurrentLocation");
        }
        if(json.has("FbUserId")){
        	user.fBuserId = json.getLong("FbUserId");
        }
        else{
        	// Set to 0 when the key is absent, which matches the field's default.
        	user.fBuserId = 0;
        }
        if (json.has("Status")) {
        	user.status = json.getString("Status");
        }
        user.countryId = json.getInt("CountryId");
        
        if (json.has("ImageId")) {
        	user.imageId = json.getLong("ImageId");
        }
        
        // The position arrives as a JSON array. It is turned into a GeoPoint and then serialized
        // into currentPositionString through the setter.
        if (json.has("CurrentPosition")){
        	JSONArray currentPositionStringJson = json.getJSONArray("CurrentPosition");
        	GeoPoint aGeoPoint=Utils.parseGeoPoint(currentPositionStringJson);
        	user.setCurrentPosition(aGeoPoint);	
        	}
               
        return user;
    }	

}
