/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): uploaded images and videos; videos are served
 * under /videos/<videoId>.mp4.
 */
package com.fentarel.server;

import com.fentarel.server.FentarelServer.ApiError;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Media {

	static void register(FentarelServer server) {
		server.addOperation("UploadImage", call -> {
			call.user();
			return new JSONObject().put("MediaId", addImage(server, call.body));
		});
		server.addOperation("UploadVideo", call -> {
			call.user();
			if (call.body.length == 0)
				throw new ApiError(400, "ArgumentException", "No video sent");
			long videoId = server.newId();
			server.videos.put(videoId, call.body);
			long thumbnailId = server.addMedia(Images.blank(320, 240, Color.DARK_GRAY));
			server.videoThumbnails.put(videoId, thumbnailId);
			return new JSONObject().put("VideoId", videoId).put("ThumbnailMediaId", thumbnailId);
		});
		server.addOperation("GetVideoUrl", call -> {
			long videoId = call.longParam("VideoId");
			if (!server.videos.containsKey(videoId))
				throw new ApiError(404, "NotFoundException", "No video " + videoId);
			return new JSONObject().put("Url", server.getUrl() + "videos/" + videoId + ".mp4");
		});
		server.addFolder("videos", call -> {
			byte[] video = call.path.matches("\\d{1,18}\\.mp4") ? server.videos.get(Long.valueOf(call.path.split("\\.")[0]))
					: null;
			if (video == null)
				throw new ApiError(404, "NotFoundException", "No video " + call.path);
			return video;
		});
	}

	/** Stores an image (PNG or JPEG bytes) as media; its media id, an error if it is no image */
	static long addImage(FentarelServer server, byte[] image) throws ApiError {
		size(image);
		return server.addMedia(image);
	}

	/** Width and height of an image, an error if it is no image */
	static int[] size(byte[] data) throws ApiError {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image != null)
				return new int[] { image.getWidth(), image.getHeight() };
		} catch (IOException e) {
		}
		throw new ApiError(400, "ArgumentException", "Not an image");
	}
}
