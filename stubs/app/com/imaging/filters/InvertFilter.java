/*
 * Stand-in for InvertFilter of the image filter library (com.imaging): the negative, 255 - c for red, green and
 * blue; alpha is kept.
 */
package com.imaging.filters;

public class InvertFilter extends PhotoFilter {

	@Override
	protected int filterPixel(int color) {
		return (color & 0xff000000) | (~color & 0x00ffffff);
	}
}
