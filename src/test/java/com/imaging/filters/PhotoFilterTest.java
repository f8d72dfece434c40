/*
 * Runs each photo filter on small bitmaps and checks the pixels: one-pixel pictures for filters
 * that map each colour on its own, and a 40 x 30 picture split into two colours for the edge and
 * frosted window filters, whose results depend on neighbouring pixels. The filters write into the
 * bitmap wrapped by AndroidImage, so results are read back from that bitmap.
 */
package com.imaging.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.imaging.core.AndroidImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFilterTest {

	/** A 40x30 picture, left half one colour, right half the other */
	private static Bitmap picture(int left, int right) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				bitmap.setPixel(x, y, x < 20 ? left : right);
		return bitmap;
	}

	/** The filtered colour of a one-pixel picture */
	private static int filter(PhotoFilter filter, int color) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, color);
		AndroidImage image = new AndroidImage(bitmap);
		// process must return the image it was given; the bitmap is read afterwards because the
		// filter changes it in place.
		assertSame(image, filter.process(image));
		return bitmap.getPixel(0, 0);
	}

	@Test
	public void pixelByPixelFiltersChangeEachColourByTheirRule() {
		int color = Color.rgb(100, 150, 250);
		assertEquals(color, filter(new Original(), color));
		// Invert gives 255 - c per channel: 100, 150, 250 become 155, 105, 5.
		assertEquals(Color.rgb(155, 105, 5), filter(new InvertFilter(), color));
		assertEquals(Color.rgb(0, 150, 0), filter(new GreenFilter(), color));
		// 0.393 r + 0.769 g + 0.189 b, 0.349 r + 0.686 g + 0.168 b, 0.272 r + 0.534 g + 0.131 b, at most 255
		assertEquals(Color.rgb(39, 34, 27), filter(new Sepia(), Color.rgb(100, 0, 0)));
		assertEquals(Color.rgb(255, 240, 187), filter(new Sepia(), Color.rgb(200, 200, 200)));
		// 128 + 1.5 (c - 128) within 0..255
		assertEquals(Color.rgb(86, 161, 255), filter(new TomFilter(), color));
		assertEquals(Color.rgb(0, 128, 236), filter(new TomFilter(), Color.rgb(10, 128, 200)));
	}

	@Test
	public void edgeFilterLightsTheEdgesAndBlackensTheFlatParts() {
		Bitmap bitmap = picture(Color.BLACK, Color.WHITE);
		new EdgeFilter().process(new AndroidImage(bitmap));

		for (int x = 0; x < 40; x++) {
			// Only columns 19 and 20, one on each side of the colour change, turn white; row 0 is
			// checked as well as row 15, so the top border row must follow the same rule as the
			// middle.
			int expected = x == 19 || x == 20 ? Color.WHITE : Color.BLACK;
			assertEquals("x=" + x, expected, bitmap.getPixel(x, 0));
			assertEquals("x=" + x, expected, bitmap.getPixel(x, 15));
		}
		Bitmap grey = picture(Color.GRAY, Color.GRAY);
		new EdgeFilter().process(new AndroidImage(grey));
		assertEquals(Color.BLACK, grey.getPixel(20, 15));
	}

	@Test
	public void frostyWindowFilterScattersNearbyPixelsAndLightensThem() {
		Bitmap bitmap = picture(Color.rgb(0, 100, 255), Color.RED);
		new FrostyWindowFilter().process(new AndroidImage(bitmap));

		// c + (255 - c) / 4
		int frostedLeft = Color.rgb(63, 138, 255), frostedRight = Color.rgb(255, 63, 63);
		boolean scattered = false;
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				int color = bitmap.getPixel(x, y);
				// Pixels at least RADIUS from the boundary keep their own side's frosted colour;
				// nearer ones may take either, and scattered records whether any took the other
				// side's.
				if (x < 20 - FrostyWindowFilter.RADIUS)
					assertEquals(frostedLeft, color);
				else if (x >= 20 + FrostyWindowFilter.RADIUS)
					assertEquals(frostedRight, color);
				else
					assertTrue(color == frostedLeft || color == frostedRight);
				scattered |= (x < 20) != (color == frostedLeft);
			}
		}
		assertTrue(scattered);
	}
}
