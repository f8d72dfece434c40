/*
 * Builds a guide on the fixture server with a category, a POI, an area and a file, downloads its
 * XML through GuideXmlParser.INSTANCE, and checks the Guide that getGuide then returns for the
 * trip id: names, E6 coordinates, resources with their roles, sizes and server URLs, and links
 * from each map item back to its guide and category. A second test checks that a guide without
 * categories takes them from its map items.
 */
package com.fentarel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fentarel.android.AppFixture;
import com.fentarel.android.Config;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;
import com.fentarel.server.FentarelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideXmlParserTest {

	@Test
	public void aPoiAndAnAreaComeWithTheirResourcesAndCategory() throws Exception {
		FentarelServer server = AppFixture.start();
		server.guides.addCategory(3, "Beaches", null);
		long tripId = server.guides.addGuide("Tongatapu", 1, -21.2, -175.3, -21.1, -175.1, "<p>Island</p>", null);
		long poiId = server.guides.addPoi(tripId, 3, "Ha'atafu", "A <b>beach</b>", "<p>Open</p>", -21.15, -175.25,
				new byte[10], new byte[20]);
		long areaId = server.guides.addArea(tripId, 3, "Lagoon", "The lagoon", null,
				new double[] { -21.14, -175.2, -21.14, -175.15, -21.12, -175.15 }, null, new byte[30]);
		server.guides.addFile(tripId, "style.css", "body {}".getBytes());
		Guide stored = new Guide();
		stored.serverTripId = tripId;
		// getGuide returns null for a trip not downloaded yet.
		assertNull(GuideXmlParser.getGuide(String.valueOf(tripId)));
		GuideXmlParser.INSTANCE.downloadGuideXml(stored, false);

		Guide guide = GuideXmlParser.getGuide(String.valueOf(tripId));
		assertEquals("Tongatapu", guide.name);
		// Coordinates are kept as E6 integers: -21.2 becomes -21200000 and -175.1 becomes
		// -175100000.
		assertEquals(-21200000, guide.getBoundingBox()[0].getLatitudeE6());
		assertEquals(-175100000, guide.getBoundingBox()[1].getLongitudeE6());
		assertEquals("cover.png", guide.getImageId());
		assertEquals(6, guide.allResources.size());
		for (Resource resource : guide.allResources)
			assertTrue(resource.url, resource.url.startsWith(Config.SERVER_URL));
		assertTrue(guide.getUrlFromName("style.css").endsWith("/files/" + tripId + "/style.css"));
		assertEquals(1, guide.categories.size());
		assertEquals("Beaches", guide.categories.get(0).name);
		assertEquals("category", guide.categories.get(0).resources.get(0).roles);
		assertEquals(2, guide.mapItems.size());

		Poi poi = (Poi) guide.mapItems.get(0);
		assertEquals(poiId, poi.mapItemId);
		assertSame(guide, poi.guide);
		assertSame(guide.categories.get(0), poi.getCategory());
		assertEquals("A <b>beach</b>", poi.description);
		assertEquals("<p>Open</p>", poi.infoText);
		assertEquals(new GeoPoint(-21.15, -175.25), poi.position);
		// The POI's box contains a point 0.0005 degrees off its position but not one 0.01 degrees
		// off.
		assertTrue(poi.boxContains(new GeoPoint(-21.1505, -175.2495)));
		assertFalse(poi.boxContains(new GeoPoint(-21.16, -175.25)));
		// The image and clip ids are the map item id with .png and .mp3 appended, and the clip's
		// size is the text 20, the length of the second byte array given to addPoi.
		assertEquals(poiId + ".png", poi.getImageId());
		assertEquals(poiId + ".mp3", poi.getClipIds().get(0));
		assertEquals("clip", poi.resources.get(1).roles);
		assertEquals("20", poi.resources.get(1).size);

		MapItem area = guide.mapItems.get(1);
		assertTrue(area instanceof Area);
		assertEquals(areaId, area.mapItemId);
		assertSame(guide.categories.get(0), area.getCategory());
		// The six numbers give three corners; the parsed outline has four points because the first
		// is repeated at the end to close it.
		assertEquals(4, ((Area) area).points.size());
		assertEquals(((Area) area).points.get(0), ((Area) area).points.get(3));
		assertTrue(area.size > 0);
		assertTrue(area.boxContains(new GeoPoint(-21.135, -175.16)));
		assertEquals(areaId + ".mp3", area.getClipIds().get(0));
		// The area was given only the 30-byte array in the clip position, so it has a clip id but
		// no image id.
		assertNull(area.getImageId());
	}

	@Test
	public void aGuideWithoutCategoriesTakesThoseOfItsMapItems() throws Exception {
		AppFixture.start();
		Category beaches = new Category();
		beaches.categoryId = 3;
		ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(beaches);
		// Guide.allCategories is static, so it is cleared before the lookup and no list from an
		// earlier test is used; the category found has the POI's categoryId 3.
		Guide.allCategories = null;
		Guide guide = new Guide();
		Poi poi = new Poi();
		poi.categoryId = 3;
		guide.mapItems.add(poi);
		assertEquals(3, guide.getCategories().get(0).categoryId);
	}
}
