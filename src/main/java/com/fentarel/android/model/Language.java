/*
 * Guide language entity with id, display name and ISO 639 code, built from JSON by parse; toString
 * returns the name.
 */
package com.fentarel.android.model;

import com.fentarel.android.orm.EntityBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes a guide language.
 * 
 */
public final class Language extends EntityBase {
	public int languageId;
	public String name;
	public String isoName;

	public Language() {

	}

	public Language(int id, String aName) {
		languageId = id;
		name = aName;
	}

	public static Language parse(JSONObject json) throws JSONException {

		Language aLanguage = new Language();

		// All three keys are required; a missing one throws JSONException.
		aLanguage.languageId = json.getInt("LanguageId");
		aLanguage.name = json.getString("Name");
		aLanguage.isoName = json.getString("Iso639");

		return aLanguage;
	}

	public String toString() {
		return name;
	}

}
