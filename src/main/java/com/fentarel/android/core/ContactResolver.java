/*
 * Queries the e-mail data rows sorted by display name and folds them into one ContactInfo per
 * contact id, in the order each contact first appears. A missing permission or a null cursor gives
 * an empty list instead of an error.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the phone's contacts that have at least one e-mail address (needs READ_CONTACTS).
 */
public class ContactResolver {

	/**
	 * The column order matters: getContacts reads index 0 as the contact id, 1 as the name and 2
	 * as the address.
	 */
	private static final String[] PROJECTION = { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA };

	private final Context _context;

	public ContactResolver(Context context) {
		_context = context;
	}

	/**
	 * The contacts with their e-mail addresses, ordered by name; empty when there are none
	 */
	public ArrayList<ContactInfo> getContacts() {
		ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
		HashMap<Long, ContactInfo> contacts = new HashMap<Long, ContactInfo>();
		Cursor cursor;
		try {
			cursor = _context.getContentResolver().query(Email.CONTENT_URI, PROJECTION, null, null, Email.DISPLAY_NAME);
		} catch (SecurityException e) {
			Log.e("Fentarel", "Contacts can't be read", e);
			return result;
		}
		if (cursor == null)
			return result;
		try {
			while (cursor.moveToNext()) {
				String email = cursor.getString(2);
				// Rows without an address are skipped, so a contact whose addresses are all blank
				// never appears.
				if (email == null || email.length() == 0)
					continue;
				ContactInfo contact = contacts.get(cursor.getLong(0));
				if (contact == null) {
					contact = new ContactInfo();
					// A contact with no display name is listed under its first address.
					contact.name = cursor.getString(1) == null ? email : cursor.getString(1);
					contacts.put(cursor.getLong(0), contact);
					result.add(contact);
				}
				// An address that repeats for the same contact is kept once.
				if (!contact.emails.contains(email))
					contact.emails.add(email);
			}
		} finally {
			// Closed in finally, so an exception while reading still releases the cursor.
			cursor.close();
		}
		return result;
	}
}
