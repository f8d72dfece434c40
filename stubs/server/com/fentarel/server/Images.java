/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): the image handler's formats and blank images.
 */
package com.fentarel.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Images {

	private static final Pattern FORMAT = Pattern.compile("t?icon(\\d+)x(\\d+|Aspect)");

	/** The image scaled to a format such as ticon60x60 or icon350xAspect (350 wide, aspect kept), as PNG */
	static byte[] format(byte[] image, String format) throws IOException, FentarelServer.ApiError {
		Matcher matcher = FORMAT.matcher(format);
		if (!matcher.matches())
			throw new FentarelServer.ApiError(400, "ArgumentException", "Unknown format " + format);
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
		int width = Integer.parseInt(matcher.group(1));
		int height = matcher.group(2).equals("Aspect") ? Math.max(1, width * source.getHeight() / source.getWidth())
				: Integer.parseInt(matcher.group(2));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		return png(scaled);
	}

	/** A blank image of one colour, as PNG */
	static byte[] blank(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		try {
			return png(image);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
