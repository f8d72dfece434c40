/*
 * Plain holder for the name and id of an advert's client.
 */
package com.fentarel.android.model;

public class AdvertClient {
	public String name;
	public String id;
}
