/*
 * Checks POI clustering by PoiGroup.groupPois, the comparator on areas of equal size, the end of a
 * LengthInputStream, and the image URL list of a POI without resources.
 */
package com.fentarel.android.trfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PoiGroupTest {

	@Test
	public void threeNearbyPoisMakeAClusterAtLowZoomOnly() {
		Guide guide = new Guide();
		Category category = new Category();
		category.categoryId = 3;
		guide.categories.add(category);
		ArrayList<MapItem> items = new ArrayList<MapItem>();
		// three POIs within 1 km, one 10 km away
		for (String position : new String[] { "-21.150,-175.250", "-21.155,-175.250", "-21.150,-175.245",
				"-21.250,-175.250" }) {
			Poi poi = new Poi();
			poi.guide = guide;
			poi.categoryId = 3;
			poi.setPositionFromString(position);
			items.add(poi);
		}

		// PoiGroup.groupSet is static and is rebuilt by each groupPois call; at zoom 11 with 2000
		// as the last argument the three close POIs form one active group and the far one a group
		// of its own that is not active.
		PoiGroup.groupPois(items, true, 11, 2000);
		assertEquals(2, PoiGroup.groupSet.size());
		assertEquals(3, ((Poi) items.get(0)).poiGroup.poiSet.size());
		assertTrue(((Poi) items.get(0)).poiGroup.isActive);
		assertFalse(((Poi) items.get(3)).poiGroup.isActive);

		PoiGroup.groupPois(items, true, 16, 2000);
		// At zoom 16 every POI gets its own group and none is active.
		assertEquals(4, PoiGroup.groupSet.size());
		assertFalse(((Poi) items.get(0)).poiGroup.isActive);

		// a switched off category leaves its POIs out of every group
		category.selected = false;
		PoiGroup.groupPois(items, true, 11, 2000);
		assertEquals(0, PoiGroup.groupSet.size());
	}

	@Test
	public void areasOfEqualSizeCompareAsEqual() {
		Area area1 = new Area();
		Area area2 = new Area();
		area1.size = area2.size = 5;
		assertEquals(0, new MapItemComparator(null).compare(area1, area2));
	}

	@Test
	public void aLengthStreamEndsWithMinusOne() throws Exception {
		// Both numbers are 1 and the source holds 7, 8, 9: the stream skips the 7, gives the 8,
		// and then reports its end even though the 9 remains.
		LengthInputStream in = new LengthInputStream(new ByteArrayInputStream(new byte[] { 7, 8, 9 }), 1, 1);
		assertEquals(8, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void anItemWithoutResourcesHasNoImageUrls() {
		assertTrue(new Poi().getImageUrls().isEmpty());
	}
}
