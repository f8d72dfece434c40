/*
 * Stand-in for FrostyWindowFilter of the image filter library (com.imaging): the picture as seen through frosted
 * glass. Each pixel takes the colour of a pixel picked at random within RADIUS of it (inside the picture; the same
 * picks for every picture of a size), and red, green and blue are then lightened a quarter of the way to white,
 * c + (255 - c) / 4; alpha is kept.
 */
package com.imaging.filters;

import java.util.Random;

public class FrostyWindowFilter extends PhotoFilter {

	static final int RADIUS = 3;

	@Override
	protected void filterPixels(int[] pixels, int width, int height) {
		int[] source = pixels.clone();
		Random random = new Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = Math.max(0, Math.min(width - 1, x + random.nextInt(2 * RADIUS + 1) - RADIUS));
				int sy = Math.max(0, Math.min(height - 1, y + random.nextInt(2 * RADIUS + 1) - RADIUS));
				int color = source[sy * width + sx];
				int r = frost((color >> 16) & 0xff);
				int g = frost((color >> 8) & 0xff);
				int b = frost(color & 0xff);
				pixels[y * width + x] = (source[y * width + x] & 0xff000000) | (r << 16) | (g << 8) | b;
			}
		}
	}

	private static int frost(int value) {
		return value + (255 - value) / 4;
	}
}
