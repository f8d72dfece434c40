package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fentarel.android.AppFixture;
import com.fentarel.android.GuidesListActivity;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {

	@Test
	public void aDownloadEndsBeyond99AndAHalfPercentOrAtOnceWhenNothingIsMissing() throws Exception {
		FentarelServer server = AppFixture.start();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		ServiceLocator.getInstance().getService(FentarelClient.class).login("ana", "secret");
		DatabaseDispatcher db = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		Guide guide = new Guide();
		guide.name = "Tongatapu";
		guide.serverTripId = 12;
		guide.userId = (int) userId;
		guide.state = Guide.STATE_DOWNLOADING;
		db.save(guide);
		GuidesListActivity list = Robolectric.buildActivity(GuidesListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.guideList);
		AppFixture.waitFor(() -> rows.getChildCount() > 0);

		ResourceDownloader.DownloadProgress progress = ResourceDownloader.INSTANCE.new DownloadProgress();
		progress.total = 1000000;
		progress.downloaded = 995000;
		assertTrue(progress.getStringProgress(guide).toString().startsWith("Downloading"));
		assertEquals(Guide.STATE_DOWNLOADING, db.getEntityById(Guide.class, guide.id).state);
		progress.downloaded = 995001;
		assertEquals("Decoding...", progress.getStringProgress(guide).toString());
		assertEquals(Guide.STATE_DOWNLOADED, db.getEntityById(Guide.class, guide.id).state);
		assertEquals(Guide.STATE_DOWNLOADED, GuidesListActivity.adapter.getItem(0).state);

		// every file already there: downloaded at once
		guide.state = Guide.STATE_DOWNLOADING;
		db.save(guide);
		Guide full = new Guide();
		full.serverTripId = guide.serverTripId;
		full.allResources = new ArrayList<Resource>();
		full.allResources.add(new Resource("1.mp3", null, "clip", "6000", "audio/mpeg", "http://127.0.0.1:1/1.mp3", null));
		File file = new File(guide.getFilePath(), "1.mp3");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[6000]);
		out.close();
		ResourceDownloader.INSTANCE.updateGuideResources(list, guide, full, list);
		assertEquals(Guide.STATE_DOWNLOADED, db.getEntityById(Guide.class, guide.id).state);
	}
}
