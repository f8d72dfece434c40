/*
 * Keeps one process-wide downloader that fetches a guide's audio, HTML and image resources into a
 * cache folder on external storage, queues map tile jobs for the same guide, and loads bitmaps for
 * image views. updateGuideResources must run first for a guide: it creates the per-guide thread
 * pools stored in pools, which every later download call looks up, and it seeds the byte totals
 * that progress messages add to. Worker threads report bytes through updateDownloadProgress to a
 * Handler, which updates registered views, broadcasts "UPDATEPROGRESS" and, near completion, marks
 * the guide downloaded. A watchdog polls the network every two seconds and, on loss, shuts down
 * the pools of downloading guides and marks them as errors. Images are looked up in a
 * soft-reference memory cache, then on storage, then over HTTP.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentarel.android.App;
import com.fentarel.android.Config;
import com.fentarel.android.GuidesListActivity;
import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.GuidePool;
import com.fentarel.android.model.Resource;
import com.fentarel.android.net.DownloadManager;
import com.fentarel.android.net.GuideXmlParser;
import com.fentarel.android.net.OSMMapTilePackager;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.trfs.PoiGroup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * A single-element enum, so INSTANCE is created once when the enum is first used. The Handler
 * field below is bound to the looper of that thread.
 */
public enum ResourceDownloader {
	INSTANCE;

	/**
	 * Maps a guide's serverTripId to its pair of executors. updateGuideResources replaces any
	 * earlier entry for the same id, and shutdown stops the executors but leaves the entry in the
	 * map.
	 */
	public HashMap<Long, GuidePool> pools = new HashMap<Long, GuidePool>();

	/**
	 * This is relative to the external storage root. Every save path is built under it, and
	 * isInsideCacheDir accepts only paths below it.
	 */
	public static final String CACHE_DIR = "tourismradio/cache/";

	/**
	 * This is overwritten by updateGuideResources and by the play thread, so the last caller's
	 * context is the one used for network checks and broadcasts.
	 */
	private Context _context;

	private Bitmap placeholder;

	/**
	 * One pool, sized to the core count, serves every image job for all views. It is separate from
	 * the per-guide download pools and is never shut down here.
	 */
	private ExecutorService bitmapPool;
	/**
	 * These four maps are keyed by the guide id cast to int. The progress value is written by
	 * updateGuideResources and read in _progressHandler under _syncRoot.
	 */
	private HashMap<Integer, DownloadProgress> _progressValues = new HashMap<Integer, DownloadProgress>();
	private HashMap<Integer, ProgressBar> _progressBars = new HashMap<Integer, ProgressBar>();
	private HashMap<Integer, TextView> _progressTextViews = new HashMap<Integer, TextView>();
	private HashMap<Integer, Button> _stopButton = new HashMap<Integer, Button>();
	private final Object _syncRoot = new Object();
	private ICommandListener aCommandListener;
	private Guide dbGuide;
	/**
	 * Holds the absolute paths that are currently being written, per guide. A path is added before
	 * its first byte is written and removed after its stream is closed, so shutdown can delete
	 * exactly the files left half-written.
	 */
	private HashMap<Long, ArrayList<String>> filesBeingSaved = new HashMap<Long, ArrayList<String>>();
	/**
	 * This flag stops updateGuideResources from starting a second polling loop. The loop clears it
	 * when it ends on a network loss.
	 */
	public boolean connectivityWatchdogStarted = false;
	public boolean playerstopped = false;
	private String messageType;

	/**
	 * This method and removeFromFiles are synchronized on the enum instance because several
	 * download threads of one guide call them concurrently. The first call for a guide creates its
	 * list.
	 */
	private synchronized void addToFiles(long guideId, String aFilename){
		ArrayList<String> filenames = filesBeingSaved.get(guideId);
		if (filenames == null)
			filenames = new ArrayList<String>();
		filenames.add(aFilename);
		filesBeingSaved.put(guideId, filenames);

	}

	/**
	 * ArrayList.remove drops only the first equal path. A guide with no list gets an empty one
	 * stored.
	 */
	private synchronized void  removeFromFiles(long guideId, String aFilename){
		ArrayList<String> filenames = filesBeingSaved.get(guideId);
		if (filenames == null)
			filenames = new ArrayList<String>();
		filenames.remove(aFilename);
		filesBeingSaved.put(guideId, filenames);

	}

	/**
	 * getBitmap keys entries by file name, and hasImage by the decimal id. A reference cleared by
	 * the garbage collector leaves its key in place, so callers must treat a null referent as a
	 * miss.
	 */
	private final Map<String, SoftReference<Bitmap>> cache;

	/**
	 * The thread count matches the cores reported at construction time. The example 4 cores gives
	 * 4 concurrent image jobs.
	 */
	ResourceDownloader() {
		int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		cache = new HashMap<String, SoftReference<Bitmap>>();
		bitmapPool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
	}

	/**
	 * Reads the list adapter's static guide list, so GuidesListActivity.adapter must already be
	 * set. It returns a new list holding only guides in STATE_DOWNLOADING.
	 */
	private ArrayList<Guide> getDownloadingGuides() {
		ArrayList<Guide> guides = GuidesListActivity.adapter._guides;
		ArrayList<Guide> downloadingGuides = new ArrayList<Guide>();
		for (Guide eachGuide : guides) {
			if (eachGuide.state == Guide.STATE_DOWNLOADING) {
				downloadingGuides.add(eachGuide);
			}
		}
		return downloadingGuides;
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must be called on a thread that
	 * has one. Each tick posts the next tick 2000 ms later while the network is up. The first tick
	 * without a network ends the loop and turns every downloading guide into STATE_ERROR after
	 * stopping its pools.
	 */
	public void startConnectivityWatchdog() {
		this.connectivityWatchdogStarted = true;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				ArrayList<Guide> downloadingGuides = getDownloadingGuides();				
				if (Utils.isNetworkAvailable(_context)) {
					// This re-posts rather than recursing on the stack, so the loop keeps one
					// pending runnable at a time.
					startConnectivityWatchdog();
				} else {
					Log.v("ResourceDownloader", "stop connectivity watchdog");
					connectivityWatchdogStarted = false;
					for (Guide eachGuide : downloadingGuides) {
						shutdown(eachGuide.serverTripId);
						ServiceLocator locator = ServiceLocator.getInstance();
						Log.v("ResourceDownloader", "reset guide: " + eachGuide.name);
						DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
						eachGuide.state = Guide.STATE_ERROR;
						dbDispatcher.save(eachGuide);
						if (GuidesListActivity.aGuidesListActivity != null) {
							GuidesListActivity.aGuidesListActivity.onCommand(GuidesListActivity.COMMAND_REFRESH);
							GuidesListActivity.aGuidesListActivity.showRestartDownloadToast();
						}
					}
				}
			}

		}, 2000);

	}


	/**
	 * Example: resources of sizes 1000, 2000 and 3000, where only the 3000-byte file is missing,
	 * give totalSize 6000, a download size of 3000 and a starting downloaded value of 3000. The
	 * bar then starts at 50%. A null guide does nothing.
	 */
	public void updateGuideResources(Context context, Guide aDbGuide, Guide guide, ICommandListener aListener) {
		if (guide != null) {
			// The file count must start at zero, because each queued resource adds one below and
			// each finished worker subtracts one.
			guide.setTotalFileCount(0);
			int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			if (!this.connectivityWatchdogStarted) {
				startConnectivityWatchdog();

			}
			GuidePool aGuidePool = new GuidePool();
			aGuidePool.pool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
			aGuidePool.downloadPool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
			pools.put(guide.serverTripId, aGuidePool);
			// These shared fields take the values of the most recent call, whichever guide it was
			// for.
			this._context = context;
			this.aCommandListener = aListener;
			this.dbGuide = aDbGuide;
			ArrayList<Resource> resources = guide.allResources;
			// Sorting uses Resource's natural order on guide.allResources in place, so the
			// download jobs are submitted in that order.
			Collections.sort(resources);
			guide.setDownloadSize(0);
			int totalSize = 0;
			for (Resource aResource : resources) {
				// size is a decimal string. A non-numeric value makes parseInt throw
				// NumberFormatException out of this method.
				if (aResource.size != null)
					totalSize += Integer.parseInt(aResource.size);
			}

			for (Resource aResource : resources) {
				String url;

				// HTML resources are stored under their name and all others under their id. The
				// same value is passed on as the worker's file name, so both sides build the same
				// path.
				if (aResource.roles.equalsIgnoreCase("html"))
					url = aResource.name;
				else
					url = aResource.id;
				String savePath = generateSavePath(guide.serverTripId + "/" + url);
				// Names that resolve outside the cache folder, for example through ".." segments,
				// are skipped and not counted.
				if (!isInsideCacheDir(savePath))
					continue;
				File file = new File(savePath);
				guide.setDownloadCounter(0);
				// A file of at least 5000 bytes counts as present. A smaller existing file is
				// still queued, and the worker then decides: it deletes a short mp3 and refetches
				// it, or else just decrements the count.
				if (!(file.exists() && file.length() >= 5000)) {
					guide.adjustFileCount(1);
					if (aResource.size != null)
						guide.setDownloadSize(guide.getDownloadSize() + Integer.parseInt(aResource.size));
					this.downloadFileOnThread(guide, url, aResource.url);
				}

			}
			DownloadProgress progress = new DownloadProgress();
			// Bytes already on disk count as downloaded from the start.
			progress.downloaded = totalSize - guide.getDownloadSize();
			if (guide.iswithmaps) {
				// Each expected tile is budgeted at 6000 bytes, so an estimate of 100 tiles adds
				// 600000 to the total.
				totalSize += (this.getMapSizeEstimate(guide) * 6000);
				// This resets the shared counter that countFiles accumulates into.
				count = 0;
			}

			progress.total = totalSize;
			_progressValues.put((int) guide.serverTripId, progress);

			// When maps are off and nothing was queued, the guide is marked downloaded at once,
			// because no worker will reach the completion path.
			if (!guide.iswithmaps && guide.adjustFileCount(0) == 0) {
				ServiceLocator locator = ServiceLocator.getInstance();
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
				aDbGuide.state = Guide.STATE_DOWNLOADED;
				dbDispatcher.save(aDbGuide);
				GuidesListActivity.aGuidesListActivity.onCommand(GuidesListActivity.COMMAND_REFRESH);
			}

		}
	}

	/**
	 * A non-zero cached mapSizeEstimate is returned as is. Otherwise the method sums the expected
	 * tile counts for three bands: zooms 1–10 around the guide's centre, 14–16 per fine POI group,
	 * and 11–13 per coarse POI group. It returns 0 when the parser yields no guide. The computed
	 * sum is returned but not stored on the guide.
	 */
	public int getMapSizeEstimate(Guide aGuide) {
		int totalMapFileCount = 0;
		if (aGuide.mapSizeEstimate != 0) {
			totalMapFileCount = aGuide.mapSizeEstimate;
		} else {
			Guide aGuideFullDetail = GuideXmlParser.getGuide(String.valueOf(aGuide.serverTripId));
			if (aGuideFullDetail != null) {
				int guideId = (int) aGuide.serverTripId;
				BoundingBoxE6 aGuideEnvelopingBox = Utils.getBoundingBoxE6FromDecimal(aGuide.boundingBox);

				// Taking the max minus the min gives a non-negative span whichever edge is larger.
				int latSpan = Math.max(aGuideEnvelopingBox.getLatNorthE6(), aGuideEnvelopingBox.getLatSouthE6())
						- Math.min(aGuideEnvelopingBox.getLatNorthE6(), aGuideEnvelopingBox.getLatSouthE6());
				int lonSpan = Math.max(aGuideEnvelopingBox.getLonEastE6(), aGuideEnvelopingBox.getLonWestE6())
						- Math.min(aGuideEnvelopingBox.getLonEastE6(), aGuideEnvelopingBox.getLonWestE6());

				int halfLatSpan = latSpan / 2;
				int halfLonSpan = lonSpan / 2;
				GeoPoint aGeoPoint = new GeoPoint((aGuideEnvelopingBox.getLatSouthE6() + halfLatSpan),
						(aGuideEnvelopingBox.getLonWestE6() + halfLonSpan));
				// Each step asks for levels zoomLevel-1 to zoomLevel. The box is widened by the
				// pixel-ratio terms, which are capped so that latitude stays within 90,000,000 and
				// longitude within 180,000,000 (in E6 units). Example: a centre at latitude
				// 40,000,000 caps the height term at 50,000,000.
				for (int zoomLevel : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }) {
					Point aPoint = Utils.getGeoToPixelRatioYX(aGeoPoint, zoomLevel);
					double heightAdjustment = Math.min(480000000 / aPoint.y, 90000000 - Math.abs(aGeoPoint
							.getLatitudeE6()));
					double widthAdjustment = Math.min(320000000 / aPoint.x, 180000000 - Math.abs(aGeoPoint
							.getLongitudeE6()));
					// North is measured from the centre latitude, while south, east and west are
					// measured from the box edges.
					Double north = new Double((aGeoPoint.getLatitudeE6() + heightAdjustment) / 1e6);
					Double south = new Double((aGuideEnvelopingBox.getLatSouthE6() - heightAdjustment) / 1e6);
					Double east = new Double((aGuideEnvelopingBox.getLonEastE6() + widthAdjustment) / 1e6);
					Double west = new Double((aGuideEnvelopingBox.getLonWestE6() - widthAdjustment) / 1e6);
					int x = OSMMapTilePackager.runFileExpecter(zoomLevel - 1, zoomLevel, north, south, east, west);
					totalMapFileCount += x;
				}

				//zoom levels 14 to 16
				PoiGroup.groupPois(aGuideFullDetail.mapItems, 2000);
				for (PoiGroup aPoiGroup : PoiGroup.groupSet) {

					// The E6 integer goes through float and its string form before becoming a
					// double, so the degrees carry float precision.
					Double north = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBox.getLatNorthE6())
							.floatValue() / 1e6f));
					Double south = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBox.getLatSouthE6())
							.floatValue() / 1e6f));
					Double east = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBox.getLonEastE6())
							.floatValue() / 1e6f));
					Double west = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBox.getLonWestE6())
							.floatValue() / 1e6f));
					int directorysize = OSMMapTilePackager.runFileExpecter(14, 16, north, south, east, west);
					totalMapFileCount += directorysize;

				}

				//zoom levels 11 to 13
				PoiGroup.groupPois(aGuideFullDetail.mapItems, 20000);
				for (PoiGroup aPoiGroup : PoiGroup.groupSet) {
					Double north = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBoxLarge
							.getLatNorthE6()).floatValue() / 1e6f));
					Double south = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBoxLarge
							.getLatSouthE6()).floatValue() / 1e6f));
					Double east = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLonEastE6())
							.floatValue() / 1e6f));
					Double west = Double.parseDouble(Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLonWestE6())
							.floatValue() / 1e6f));
					int directorysize = OSMMapTilePackager.runFileExpecter(11, 13, north, south, east, west);
					totalMapFileCount += directorysize;
				}
				ServiceLocator locator = ServiceLocator.getInstance();
				FileManager fileManager = locator.getService(FileManager.class);
				File mapTileDirectory = new File(fileManager.generateMapPath(aGuide.serverTripId));
			}
		}
		return totalMapFileCount;
	}

	/**
	 * countFiles adds to this field and never resets it, so repeated calls return a running total
	 * unless updateGuideResources zeroes it first.
	 */
	int count = 0;

	/**
	 * Submits the same three zoom bands as getMapSizeEstimate, one packager job per window, to the
	 * guide's downloadPool. Without a pools entry from updateGuideResources, each submit fails
	 * inside downloadMapsOnThread and nothing is queued.
	 */
	public void downloadMapTiles(Guide aGuide) {

		ServiceLocator locator = ServiceLocator.getInstance();
		FileManager fileManager = locator.getService(FileManager.class);

		String pathBase = fileManager.generateMapPath(aGuide.serverTripId);
		BoundingBoxE6 aGuideEnvelopingBox = Utils.getBoundingBoxE6FromDecimal(aGuide.boundingBox);

		int latSpan = Math.max(aGuideEnvelopingBox.getLatNorthE6(), aGuideEnvelopingBox.getLatSouthE6())
				- Math.min(aGuideEnvelopingBox.getLatNorthE6(), aGuideEnvelopingBox.getLatSouthE6());
		int lonSpan = Math.max(aGuideEnvelopingBox.getLonEastE6(), aGuideEnvelopingBox.getLonWestE6())
				- Math.min(aGuideEnvelopingBox.getLonEastE6(), aGuideEnvelopingBox.getLonWestE6());

		int halfLatSpan = latSpan / 2;
		int halfLonSpan = lonSpan / 2;
		GeoPoint aGeoPoint = new GeoPoint((aGuideEnvelopingBox.getLatSouthE6() + halfLatSpan),
				(aGuideEnvelopingBox.getLonWestE6() + halfLonSpan));
		// The lower zoom is clamped at 0. Example: zoomLevel 1 sends -zmin 0 and -zmax 1.
		for (int zoomLevel : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }) {
			Point aPoint = Utils.getGeoToPixelRatioYX(aGeoPoint, zoomLevel);
			double heightAdjustment = Math.min(480000000 / aPoint.y, 90000000 - Math
					.abs(aGeoPoint.getLatitudeE6()));
			double widthAdjustment = Math.min(320000000 / aPoint.x, 180000000 - Math
					.abs(aGeoPoint.getLongitudeE6()));
			String north = Float.toString(new Float(aGeoPoint.getLatitudeE6() + heightAdjustment)
					.floatValue()
					/ 1e6f);
			String south = Float.toString(new Float(aGuideEnvelopingBox.getLatSouthE6() - heightAdjustment)
					.floatValue()
					/ 1e6f);
			String east = Float.toString(new Float(aGuideEnvelopingBox.getLonEastE6() + widthAdjustment)
					.floatValue()
					/ 1e6f);
			String west = Float.toString(new Float(aGuideEnvelopingBox.getLonWestE6() - widthAdjustment)
					.floatValue()
					/ 1e6f);
			this
					.downloadMapsOnThread(aGuide, false,
										  new String[] { "-u", Config.TILE_URL,
												  "-t", pathBase, "-d", "cape.zip", "-zmax", Integer.toString(zoomLevel),
												  "-zmin", Integer.toString(Math.max(zoomLevel - 1, 0)), "-fa", ".tile", "-n", north, "-s",
												  south, "-e", east, "-w", west });
		}

		//zoom levels 14 to 16
		PoiGroup.groupPois(aGuide.mapItems, 2000);
		for (PoiGroup aPoiGroup : PoiGroup.groupSet) {
			String north = Float.toString(new Float(aPoiGroup.boundingBox.getLatNorthE6()).floatValue() / 1e6f);
			String south = Float.toString(new Float(aPoiGroup.boundingBox.getLatSouthE6()).floatValue() / 1e6f);
			String east = Float.toString(new Float(aPoiGroup.boundingBox.getLonEastE6()).floatValue() / 1e6f);
			String west = Float.toString(new Float(aPoiGroup.boundingBox.getLonWestE6()).floatValue() / 1e6f);
			this
					.downloadMapsOnThread(aGuide, false,
										  new String[] { "-u", Config.TILE_URL,
												  "-t", pathBase, "-d", "cape.zip", "-zmax", "16", "-zmin", "14",
												  "-fa", ".tile", "-n", north, "-s", south, "-e", east, "-w", west });
		}

		//zoom levels 11 to 13
		PoiGroup.groupPois(aGuide.mapItems, 20000);
		// Only the job for the last coarse group gets isLastCalled true, which marks the last
		// submitted job. An empty group set submits no job with true.
		int poicounter = 1;
		int size = PoiGroup.groupSet.size();
		for (PoiGroup aPoiGroup : PoiGroup.groupSet) {
			String north = Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLatNorthE6()).floatValue() / 1e6f);
			String south = Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLatSouthE6()).floatValue() / 1e6f);
			String east = Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLonEastE6()).floatValue() / 1e6f);
			String west = Float.toString(new Float(aPoiGroup.boundingBoxLarge.getLonWestE6()).floatValue() / 1e6f);
			if (poicounter == size)
				this.downloadMapsOnThread(aGuide, true, new String[] { "-u", Config.TILE_URL,
						"-t", pathBase, "-d", "cape.zip", "-zmax", "13", "-zmin", "11", "-fa", ".tile", "-n", north,
						"-s", south, "-e", east, "-w", west });
			else
				this.downloadMapsOnThread(aGuide, false, new String[] { "-u", Config.TILE_URL,
						"-t", pathBase, "-d", "cape.zip", "-zmax", "13", "-zmin", "11", "-fa", ".tile", "-n", north,
						"-s", south, "-e", east, "-w", west });
			poicounter++;
		}
	}

	/**
	 * A missing pool (NullPointerException) or a pool already stopped by shutdownNow
	 * (RejectedExecutionException) is swallowed here, and the tile job is silently not queued.
	 */
	private void downloadMapsOnThread(final Guide aGuide, final boolean isLastCalled, final String[] args) {
		try {
			pools.get(aGuide.serverTripId).downloadPool.submit(new Runnable() {
				public void run() {
					OSMMapTilePackager.main(aGuide, isLastCalled, args);
				}

			});
		} catch (Exception e) {

		}
	}

	/**
	 * Returns false both when no entry exists and when the soft reference has been cleared.
	 */
	public boolean hasImage(long id) {
		if (cache.get(String.valueOf(id)) == null) {return false;}
		return null == cache.get(String.valueOf(id)).get() ? false : true;
	}

	public void setPlaceholder(BitmapDrawable aDrawable) {
		placeholder = aDrawable.getBitmap();
	}

	/**
	 * Returns null for an unknown key and for a cleared reference.
	 */
	public Bitmap getBitmapFromCache(String url) {
		return cache.containsKey(url) ? cache.get(url).get() : null;
	}

	/**
	 * The Handler is created on the caller's thread and delivers the bitmap there. The worker
	 * thread only fetches the bitmap, and the view is touched only in handleMessage.
	 */
	public void queueJob(final String filename, final String url, final ImageView imageView) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A view without a tag keeps the default "0". Any tag must be a String, or the
				// cast throws.
				String tag = "0";
				Object anObject = imageView.getTag();
				if (anObject != null)
					tag = (String) imageView.getTag();

				if (tag != "0") {
					boolean resourceexists = tag.equalsIgnoreCase(filename);
					/* Only set the bitmap if the view still shows this file. */
					if (resourceexists && msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
						imageView.setVisibility(View.VISIBLE);
					}
				}
			}
		};

		try {
			bitmapPool.submit(new Runnable() {
				public void run() {
					/* Actual download method. */
					final Bitmap bmp = getBitmap(filename, url);
					/* Create message to offload setting of the bitmap to the
					 * UI thread.*/
					final Message message = Message.obtain();
					/* Place bitmap in message.obj for transport
					 * to UI thread. */
					message.obj = bmp;
					// The bitmap is fetched and cached even for a null view. Only the message is
					// skipped.
					if (imageView != null) {
						/* Send message that's caught by handler declared above. */
						handler.sendMessage(message);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * A memory hit sets the view synchronously. A miss blanks the view and leaves the storage,
	 * network and cache work to queueJob.
	 */
	public void loadBitmap(String filename, String url, ImageView imageView) {
		final Bitmap bitmap = getBitmapFromCache(filename);

		if (bitmap != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);

			}
		} else {
			//clear the view until the queued job delivers the bitmap
			if (imageView != null) {
				imageView.setImageBitmap(null);
			}
			queueJob(filename, url, imageView);
		}
	}

	/**
	 * Returns null on any failure, after logging it. The body is decoded directly from the
	 * response stream without buffering to disk.
	 */
	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn;
		URLConnection connection;

		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bMap = null;
		try {
			connection = new URL(url)
					.openConnection();
			connection.setDoInput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			conn = (HttpURLConnection) connection;
			int response = conn.getResponseCode();
			is = connection.getInputStream();
			bis = new BufferedInputStream(is);

			bMap = BitmapFactory.decodeStream(bis);
		} catch (MalformedURLException e) {
			Log.e("Fentarel", String
					.format("Url parsing was failed: %s", url), e);
		} catch (IOException e) {
			Log.e("Fentarel", String
					.format("%s does not exists", url), e);
		} catch (final Exception e) {
			Log.e("Fentarel", String
					.format("%s does not exists", url), e);
		} finally {
			try {
				is.close();
				bis.close();
			} catch (Exception e) {
				Log.e("Fentarel", String
						.format("Exception", url), e);
			}

		}
		return bMap;
	}

	/**
	 * Order of lookup: the file on storage, then the network, then the result is written back to
	 * storage and finally held in memory. Example: an existing but undecodable file yields null
	 * from restoreFromSD and triggers a fresh download, but only while the network is up. With no
	 * file at all, the download is attempted without a network check.
	 */
	public Bitmap getBitmap(String filename, String url) {
		Bitmap aBitmap = null;
		if (isBitmapSaved(filename)) {
			aBitmap = restoreFromSD(filename);
			if (aBitmap == null) {
				// the download has failed or never started so try and trigger it again                 
				if (Utils.isNetworkAvailable(_context))
					aBitmap = downloadBitmap(url);
				if (aBitmap != null)
					storeToSD(aBitmap, filename);
			}
		} else {
			// the download has failed or never started so try and trigger it again
			aBitmap = downloadBitmap(url);
			if (aBitmap != null)
				storeToSD(aBitmap, filename);
		}
		if (aBitmap != null)
			cache.put(filename, new SoftReference<Bitmap>(aBitmap));

		return aBitmap;
	}

	/**
	 * Only checks that the file exists, not that it decodes, which is why getBitmap rechecks the
	 * restored bitmap for null.
	 */
	public boolean isBitmapSaved(String filename) {
		File f = new File(generateSavePath(filename));
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Example: "42/abc.mp3" becomes <external storage>/tourismradio/cache/42/abc.mp3. Each call
	 * also makes a "guides/" folder under external storage, but not the cache folder itself.
	 */
	private synchronized String generateSavePath(String filename) {
		File cacheLocation = Environment.getExternalStorageDirectory();
		File guideDir = new File(cacheLocation, "guides/");
		guideDir.mkdirs();
		String savePath = new File(cacheLocation, String.format("%s%s", CACHE_DIR, filename)).toString();
		return savePath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Requiring the trailing separator rejects
	 * the cache folder itself and siblings such as "tourismradio/cache2". An IOException counts as
	 * outside.
	 */
	private boolean isInsideCacheDir(String path) {
		try {
			File base = new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null for a missing file, an undecodable file or any exception. On OutOfMemoryError
	 * it triggers collection and App.freeMemory before returning null.
	 */
	public Bitmap restoreFromSD(String filename) {
		Bitmap aBitmap = null;
		try {
			FileInputStream ins = new FileInputStream(generateSavePath(filename));
			aBitmap = BitmapFactory.decodeStream(ins);
			ins.close();
		} catch (FileNotFoundException e) {
			Log.e("Fentarel", "File not found in cache folder", e);
			return null;
		} catch (OutOfMemoryError e) {
			Runtime.getRuntime().gc();
			App.freeMemory();
			Log.e("Fentarel", "Out of memory!", e);
			return null;
		} catch (Exception e) {
			return null;
		}
		return aBitmap;
	}

	/**
	 * The parent folders are created through FileManager before writing, because generateSavePath
	 * does not create them. PNG is lossless, so the quality value 100 has no effect on the output.
	 */
	public void storeToSD(Bitmap image, String filename) {
		FileOutputStream fos;
		if (image != null) {
			try {
				ServiceLocator locator = ServiceLocator.getInstance();
				FileManager fileManager = locator.getService(FileManager.class);
				String temp = generateSavePath(filename);
				if (!isInsideCacheDir(temp))
					return;
				int index = temp.lastIndexOf("/");
				fileManager.makeDirectory(temp.substring(0, index));

				fos = new FileOutputStream(generateSavePath(filename));
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) {
				Log.e("Fentarel", String.format("Store to cache failed: %s", filename), e);
			}
		}
	}

	/**
	 * Requires the guide's pools entry. Unlike the map variant, a failed submit throws back to the
	 * caller.
	 */
	public void downloadFileOnThread(final Guide guide, final String filename, final String url) {
		pools.get(guide.serverTripId).downloadPool.submit(new Runnable() {
			public void run() {
				downloadFileIfNotSaved(guide, filename, url);
			}
		});
	}

	/**
	 * playhandler binds to the caller's looper. The worker fetches the file if needed and then
	 * always posts the file name. Playback and the "UPDATEPROGRESSWHEEL" broadcast happen only
	 * while the map screen is open.
	 */
	public void downloadOrGetFileOnThreadAndPlay(final Context context, final Guide aGuide, final String filename,
			final String url) {
		final Handler playhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (GuidesMapActivity.isMapOpen) {
					MediaPlayerManager.play(generateSavePath(aGuide.serverTripId + "/" + msg.obj));
					Intent anIntent = new Intent("UPDATEPROGRESSWHEEL");
					anIntent.putExtra("isactive", false);
					_context.sendBroadcast(anIntent);
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				_context = context;
				downloadFileIfNotSaved(aGuide, filename, url);
				final Message message = Message.obtain();
				message.obj = filename;
				playhandler.sendMessage(message);
			}
		};

		// Maximum priority lets this single on-demand file compete ahead of the pool workers.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public void stopDownload(Guide guide) {
		shutdown(guide.serverTripId);
	}

	/**
	 * Returns true only after a fresh file has been written fully. It returns false with no
	 * network, for a path outside the cache, and for an existing file that is kept, in which case
	 * the guide's file count is still decremented so completion can be reached.
	 */
	private boolean downloadFileIfNotSaved(final Guide guide, final String filename, final String url) {
		DefaultHttpClient httpclient = null;
		boolean threadisrunning = false;
		try {
			if (!Utils.isNetworkAvailable(_context))
				return false;
			String pathname = generateSavePath((guide.getServerTripId() + "/" + filename));
			if (!isInsideCacheDir(pathname))
				return false;
			File file = new File(pathname);
			if (file.exists()) {
				String name = file.getName();
				// The extension is taken as the last three characters of the name.
				String extension = name.substring(name.length() - 3, name.length());
				//the file exists but might not have completed downloading, if it isn't audio or is bigger
				// than 5000 bytes, we can assume it is complete
				if (extension.equalsIgnoreCase("mp3") && file.length() <= 5000) {
					file.delete();
				} else {
					guide.adjustFileCount(-1);
					return false;
				}
			}
			URLConnection connection;
			connection = new URL(url)
					.openConnection();
			connection.setDoInput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			InputStream in = connection.getInputStream();
			if (in != null) {
				Log.v("ResourceDownloader", pathname + " start save to sd card");
				// The path is registered before the stream is opened, so a shutdown during the
				// write finds and deletes it.
				addToFiles(guide.getServerTripId(), pathname);
				FileOutputStream fos = new FileOutputStream(pathname);
				// This local count hides the field of the same name.
				int count = -1;
				byte[] buf = new byte[8000];
				while ((count = in.read(buf)) != -1) {
					fos.write(buf, 0, count);
					// The guide's byte counter is shared by all of its concurrent workers. Once it
					// passes 80000, exactly 80000 is reported and the counter returns to 0.
					// Example: 72000 plus an 8000-byte read reaches 80000, which is not yet over.
					// The next 8000 gives 88000, which reports 80000 and resets.
					guide.setDownloadCounter((guide.getDownloadCounter() + count));
					if (guide.getDownloadCounter() > 80000) {
						updateDownloadProgress(guide, 80000);
						guide.setDownloadCounter(0);
					}

				}

				guide.adjustFileCount(-1);
				Log.v("ResourceDownloader", "total file count: " + guide.getServerTripId() + ":"
						+ guide.adjustFileCount(0));
				if (!guide.iswithmaps()) {
					if (guide.adjustFileCount(0) == 0) {
						Log.v("ResourceDownloader", "file counter = 0, download finished");
						// For guides without maps, the last finished file adds 8000000. This lifts
						// downloaded past 99.5% of total whenever the gap is smaller than that,
						// which triggers the "Decoding..." branch that saves the guide as
						// downloaded.
						updateDownloadProgress(guide, 8000000);
					}
				}
				fos.close();
				removeFromFiles(guide.getServerTripId(), pathname);
				Log.v("ResourceDownloader", pathname + " saved to sd card");
				if (threadisrunning && httpclient.getConnectionManager() != null) {
					httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.SECONDS);
					httpclient.getConnectionManager().shutdown();
					threadisrunning = false;
					httpclient = null;
				}
				return true;
			}
		} catch (MalformedURLException e) {
			Log.v("ResourceDownloader", "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			// a partial file would pass for a complete one on the retry
			new File(generateSavePath(guide.getServerTripId() + "/" + filename)).delete();
			// The same file is requeued on the guide's pool after every IOException, with no retry
			// limit.
			downloadFileOnThread(guide, filename, url);
			Log.v("ResourceDownloader", "Redownloading:" + guide.getServerTripId() + ":" + filename);
			Log.v("ResourceDownloader", "IOException: " + e.getMessage());
		} catch (OutOfMemoryError e) {
			Log.v("ResourceDownloader", "OutOfMemoryError: " + e.getMessage());
		} finally {
			if (threadisrunning) {
				if (httpclient != null) {
					httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.SECONDS);
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
		return false;
	}

	/**
	 * Keys are the int guide id used by _progressHandler. The bar starts at 1 until the first
	 * message arrives.
	 */
	public void addProgressControl(int guideId, ProgressBar progressBar, TextView textView, Button stopButton) {
		_progressBars.put(guideId, progressBar);
		_progressTextViews.put(guideId, textView);
		_stopButton.put(guideId, stopButton);
		progressBar.setProgress(1);
	}

	/**
	 * This handler listens to download progress messages and updates the view
	 * components for progress and size of downloads
	 */

	Handler _progressHandler = new Handler() {
		// Runs on the looper of the thread that first used INSTANCE. The byte amount is added to
		// the guide's total before any view check, so progress keeps accumulating with no bar
		// registered. The broadcast and text update happen only when the matching views exist.
		@Override
		public void handleMessage(Message msg) {
			Guide aGuide = (Guide) msg.obj;
			int guideId = (int) aGuide.serverTripId;
			Integer downloaded = msg.arg1;
			synchronized (_syncRoot) {
				if (!_progressValues.containsKey(guideId)) {return;}
				DownloadProgress downloadProgress = _progressValues.get(guideId);
				downloadProgress.downloaded = downloadProgress.downloaded + downloaded;
				if (!_progressBars.containsKey(guideId)) {return;}
				int progress = downloadProgress.getProgress();
				Log.v("ResourceDownloader", "getstringprogress: " + progress);
				_progressBars.get(guideId).setProgress(progress);

				//broadcast the progress so it will update the wheel in guideslist activity
				Intent anIntent = new Intent("UPDATEPROGRESS");
				anIntent.putExtra("progress", progress);
				anIntent.putExtra("guideid", (int) aGuide.serverTripId);
				_context.sendBroadcast(anIntent);

				if (!_progressTextViews.containsKey(guideId)) {return;}
				_progressTextViews.get(guideId)
						.setText(downloadProgress.getStringProgress(aGuide));
			}
			// The super call is reached only when a progress value, a bar and a text view are all
			// registered for the guide.
			super.handleMessage(msg);
		}
	};

	/**
	 * Stops both executors of a guide and deletes its half-written files. The entry in pools is
	 * kept, so later submits for this guide are rejected until updateGuideResources installs new
	 * pools.
	 */
	private void shutdown(final long aGuideId) {
		ServiceLocator locator = ServiceLocator.getInstance();
		DownloadManager downloadManager = locator.getService(DownloadManager.class);
		DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
		FileManager fileManager = locator.getService(FileManager.class);
		if (pools.get(aGuideId) != null) {
			// on a thread of its own: the pool's queued tasks, and so a cleanup queued behind them, are dropped below
			new Thread(new Runnable() {
				public void run() {
					ServiceLocator locator = ServiceLocator.getInstance();
					FileManager fileManager = locator.getService(FileManager.class);
					// delete a partially downloaded file
					// (a copy, none if no file was started: the downloads still running change the list)
					ArrayList<String> filenames = new ArrayList<String>();
					if (filesBeingSaved.get(aGuideId) != null) filenames.addAll(filesBeingSaved.get(aGuideId));
					for (String eachFilename : filenames) {
						Log.v("ResourceDownloader", "deleted partial file: " + eachFilename);
						fileManager.deleteFile(eachFilename);
					}

				}

			}).start();

		// shutdownNow discards queued tasks and interrupts running ones. Any worker still writing
		// keeps its path in filesBeingSaved until it finishes.
		pools.get(aGuideId).downloadPool.shutdownNow();
		pools.get(aGuideId).pool.shutdownNow();
		}

	}


	/**
	 * arg1 carries a byte amount, which the handler adds to downloaded. Sending through the
	 * handler moves every view update onto its looper thread.
	 */
	public synchronized void updateDownloadProgress(Guide aGuide, int currentFileCount) {
		Message message = _progressHandler.obtainMessage();
		message.arg1 = currentFileCount;
		message.obj = aGuide;
		_progressHandler.sendMessage(message);
	};

	/**
	 * Counts regular files recursively into the shared count field and returns the running total.
	 * listFiles returns null for a non-folder or on I/O error, which adds nothing.
	 */
	public int countFiles(File file) {
		File[] directoryContent = file.listFiles();
		if (directoryContent != null) {
			for (File fileOrDirectory : directoryContent) {
				if (fileOrDirectory != null) {
					if (!fileOrDirectory.isDirectory()) {
						count++;
					} else {
						countFiles(fileOrDirectory);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Byte totals for one guide: total covers all resources plus the map budget, and downloaded
	 * starts at the bytes already on disk.
	 */
	public class DownloadProgress {
		public long downloaded;
		public long total;

		public int getProgress() {
			// Example: 3000 of 6000 gives 50. The floor of 2 keeps the bar visibly started, and a
			// total of 0 gives a float NaN that casts to 0, so the result is 2.
			return Math.max((int) (downloaded * 100.0f / total), 2);
		}

		public CharSequence getStringProgress(Guide aGuide) {
			String message;
			// Example: with a total of 1,000,000, any value above 995,000 shows "Decoding...".
			// Each such call also saves the matching downloading guide as downloaded and refreshes
			// the list, and it can run more than once.
			if (downloaded > total * 0.995f) {
				message = "Decoding...";
				ServiceLocator locator = ServiceLocator.getInstance();
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
				ArrayList<Guide> guides = ResourceDownloader.this.getDownloadingGuides();
				for (Guide eachGuide : guides) {
					if (eachGuide.serverTripId == aGuide.serverTripId) {
						eachGuide.state = Guide.STATE_DOWNLOADED;
						dbDispatcher.save(eachGuide);
						Log.v("ResourceDownloader", "saved status to downloaded");
					}
				}
				Log.v("ResourceDownloader", "save status: " + aGuide.serverTripId);

				if (GuidesListActivity.aGuidesListActivity != null)
					GuidesListActivity.aGuidesListActivity.onCommand(GuidesListActivity.COMMAND_REFRESH);

			} else {
				message = "Downloading" + "\n"
						+ String.format("%s of %s", Utils.convertFileSize(downloaded), Utils.convertFileSize(total));
			}

			return message;
		}
	}
}
