/*
 * Advert model whose image ids are picked from its own resources by role. Its urls are resolved by
 * resource id against an advert bundle, either one passed in or the one GuidesListActivity
 * exposes. isValid compares the current time with the validFrom and validTo strings.
 */
package com.fentarel.android.model;

import com.fentarel.android.GuidesListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Advert {
	public String validFrom;
	public String validTo;
	public AdvertClient client;
	public String name;
	public int sequenceNr;
	public String url;
	public String title;
	public long id;
	public ArrayList<Resource> resources;

	public String getUrl(AdvertBundle anAdvertBundle, String id) {
		String url = null;
		// Returns the url of the first resource whose id matches ignoring case, or null when none
		// does.
		for (Resource eachResource : anAdvertBundle.resources) {
			if (eachResource.id.equalsIgnoreCase(id)) {
				url = eachResource.url;
				break;
			}
		}
		return url;
	}
	
	public String getUrl(String id) {
		String url = null;
		// A missing or empty global bundle skips the loop and yields null.
		if (GuidesListActivity.getAdvertBundle() != null && GuidesListActivity.getAdvertBundle().resources != null && !GuidesListActivity.getAdvertBundle().resources.isEmpty())
		for (Resource eachResource : GuidesListActivity.getAdvertBundle().resources) {
			if (eachResource.id.equalsIgnoreCase(id)) {
				url = eachResource.url;
				break;
			}
		}
		return url;
	}

	public String getSmallImageId() {
		String image_id = null;

		if (resources != null) {
			for (Resource eachResource : resources) {
				if (eachResource.roles.equalsIgnoreCase("smallad")) {
					image_id = eachResource.id;
					break;
				}
			}
		}

		return image_id;
	}

	public String getLargeImageId() {
		String image_id = null;
		if (resources != null) {
			for (Resource eachResource : resources) {
				if (eachResource.roles.equalsIgnoreCase("largead")) {
					image_id = eachResource.id;
					break;
				}
			}
		}
		return image_id;
	}

	/**
	 * Valid means now is strictly after validFrom and not after validTo, with both read as
	 * device-local time.
	 */
	public boolean isValid() {
		boolean valid = true;
		Date validFromDate = null;
		Date validToDate = null;
		Calendar now = null;
		Date currentDate = null;
		boolean before = false;
		boolean after = false;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// Any parse failure, including a null date string, skips the checks and leaves valid true.
		try {
			validFromDate = sdf.parse(validFrom);
			validToDate = sdf.parse(validTo);
			now = Calendar.getInstance();
			currentDate = now.getTime();
			before = false;
			after = false;
			
			if (validFromDate != null) {
				before = currentDate.after(validFromDate);
			} else {
				before = true;
			}			
			
			if (validToDate != null) {
				after = currentDate.after(validToDate);
			} else {
				after = false;
			}			
			
			if (!before || after) {
				valid = false;
			}		
		} catch (Exception ex) {
			
		}

		return valid;
	}
}
