/*
 * Stand-in for PhotoFilter of the image filter library (com.imaging): a small working replacement. Only the filters
 * Original, InvertFilter, GreenFilter and Sepia are written; each changes the pixels one by one.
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
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = filterPixel(pixels[i]);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap == image.getImage() ? image : new AndroidImage(bitmap);
	}

	/**
	 * Returns the filtered colour (ARGB) of one pixel.
	 */
	protected abstract int filterPixel(int color);
}
