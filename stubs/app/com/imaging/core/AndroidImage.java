/*
 * Stand-in for AndroidImage of the image filter library (com.imaging): a small working replacement that wraps the
 * Bitmap a PhotoFilter works on.
 */
package com.imaging.core;

import android.graphics.Bitmap;

public class AndroidImage {

	private Bitmap image;

	public AndroidImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}
}
