/*
 * Stand-in for the Sepia filter of the image filter library (com.imaging): the usual sepia matrix, each channel
 * clamped to 255; alpha is kept.
 */
package com.imaging.filters;

public class Sepia extends PhotoFilter {

	@Override
	protected int filterPixel(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;

		int sepiaRed = clamp(0.393 * r + 0.769 * g + 0.189 * b);
		int sepiaGreen = clamp(0.349 * r + 0.686 * g + 0.168 * b);
		int sepiaBlue = clamp(0.272 * r + 0.534 * g + 0.131 * b);

		return (color & 0xff000000) | (sepiaRed << 16) | (sepiaGreen << 8) | sepiaBlue;
	}

	private static int clamp(double value) {
		return value > 255 ? 255 : (int) value;
	}
}
