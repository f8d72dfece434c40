/*
 * Stand-in for EdgeFilter of the image filter library (com.imaging): edge detection. Each pixel becomes the grey
 * of the Sobel gradient of the brightness (0.299 r + 0.587 g + 0.114 b) around it, clamped to 255: flat parts turn
 * black, edges light. Pixels past the border repeat the border; alpha is kept.
 */
package com.imaging.filters;

public class EdgeFilter extends PhotoFilter {

	@Override
	protected void filterPixels(int[] pixels, int width, int height) {
		int[] luma = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int color = pixels[i];
			luma[i] = (299 * ((color >> 16) & 0xff) + 587 * ((color >> 8) & 0xff) + 114 * (color & 0xff)) / 1000;
		}
		for (int y = 0; y < height; y++) {
			int up = Math.max(y - 1, 0) * width, row = y * width, down = Math.min(y + 1, height - 1) * width;
			for (int x = 0; x < width; x++) {
				int left = Math.max(x - 1, 0), right = Math.min(x + 1, width - 1);
				int gx = luma[up + right] + 2 * luma[row + right] + luma[down + right]
						- luma[up + left] - 2 * luma[row + left] - luma[down + left];
				int gy = luma[down + left] + 2 * luma[down + x] + luma[down + right]
						- luma[up + left] - 2 * luma[up + x] - luma[up + right];
				int grey = Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
				pixels[row + x] = (pixels[row + x] & 0xff000000) | (grey << 16) | (grey << 8) | grey;
			}
		}
	}
}
