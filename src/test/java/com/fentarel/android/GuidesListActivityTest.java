/*
 * Tests the rows of the guides list for one guide fetched from the server replacement and assigned
 * to Ana: delete, a row rebound after its guide's state changes, and stopping a download. Each
 * test sets the guide's state before openList saves it and builds the list. row waits until the
 * list has laid out its first row.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.net.GuideXmlParser;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GuidesListActivityTest {

	private long tripId;
	private DatabaseDispatcher db;
	private Guide guide;

	@Before
	public void setUp() throws Exception {
		FentarelServer server = AppFixture.start();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		server.guides.addCategory(3, "Beaches", null);
		tripId = server.guides.addGuide("Tongatapu", 1, -21.2, -175.3, -21.1, -175.1, null, null);
		// The POI has 7000 bytes of audio and no image.
		server.guides.addPoi(tripId, 3, "Ha'atafu", "A beach", null, -21.15, -175.25, null, new byte[7000]);
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		client.login("ana", "secret");
		guide = client.getGuide(tripId, true);
		guide.userId = (int) userId;
		db = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
	}

	private GuidesListActivity openList() {
		// Saving here rather than in setUp lets each test set the guide's state first.
		db.save(guide);
		return Robolectric.buildActivity(GuidesListActivity.class).setup().get();
	}

	private static View row(GuidesListActivity list) throws Exception {
		ListView guides = (ListView) list.findViewById(R.id.guideList);
		AppFixture.waitFor(() -> guides.getChildCount() > 0);
		return guides.getChildAt(0);
	}

	@Test
	public void deleteRemovesTheGuidesFilesAndRow() throws Exception {
		guide.state = Guide.STATE_DOWNLOADED;
		// Writes guide.xml into the guide's folder, so delete has files to remove.
		GuideXmlParser.INSTANCE.downloadGuideXml(guide, false);
		File folder = new File(guide.getFilePath());
		assertTrue(new File(folder, "guide.xml").exists());
		GuidesListActivity list = openList();

		assertEquals(View.VISIBLE, row(list).findViewById(R.id.playButton).getVisibility());
		assertEquals(View.VISIBLE, row(list).findViewById(R.id.deleteButton).getVisibility());
		row(list).findViewById(R.id.deleteButton).performClick();
		assertFalse(folder.exists());
		assertTrue(db.getEntities(Guide.class, "serverTripId=" + tripId).isEmpty());
		// The adapter is a static field of the activity, so it is read through the class.
		assertEquals(0, GuidesListActivity.adapter.getCount());
	}

	@Test
	public void aRowReusedFromAGuideToDownloadNoLongerDownloadsOnATap() throws Exception {
		guide.state = Guide.STATE_PURCHASED;
		GuidesListActivity list = openList();
		View row = row(list);
		// The row view is kept and only the stored state changes. The refresh command and idling
		// the looper make the list bind that same view to the downloaded guide.
		guide.state = Guide.STATE_DOWNLOADED;
		db.save(guide);
		list.onCommand(GuidesListActivity.COMMAND_REFRESH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, row.findViewById(R.id.playButton).getVisibility()); // the same row, bound anew
		row.performClick();
		// A tap on the rebound row starts no screen, even though the row earlier showed a guide to
		// download.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void stopEndsTheDownload() throws Exception {
		GuidesListActivity list = openList();
		GuideXmlParser.INSTANCE.downloadGuideXml(guide, false);
		// Starts the guide's download through the list. Idling lets the row show its stop button.
		list.getGuide(guide, true);
		shadowOf(Looper.getMainLooper()).idle();
		View stop = row(list).findViewById(R.id.stopDownloadButton);
		assertEquals(View.VISIBLE, stop.getVisibility());

		stop.performClick();
		// Stopping must shut down the trip's download pool, which is kept per trip id, and mark
		// the guide as errored in both the database and the adapter.
		assertTrue(ResourceDownloader.INSTANCE.pools.get(tripId).downloadPool.isShutdown());
		assertEquals(Guide.STATE_ERROR, db.getEntities(Guide.class, "serverTripId=" + tripId).get(0).state);
		assertEquals(Guide.STATE_ERROR, GuidesListActivity.adapter.getItem(0).state);
		assertEquals(View.GONE, row(list).findViewById(R.id.stopDownloadButton).getVisibility());
	}
}
