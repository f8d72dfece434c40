/*
 * Pairs a small bitmap with the filter chosen for it.
 */
package com.fentarel.android.model;

import android.graphics.Bitmap;

import com.imaging.filters.PhotoFilter;

public class PhotoEditHolder {

	public Bitmap smallImage;
	public PhotoFilter imageFilter;
}
