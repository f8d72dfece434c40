package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void storedPositionReadsBackAsWritten() {
		// the second is written as 58.3005,-134.216763, read back as -134216762.99999999 before rounding
		for (GeoPoint point : new GeoPoint[] { new GeoPoint(-21139300, -175204900), new GeoPoint(58300500, -134216763) }) {
			GeoPoint read = Utils.parseGeoPoint(Utils.serializeGeoPoint(point));
			// The E6 values are compared exactly. Truncating instead of rounding would turn the
			// second longitude into -134216762.
			assertEquals(point.getLatitudeE6(), read.getLatitudeE6());
			assertEquals(point.getLongitudeE6(), read.getLongitudeE6());
		}
	}

	@Test
	public void htmlStripKeepsABareAmpersandAndDecodesEveryNumericReference() {
		// An ampersand followed by a space starts no reference, so it is kept as it is.
		assertEquals("Fish & chips; tea", HtmlTextUtils.htmlStrip("Fish & chips; tea"));
		// decimal, hexadecimal, and beyond the basic plane (a tropical fish)
		assertEquals("\u00e9 \u00e9 \ud83d\udc20", HtmlTextUtils.htmlStrip("&#233; &#xE9; &#128032;"));
	}
}
