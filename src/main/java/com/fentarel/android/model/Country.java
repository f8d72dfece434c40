/*
 * Country entity parsed from JSON and ordered by name. Its position is held only as a string
 * serialized by Utils, and getPosition parses that string again on every call.
 */
package com.fentarel.android.model;

import com.fentarel.android.core.Utils;
import com.fentarel.android.orm.EntityBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * This class describes a country.
 * 
 */
public final class Country extends EntityBase implements Comparable<Country> {
	public int countryId;
	public String name;
	public String isoName;
	public String positionString;

	public Country() {

	}

	public Country(int id, String aName) {
		countryId = id;
		name = aName;
	}

	public int compareTo(Country aCountry) {

		// Uses case-sensitive String ordering; a null name on either side throws
		// NullPointerException.
		return name.compareTo(aCountry.name);
	}

	public GeoPoint getPosition() {
		return Utils.parseGeoPoint(positionString);
	}

	public void setPosition(GeoPoint p) {
		positionString = Utils.serializeGeoPoint(p);
	}

	public static Country parse(JSONObject json) throws JSONException {

		Country aCountry = new Country();

		aCountry.countryId = json.getInt("CountryId");
		aCountry.name = json.getString("Name");
		aCountry.isoName = json.getString("Iso3166");

		// Position
		JSONArray gp = json.getJSONArray("Position");
		// The JSON array becomes a GeoPoint and is then serialized into positionString, so only
		// the string form is stored.
		aCountry.setPosition(Utils.parseGeoPoint(gp));

		return aCountry;
	}

	public String toString() {
		return name;
	}

}
