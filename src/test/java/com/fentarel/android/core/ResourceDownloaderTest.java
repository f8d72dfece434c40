/*
 * Tests ResourceDownloader through its shared INSTANCE. It checks when DownloadProgress marks a
 * guide downloaded, that a guide whose files are all present is marked downloaded at once, and
 * that the connectivity watchdog stops. It also checks the image cache look-up and that broken or
 * stopped downloads leave no files behind. serve runs a small HTTP server on a loopback port in a
 * background thread to produce a broken first answer and answers that stall. The tests share the
 * singleton, the database and the storage set up by AppFixture.start.
 */
package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
		// The list is opened and given time to show rows because the progress check also updates
		// the static GuidesListActivity.adapter, which is read below.
		GuidesListActivity list = Robolectric.buildActivity(GuidesListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.guideList);
		AppFixture.waitFor(() -> rows.getChildCount() > 0);

		// DownloadProgress is an inner class, so it is created from the INSTANCE it belongs to.
		ResourceDownloader.DownloadProgress progress = ResourceDownloader.INSTANCE.new DownloadProgress();
		progress.total = 1000000;
		// 995000 of 1000000 is exactly 99.5 percent, which still reads "Downloading" and leaves
		// the stored state unchanged. One byte more crosses 99.5 percent, so the text becomes
		// "Decoding..." and the guide is saved as downloaded, both in the database and in the
		// adapter.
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
		// The file written here holds the 6000 bytes the resource lists, so nothing needs to be
		// fetched.
		out.write(new byte[6000]);
		out.close();
		ResourceDownloader.INSTANCE.updateGuideResources(list, guide, full, list);
		assertEquals(Guide.STATE_DOWNLOADED, db.getEntityById(Guide.class, guide.id).state);

		// the network is lost while no guide downloads: the watchdog stops, so the next download starts it again
		ResourceDownloader.INSTANCE.startConnectivityWatchdog();
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(ResourceDownloader.INSTANCE.connectivityWatchdogStarted);
	}

	@Test
	public void aCachedImageIsFoundByItsId() throws Exception {
		AppFixture.start();
		// The 2 by 2 PNG is written under external storage at CACHE_DIR plus the id "7", where the
		// cache looks for that id; getBitmap is called with no callback before hasImage is
		// checked.
		File image = new File(Environment.getExternalStorageDirectory(), ResourceDownloader.CACHE_DIR + "7");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), AppFixture.png(2, 2));
		ResourceDownloader.INSTANCE.getBitmap("7", null);
		assertTrue(ResourceDownloader.INSTANCE.hasImage(7));
	}

	/**
	 * Serves a.jpg (8000 bytes), whose first answer breaks off after 100 bytes, and any other file as 100 bytes of
	 * an answer that goes no further, its socket kept in held
	 */
	private static int serve(final List<Socket> held) throws IOException {
		// The server accepts only on loopback, with a backlog of 50, on a port the system chooses,
		// and that port is returned.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// a counts requests for a.jpg. On the first, a++ > 0 compares 0 and is false, so
				// that answer breaks off; from the second on it compares 1 or more and sends the
				// whole file.
				for (int a = 0;;) {
					Socket socket = server.accept();
					String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					OutputStream out = socket.getOutputStream();
					if (request.contains("/a.jpg") && a++ > 0) {
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 8000\r\nConnection: close\r\n\r\n".getBytes());
						out.write(new byte[8000]);
						socket.close();
						continue;
					}
					// This is a chunked answer whose first chunk size, 64 in hex, is 100 bytes.
					// Those 100 bytes follow, but no closing chunk is ever sent, so the client
					// keeps waiting for more.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n".getBytes());
					out.write(new byte[100]);
					out.flush();
					// For a.jpg the connection is cut mid-body. Any other file's socket is held
					// open, so its download stalls until the test closes it.
					if (request.contains("/a.jpg"))
						socket.close();
					else
						held.add(socket);
				}
			} catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void aBrokenOrStoppedDownloadLeavesNoPartialFile() throws Exception {
		AppFixture.start();
		GuidesListActivity list = Robolectric.buildActivity(GuidesListActivity.class).setup().get();
		List<Socket> held = new CopyOnWriteArrayList<Socket>();
		String url = "http://127.0.0.1:" + serve(held) + "/";
		Guide guide = new Guide();
		guide.serverTripId = 14;
		guide.allResources = new ArrayList<Resource>();
		guide.allResources.add(new Resource("a.jpg", null, "image", "8000", "image/jpeg", url + "a.jpg", null));
		new File(guide.getFilePath()).mkdirs();
		// the connection breaks off: the file is fetched again from its start
		ResourceDownloader.INSTANCE.updateGuideResources(list, guide, guide, list);
		File a = new File(guide.getFilePath(), "a.jpg");
		// The wait ends only at exactly 8000 bytes, which means the retry wrote from the start and
		// did not add to the 100 bytes of the broken answer.
		AppFixture.waitFor(() -> a.length() == 8000);

		// stopped with more files than threads: the ones begun are deleted
		guide = new Guide();
		guide.serverTripId = 15;
		guide.allResources = new ArrayList<Resource>();
		// One file more than the processor count is queued, and the test expects one download per
		// processor to begin at once, leaving one waiting.
		int threads = Runtime.getRuntime().availableProcessors();
		for (int i = 0; i <= threads; i++)
			guide.allResources.add(new Resource(i + ".jpg", null, "image", "8000", "image/jpeg", url + i + ".jpg", null));
		File folder = new File(guide.getFilePath());
		folder.mkdirs();
		ResourceDownloader.INSTANCE.updateGuideResources(list, guide, guide, list);
		// The test waits until every running download holds a stalled socket and has created its
		// file in the folder.
		AppFixture.waitFor(() -> held.size() == threads && folder.list().length == threads);
		ResourceDownloader.INSTANCE.stopDownload(guide);
		// Once stopped, the files already begun must be deleted, leaving the folder empty.
		AppFixture.waitFor(() -> folder.list().length == 0);
		// Closing the held sockets ends the stalled connections the server left open.
		for (Socket socket : held)
			socket.close();
	}
}
