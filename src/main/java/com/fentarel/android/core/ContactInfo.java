package com.fentarel.android.core;

import java.util.ArrayList;

/**
 * A contact of the phone: its name and its e-mail addresses.
 */
public class ContactInfo {

	public String name;
	public ArrayList<String> emails = new ArrayList<String>();
}
