/*
 * Groups adverts with the shared resource list that Advert.getUrl searches by id.
 */
package com.fentarel.android.model;

import java.util.ArrayList;

public class AdvertBundle {
	public int currentAdvertNr = -1;
	public ArrayList<Advert> adverts;
	public ArrayList<Resource> resources;
}
