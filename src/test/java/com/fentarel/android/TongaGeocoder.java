/*
 * A Robolectric shadow for Geocoder that answers every reverse look-up with one address in
 * Nuku'alofa and counts the calls, so tests can check how many look-ups the app made. It takes
 * effect only where a test configuration registers it.
 */
package com.fentarel.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests' Geocoder: every point is in Nuku'alofa, Tonga (Robolectric's own answers nothing) */
@Implements(Geocoder.class)
public class TongaGeocoder {
	/** The look-ups made */
	static final AtomicInteger calls = new AtomicInteger();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// The counter rises before the answer is built. The address keeps the requested
		// coordinates with a fixed locality, country and first line, and maxResults is ignored, so
		// the list holds exactly one entry.
		calls.incrementAndGet();
		Address address = new Address(Locale.UK);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setLocality("Nuku'alofa");
		address.setCountryName("Tonga");
		address.setAddressLine(0, "Nuku'alofa, Tonga");
		return Collections.singletonList(address);
	}
}
