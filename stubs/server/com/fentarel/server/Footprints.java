/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): footprints (recorded trips) with their points,
 * their images and videos, and the comments on these.
 */
package com.fentarel.server;

import com.fentarel.server.FentarelServer.ApiError;
import com.fentarel.server.FentarelServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Footprints {

	static void register(FentarelServer server) {
		server.addOperation("GetFootprints", call -> {
			long viewerId = viewerId(call);
			long userId = call.params.containsKey("UserId") ? Users.get(server, call.longParam("UserId")).getLong("UserId")
					: call.user().getLong("UserId");
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (JSONObject footprint : server.footprints)
				if (footprint.getLong("UserId") == userId && Users.canSee(server, footprint, viewerId))
					result.add(0, footprint);
			return FentarelServer.array(result);
		});
		server.addOperation("SaveFootprint", call -> {
			JSONObject footprint = new JSONObject().put("FootprintId", server.newId())
					.put("UserId", call.user().getLong("UserId")).put("Name", call.param("Name"))
					.put("Description", call.param("Description", "")).put("Tags", call.param("Tags", ""))
					.put("Privacy", privacy(call)).put("Guid", call.param("Guid", "")).put("State", call.longParam("State", 0));
			server.footprints.add(footprint);
			return footprint;
		});
		server.addOperation("DeleteFootprint", call -> {
			JSONObject footprint = own(server, call);
			long footprintId = footprint.getLong("FootprintId");
			server.footprints.remove(footprint);
			server.footprintPoints.removeIf(point -> point.optLong("FootprintId") == footprintId);
			for (JSONObject image : images(server, footprintId)) {
				server.footprintImages.remove(image);
				server.comments.removeIf(comment -> comment.optLong("FootprintImageId", -1) == image.optLong("FootprintImageId"));
			}
			return FentarelServer.success();
		});
		server.addOperation("GetFootprintPoints", call -> {
			long footprintId = visible(server, call, get(server, call.longParam("FootprintId"))).getLong("FootprintId");
			JSONArray result = new JSONArray();
			for (JSONObject point : server.footprintPoints)
				if (point.getLong("FootprintId") == footprintId)
					result.put(point);
			return result;
		});
		server.addOperation("SaveFootprintPoint", call -> addPoint(server, own(server, call).getLong("FootprintId"),
				Postcards.position(call.param("Position")), Postcards.date(call, "RecordedOn"), call.longParam("Timezone", 0),
				Boolean.parseBoolean(call.param("Flags", "false")), Boolean.parseBoolean(call.param("IsFinal", "false"))));
		server.addOperation("GetFootprintImages", call -> FentarelServer.array(images(server,
				visible(server, call, get(server, call.longParam("FootprintId"))).getLong("FootprintId"))));
		server.addOperation("SaveFootprintImage", call -> {
			own(server, call);
			JSONObject image = addImage(server, call, Media.addImage(server, call.body), 0);
			return image.put("IsFinal", Boolean.parseBoolean(call.param("IsFinal", "true")));
		});
		server.addOperation("SaveFootprintVideo", call -> {
			long videoId = call.longParam("VideoId");
			Long thumbnailId = server.videoThumbnails.get(videoId);
			if (thumbnailId == null)
				throw new ApiError(400, "ArgumentException", "No video " + videoId);
			return addImage(server, call, thumbnailId, videoId);
		});
		server.addOperation("GetFootprintImageComments", call -> {
			long imageId = visibleImage(server, call).getLong("FootprintImageId");
			return Postcards.comments(server, "FootprintImageId", imageId);
		});
		server.addOperation("SaveFootprintImageComment", call -> {
			long imageId = visibleImage(server, call).getLong("FootprintImageId");
			return Postcards.addComment(server, "FootprintImageId", imageId, call.user().getLong("UserId"),
					call.param("Content"));
		});
	}

	/** For FentarelServer.addFootprint */
	static long add(FentarelServer server, long userId, String name, int privacy) {
		try {
			Users.get(server, userId);
			if (privacy != 0 && privacy != Users.PUBLIC)
				throw new ApiError(400, "ArgumentException", "Privacy is 0 (friends only) or 1 (public)");
			JSONObject footprint = new JSONObject().put("FootprintId", server.newId()).put("UserId", userId)
					.put("Name", name).put("Description", "").put("Tags", "").put("Privacy", privacy)
					.put("Guid", java.util.UUID.randomUUID().toString()).put("State", 1);
			server.footprints.add(footprint);
			return footprint.getLong("FootprintId");
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** For FentarelServer.addFootprintPoint: a point recorded now */
	static long addPoint(FentarelServer server, long footprintId, double latitude, double longitude) {
		try {
			get(server, footprintId);
			return addPoint(server, footprintId, new JSONArray().put(latitude).put(longitude), Postcards.now(), 0, false,
					false).getLong("FootprintPointId");
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static JSONObject addPoint(FentarelServer server, long footprintId, JSONArray position, String recordedOn,
			long timezone, boolean flags, boolean isFinal) throws Exception {
		JSONObject point = new JSONObject().put("FootprintPointId", server.newId()).put("FootprintId", footprintId)
				.put("Position", position).put("RecordedOn", recordedOn).put("Timezone", timezone).put("Flags", flags)
				.put("IsFinal", isFinal);
		server.footprintPoints.add(point);
		return point;
	}

	/** Adds an image (its media id) or a video (videoId, and its thumbnail as media id) to the footprint */
	private static JSONObject addImage(FentarelServer server, Call call, long mediaId, long videoId) throws Exception {
		JSONObject image = new JSONObject().put("FootprintImageId", server.newId())
				.put("FootprintId", own(server, call).getLong("FootprintId")).put("MediaId", mediaId).put("VideoId", videoId)
				.put("Position", Postcards.position(call.param("Position"))).put("TakenOn", Postcards.date(call, "TakenOn"))
				.put("Description", call.param("Description", ""));
		server.footprintImages.add(image);
		return image;
	}

	private static List<JSONObject> images(FentarelServer server, long footprintId) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject image : server.footprintImages)
			if (image.getLong("FootprintId") == footprintId)
				result.add(image);
		return result;
	}

	private static JSONObject get(FentarelServer server, long footprintId) throws Exception {
		for (JSONObject footprint : server.footprints)
			if (footprint.getLong("FootprintId") == footprintId)
				return footprint;
		throw new ApiError(404, "NotFoundException", "No footprint " + footprintId);
	}

	/** The footprint FootprintId of the logged user, or an error */
	private static JSONObject own(FentarelServer server, Call call) throws Exception {
		JSONObject footprint = get(server, call.longParam("FootprintId"));
		if (footprint.getLong("UserId") != call.user().getLong("UserId"))
			throw new ApiError(403, "AuthorizationException", "Not your footprint");
		return footprint;
	}

	/** The footprint, or an error when the logged user (if any) may not see it */
	private static JSONObject visible(FentarelServer server, Call call, JSONObject footprint) throws Exception {
		if (!Users.canSee(server, footprint, viewerId(call)))
			throw new ApiError(403, "AuthorizationException", "Footprint not visible");
		return footprint;
	}

	/** The footprint image FootprintImageId, or an error when the logged user (if any) may not see it */
	private static JSONObject visibleImage(FentarelServer server, Call call) throws Exception {
		long imageId = call.longParam("FootprintImageId");
		for (JSONObject image : server.footprintImages)
			if (image.getLong("FootprintImageId") == imageId) {
				visible(server, call, get(server, image.getLong("FootprintId")));
				return image;
			}
		throw new ApiError(404, "NotFoundException", "No footprint image " + imageId);
	}

	private static long viewerId(Call call) throws Exception {
		JSONObject viewer = Users.loggedUser(call);
		return viewer == null ? -1 : viewer.getLong("UserId");
	}

	private static int privacy(Call call) throws ApiError {
		long privacy = call.longParam("Privacy", 0);
		if (privacy != 0 && privacy != Users.PUBLIC)
			throw new ApiError(400, "ArgumentException", "Privacy is 0 (friends only) or 1 (public)");
		return (int) privacy;
	}
}
