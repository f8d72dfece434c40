/*
 * Stand-in for the Original filter of the image filter library (com.imaging): leaves every pixel as it is, so the
 * result is an unchanged copy of the picture (PhotoEditActivity always passes a fresh copy).
 */
package com.imaging.filters;

public class Original extends PhotoFilter {

	@Override
	protected int filterPixel(int color) {
		return color;
	}
}
