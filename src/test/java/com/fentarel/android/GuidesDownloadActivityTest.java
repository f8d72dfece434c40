/*
 * Tests the guide detail screen and its download. setUp stores a guide fetched from the server
 * replacement as the user's, with one POI carrying a 6000-byte image and 7000-byte audio, and
 * opens the guides list. openDetailAndDownload goes from the list row to the detail, checks what
 * it shows and presses download; answer then walks the confirmation dialogs. The tests wait for
 * the stored state to reach downloaded and check the files written under external storage, with
 * and without map tiles.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GuidesDownloadActivityTest {

	private FentarelServer server;
	private long tripId;
	private long poiId;
	private DatabaseDispatcher db;
	private GuidesListActivity list;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		server.guides.addCategory(3, "Beaches", null);
		tripId = server.guides.addGuide("Tongatapu", 1, -21.2, -175.3, -21.1, -175.1, "<p>The main island</p>", null);
		// The two sizes differ so the tests can tell the cached image (6000 bytes) from the audio
		// (7000 bytes) by length alone.
		poiId = server.guides.addPoi(tripId, 3, "Ha'atafu", "A beach", null, -21.15, -175.25, new byte[6000],
				new byte[7000]);
		// Six numbers give the area's three corner points, all inside the guide's box.
		server.guides.addArea(tripId, 3, "Lagoon", "The lagoon", null,
				new double[] { -21.14, -175.2, -21.14, -175.15, -21.12, -175.15 }, null, null);
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		client.login("ana", "secret");
		// the guide as the search results put it in the user's list
		Guide guide = client.getGuide(tripId, true);
		guide.userId = (int) userId;
		db = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		db.save(guide);
		list = Robolectric.buildActivity(GuidesListActivity.class).setup().get();
	}

	/** The list's row of the guide, laid out */
	private View row() throws Exception {
		ListView guides = (ListView) list.findViewById(R.id.guideList);
		AppFixture.waitFor(() -> guides.getChildCount() > 0);
		// Only the first child is taken, since setUp stores a single guide.
		return guides.getChildAt(0);
	}

	private Guide dbGuide() {
		// Reads the guide from the database on each call, so waits see the state the download
		// writes.
		return db.getEntities(Guide.class, "serverTripId=" + tripId).get(0);
	}

	/** Opens the guide's detail from its row, checks it and asks for the download; the first question */
	private AlertDialog openDetailAndDownload() throws Exception {
		row().findViewById(R.id.getButton).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(GuidesDownloadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(tripId, intent.getLongExtra("tripId", 0));
		GuidesDownloadActivity detail = Robolectric.buildActivity(GuidesDownloadActivity.class, intent).setup().get();
		assertEquals("Tongatapu", ((TextView) detail.findViewById(R.id.captionCell)).getText().toString());
		assertEquals("FREE", ((TextView) detail.findViewById(R.id.price)).getText().toString());
		// The POI and the area are counted as two clips.
		assertEquals("2 clips", ((TextView) detail.findViewById(R.id.clipCountCell)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.descriptionCell).getVisibility());
		// the list's row controls that this screen doesn't use stay hidden
		for (int id : new int[] { R.id.updatedot, R.id.waitMessage, R.id.playButton, R.id.deleteButton,
				R.id.stopDownloadButton, R.id.getButton })
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
		ImageView preview = (ImageView) detail.findViewById(R.id.imageCell);
		// The preview is checked only after the guide's image is in the bitmap cache. 140 is the
		// width the screen is expected to show.
		AppFixture.waitFor(() -> BitmapManager.INSTANCE.hasImage(dbGuide().imageId));
		assertEquals(140, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		detail.findViewById(R.id.downloadGuideButton).performClick();
		// The message must also contain the guide's name, so an unrelated earlier dialog is not
		// taken for the question.
		AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Tongatapu"));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Says yes to the download (and to the mobile network if asked), then answers the maps question */
	private void answer(AlertDialog question, boolean withMaps) throws Exception {
		click(question, DialogInterface.BUTTON_POSITIVE);
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		// The Wi-Fi question appears only in some cases. When it is the latest dialog it is
		// accepted, so the maps question comes next either way.
		if (shadowOf(next).getMessage().toString().contains("Wi-Fi")) {
			click(next, DialogInterface.BUTTON_POSITIVE);
			next = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(shadowOf(next).getMessage().toString().contains("offline maps"));
		click(next, withMaps ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// The condition holds at once, so this idles the main looper a single time, running the
		// click's posted work, such as showing the next dialog, before returning.
		AppFixture.waitFor(() -> true);
	}

	private static File cache(String name) {
		// Downloaded files go to tourismradio/cache under external storage, with one subfolder per
		// trip id.
		return new File(Environment.getExternalStorageDirectory(), "tourismradio/cache/" + name);
	}

	@Test
	public void downloadWithoutMapsStoresTheFilesAndEndsInState3() throws Exception {
		answer(openDetailAndDownload(), false);
		AppFixture.waitFor(() -> dbGuide().state == Guide.STATE_DOWNLOADED);
		assertFalse(dbGuide().iswithmaps);
		// POI files are named by POI id with the extension of their kind. guide.xml and one icon
		// per category (category-3 here) sit beside them.
		assertEquals(7000, cache(tripId + "/" + poiId + ".mp3").length());
		assertEquals(6000, cache(tripId + "/" + poiId + ".png").length());
		assertTrue(cache(tripId + "/guide.xml").exists());
		assertTrue(cache(tripId + "/category-3.png").exists());
		assertEquals(Guide.STATE_DOWNLOADED, GuidesListActivity.adapter.getItem(0).state);
		// Without maps, not even the tile folder is created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "tourismradio/maps/tiles/Mapnik").exists());
	}

	@Test
	public void downloadWithMapsStoresTheTilesToo() throws Exception {
		answer(openDetailAndDownload(), true);
		AppFixture.waitFor(() -> dbGuide().state == Guide.STATE_DOWNLOADED);
		assertTrue(dbGuide().iswithmaps);
		assertEquals(7000, cache(tripId + "/" + poiId + ".mp3").length());
		File tiles = new File(Environment.getExternalStorageDirectory(), "tourismradio/maps/tiles/Mapnik");
		// the tiles of the guide's box at zoom 10 and around its POI at 16
		assertTrue(new File(tiles, "10/13/573.png.tile").length() > 0);
		assertTrue(new File(tiles, "16/864/36708.png.tile").length() > 0);
	}

	@Test
	public void aGuideDownloadedOrDownloadingGetsItsMessage() throws Exception {
		Guide guide = dbGuide();
		// The detail is opened once. The second press gets a different toast after only a database
		// save, so the state is read when the button is pressed.
		guide.state = Guide.STATE_DOWNLOADED;
		db.save(guide);
		GuidesDownloadActivity detail = Robolectric.buildActivity(GuidesDownloadActivity.class,
				new Intent().putExtra("tripId", tripId)).setup().get();
		detail.findViewById(R.id.downloadGuideButton).performClick();
		AppFixture.waitFor(() -> "This guide has been downloaded".equals(ShadowToast.getTextOfLatestToast()));
		// Neither state may leave a dialog open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		guide.state = Guide.STATE_DOWNLOADING;
		db.save(guide);
		detail.findViewById(R.id.downloadGuideButton).performClick();
		AppFixture.waitFor(() -> "This guide is already being downloaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Neither press may start a download, so no guide.xml is written.
		assertFalse(cache(tripId + "/guide.xml").exists());
	}
}
