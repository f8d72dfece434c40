/*
 * Stand-in for GreenFilter of the image filter library (com.imaging): keeps the green channel and drops red and
 * blue; alpha is kept.
 */
package com.imaging.filters;

public class GreenFilter extends PhotoFilter {

	@Override
	protected int filterPixel(int color) {
		return color & 0xff00ff00;
	}
}
