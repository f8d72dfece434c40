/*
 * Stand-in for PhotoFilter of the image filter library (com.imaging): a small working replacement. Only the filters
 * TomFilter, EdgeFilter, FrostyWindowFilter, GreenFilter, InvertFilter, Original and Sepia are written (the first
 * five of PhotoEditActivity's list come before Original, which its gallery selects at index 5); most change the
 * pixels one by one, EdgeFilter and FrostyWindowFilter look at the neighbours.
 */
package com.imaging.filters;

import android.graphics.Bitmap;

import com.imaging.core.AndroidImage;

public abstract class PhotoFilter {

	/**
	 * Filters the image. A mutable ARGB_8888 bitmap (what PhotoEditActivity passes: a fresh copy) is changed in
	 * place and the same wrapper is returned; any other bitmap is left alone and a filtered copy is returned.
	 */
	public AndroidImage process(AndroidImage image) {
		Bitmap bitmap = image.getImage();
		if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		filterPixels(pixels, width, height);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap == image.getImage() ? image : new AndroidImage(bitmap);
	}

	/**
	 * Filters the pixels (ARGB, row by row) in place: each one by filterPixel, unless a filter looks at the
	 * neighbours.
	 */
	protected void filterPixels(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = filterPixel(pixels[i]);
		}
	}

	/**
	 * Returns the filtered colour (ARGB) of one pixel; unchanged unless a filter says otherwise.
	 */
	protected int filterPixel(int color) {
		return color;
	}
}
