/*
 * Checks that runFileExpecter predicts how many tiles a zoom range and a north, south, east, west
 * box take, then runs main with the same range and box and compares that number with the files
 * written under the tile folder.
 */
package com.fentarel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fentarel.android.AppFixture;
import com.fentarel.android.Config;
import com.fentarel.android.model.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OSMMapTilePackagerTest {

	/**
	 * Counts plain files below folder at any depth; a null listing, as for a missing folder,
	 * counts as zero.
	 */
	private static int countFiles(File folder) {
		int count = 0;
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			count += files[i].isDirectory() ? countFiles(files[i]) : 1;
		return count;
	}

	@Test
	public void theTilesCountedAreTheTilesWritten() throws Exception {
		// the whole world: 1 tile at zoom 0, 4 at zoom 1
		assertEquals(5, OSMMapTilePackager.runFileExpecter(0, 1, 85.0, -85.0, 180.0, -180.0));
		// a box within one tile at zoom 10; another on 2 x 2 tiles at zoom 10 and 2 x 3 at zoom 11
		assertEquals(1, OSMMapTilePackager.runFileExpecter(10, 10, -21.1, -21.2, -175.1, -175.2));
		assertEquals(4 + 6, OSMMapTilePackager.runFileExpecter(10, 11, -21.1, -21.3, -175.7, -175.9));

		AppFixture.start();
		File tiles = new File(Environment.getExternalStorageDirectory(), "tourismradio/maps/tiles/Mapnik");
		Guide guide = new Guide();
		OSMMapTilePackager.main(guide, false, new String[] { "-u", Config.TILE_URL, "-t", tiles.getPath(), "-d",
				"cape.zip", "-zmax", "13", "-zmin", "11", "-fa", ".tile", "-n", "-21.1", "-s", "-21.3", "-e",
				"-175.1", "-w", "-175.4" });
		assertEquals(OSMMapTilePackager.runFileExpecter(11, 13, -21.1, -21.3, -175.1, -175.4), countFiles(tiles));
		// A tile of zoom 13, the -zmax value, is written with the .tile suffix given by -fa and is
		// not empty.
		assertTrue(new File(tiles, "13/106/4589.png.tile").length() > 0);
	}
}
