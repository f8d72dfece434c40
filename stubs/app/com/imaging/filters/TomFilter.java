/*
 * Stand-in for TomFilter of the image filter library (com.imaging): the library's name says nothing of its rule, so
 * here it tones the picture up: red, green and blue are stretched away from the middle grey, 128 + 1.5 * (c - 128),
 * clamped to 0..255; alpha is kept.
 */
package com.imaging.filters;

public class TomFilter extends PhotoFilter {

	@Override
	protected int filterPixel(int color) {
		int r = stretch((color >> 16) & 0xff);
		int g = stretch((color >> 8) & 0xff);
		int b = stretch(color & 0xff);
		return (color & 0xff000000) | (r << 16) | (g << 8) | b;
	}

	private static int stretch(int value) {
		return Math.max(0, Math.min(255, 128 + (value - 128) * 3 / 2));
	}
}
