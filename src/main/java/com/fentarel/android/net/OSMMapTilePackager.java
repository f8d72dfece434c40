package com.fentarel.android.net;

import android.util.Log;

import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.GuidePool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads the map tiles of an area for offline use, after the Mobile Tile Packager of osmdroid: the tiles
 * of the -u template (zoom, x, y) for the zoom levels -zmin to -zmax over the box -n -s -e -w are written to
 * -t/zoom/x/y.png followed by the -fa suffix.
 */
public class OSMMapTilePackager {

	/** Download progress reported for each tile, as ResourceDownloader estimates it */
	private static final int TILE_SIZE_ESTIMATE = 6000;

	/** Tiles between two progress reports */
	private static final int TILES_PER_REPORT = 10;

	/** Progress that completes a download, as the last file of a guide without maps reports it */
	private static final int COMPLETION = 8000000;

	/**
	 * Web Mercator's latitude limit, where the map becomes square. Latitudes are clamped to it
	 * because tan and 1/cos grow without bound toward the poles.
	 */
	private static final double MAX_LATITUDE = 85.05112878;

	/** The number of tiles of the zoom levels minZoom to maxZoom over the box */
	public static int runFileExpecter(int minZoom, int maxZoom, Double north, Double south, Double east, Double west) {
		int count = 0;
		for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
			// Taking min and max makes the order of -e and -w irrelevant. The +1 counts both edge
			// columns; at zoom 0 there is always exactly one tile.
			int columns = tileX(Math.max(east, west), zoom) - tileX(Math.min(east, west), zoom) + 1;
			// Rows grow southwards, so the northern edge gives the smaller row.
			int rows = tileY(Math.min(north, south), zoom) - tileY(Math.max(north, south), zoom) + 1;
			count += columns * rows;
		}
		return count;
	}

	/**
	 * Downloads the tiles the arguments name (tiles already there are kept) and reports the progress of the
	 * guide's download; the last job of the guide completes it once its other jobs are done.
	 */
	public static void main(Guide guide, boolean isLastCalled, String[] args) {
		try {
			HashMap<String, String> options = new HashMap<String, String>();
			// Arguments are option/value pairs. A trailing option without a value is ignored, and
			// a repeated option keeps its last value.
			for (int i = 0; i + 1 < args.length; i += 2)
				options.put(args[i], args[i + 1]);
			// A missing option other than -fa fails here with a NullPointerException or
			// NumberFormatException, which the catch below logs.
			downloadTiles(guide, options.get("-u"), new File(options.get("-t")),
					options.containsKey("-fa") ? options.get("-fa") : "", Integer.parseInt(options.get("-zmin")),
					Integer.parseInt(options.get("-zmax")), Double.parseDouble(options.get("-n")),
					Double.parseDouble(options.get("-s")), Double.parseDouble(options.get("-e")),
					Double.parseDouble(options.get("-w")));
		} catch (RuntimeException e) {
			Log.e("OSMMapTilePackager", "Bad arguments", e);
		}
		// This runs even after bad arguments, so the last job still completes the guide's
		// download.
		if (isLastCalled && waitForOtherJobs(guide))
			ResourceDownloader.INSTANCE.updateDownloadProgress(guide, COMPLETION);
	}

	private static void downloadTiles(Guide guide, String template, File target, String appendix, int minZoom,
			int maxZoom, double north, double south, double east, double west) {
		int slash = template.lastIndexOf('/');
		// Only a dot after the last slash counts, so a dot in the host name is never taken. For
		// example, "…/%d/%d/%d.png" gives ".png".
		String extension = template.lastIndexOf('.') > slash ? template.substring(template.lastIndexOf('.')) : "";
		int unreported = 0;
		for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
			for (int x = tileX(Math.min(east, west), zoom); x <= tileX(Math.max(east, west), zoom); x++) {
				for (int y = tileY(Math.max(north, south), zoom); y <= tileY(Math.min(north, south), zoom); y++) {
					// A stopped download ends between tiles; tiles not yet reported are then never
					// reported.
					if (Thread.currentThread().isInterrupted())
						return;
					File file = new File(target, zoom + "/" + x + "/" + y + extension + appendix);
					// An empty file counts as missing and is fetched again.
					if (!(file.exists() && file.length() > 0))
						saveTile(String.format(Locale.US, template, zoom, x, y), file);
					// Kept and failed tiles are counted too, so the progress matches the total of
					// runFileExpecter. For example, 10 tiles report 60000.
					if (++unreported == TILES_PER_REPORT) {
						ResourceDownloader.INSTANCE.updateDownloadProgress(guide, unreported * TILE_SIZE_ESTIMATE);
						unreported = 0;
					}
				}
			}
		}
		if (unreported > 0)
			ResourceDownloader.INSTANCE.updateDownloadProgress(guide, unreported * TILE_SIZE_ESTIMATE);
	}

	/** Downloads the tile into the file; a tile that can't be had is left out */
	private static void saveTile(String url, File file) {
		byte[] tile = FentarelClient.download(url);
		if (tile == null)
			return;
		file.getParentFile().mkdirs();
		// jobs of neighbouring zoom levels may fetch the same tile at once
		File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			FileOutputStream out = new FileOutputStream(part);
			try {
				out.write(tile);
			} finally {
				out.close();
			}
			// The tile only reaches its final path once fully written, so a half-written tile is
			// never taken for a kept one.
			if (!part.renameTo(file))
				throw new IOException("Can't rename " + part);
		} catch (IOException e) {
			Log.e("OSMMapTilePackager", "Can't store the tile " + file, e);
			part.delete();
		}
	}

	/**
	 * Waits until the other jobs of the guide's pool (files and tiles) are done; false when the download was
	 * stopped
	 */
	private static boolean waitForOtherJobs(Guide guide) {
		GuidePool guidePool = ResourceDownloader.INSTANCE.pools.get(guide.serverTripId);
		if (guidePool == null || !(guidePool.downloadPool instanceof ThreadPoolExecutor))
			return !Thread.currentThread().isInterrupted();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) guidePool.downloadPool;
		try {
			// Two idle checks in a row are needed, 100 ms apart; a job that starts in between
			// resets the count.
			for (int idleChecks = 0; idleChecks < 2;) {
				Thread.sleep(100);
				// One active thread is this job itself.
				boolean idle = pool.getQueue().isEmpty() && pool.getActiveCount() <= 1;
				idleChecks = idle ? idleChecks + 1 : 0;
			}
		} catch (InterruptedException e) {
			return false;
		}
		// A shut-down pool means the download was stopped.
		return !pool.isShutdown();
	}

	/** The column of the tile holding the longitude */
	private static int tileX(double longitude, int zoom) {
		// Tiles per side at this zoom; the shift needs a zoom of 0 to 30.
		int tiles = 1 << zoom;
		// For example, longitude 0 at zoom 1 gives 180 / 360 * 2 = column 1. Longitude 180 would
		// give 2 and is clamped to 1.
		int x = (int) Math.floor((longitude + 180) / 360 * tiles);
		return Math.max(0, Math.min(tiles - 1, x));
	}

	/** The row of the tile holding the latitude (row 0 is the north) */
	private static int tileY(double latitude, int zoom) {
		int tiles = 1 << zoom;
		double radians = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		// The Web Mercator row: latitude 0 at zoom 1 gives (1 - 0) / 2 * 2 = row 1.
		int y = (int) Math.floor((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * tiles);
		return Math.max(0, Math.min(tiles - 1, y));
	}
}
