/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): postcards (breadcrumbs) and their comments,
 * and the date and position formats of the operations.
 */
package com.fentarel.server;

import com.fentarel.server.FentarelServer.ApiError;
import com.fentarel.server.FentarelServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class Postcards {

	static void register(FentarelServer server) {
		server.addOperation("GetBreadcrumbs", call -> {
			long userId = Users.get(server, call.longParam("UserId")).getLong("UserId");
			String type = call.param("Type", "");
			JSONObject viewer = Users.loggedUser(call);
			long viewerId = viewer == null ? -1 : viewer.getLong("UserId");
			List<Long> followed = Users.followed(server, userId, false);
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (JSONObject breadcrumb : server.breadcrumbs) {
				long ownerId = breadcrumb.getLong("UserId");
				boolean wanted;
				if (type.isEmpty())
					wanted = ownerId == userId && Users.canSee(server, breadcrumb, viewerId);
				else if (type.equals("Public"))
					wanted = breadcrumb.getInt("Privacy") == Users.PUBLIC;
				else if (type.equals("Network"))
					wanted = followed.contains(ownerId) && Users.canSee(server, breadcrumb, userId);
				else
					throw new ApiError(400, "ArgumentException", "Unknown type " + type);
				if (wanted)
					result.add(answer(server, breadcrumb));
			}
			result.sort((a, b) -> {
				int byDate = b.optString("CreatedOn").compareTo(a.optString("CreatedOn"));
				return byDate != 0 ? byDate : Long.compare(b.optLong("BreadcrumbId"), a.optLong("BreadcrumbId"));
			});
			return FentarelServer.array(FentarelServer.page(result, call));
		});
		server.addOperation("SaveBreadcrumb", call -> answer(server, add(server, call.user().getLong("UserId"),
				call.param("Name"), call.param("Description", ""), call.param("Tags", ""), call.param("Location", ""),
				position(call.param("Position")), (int) call.longParam("Privacy"), date(call, "CreatedOn"),
				call.longParam("ImageId", 0), call.longParam("VideoId", 0), (int) call.longParam("Width", 0),
				(int) call.longParam("Height", 0))));
		server.addOperation("DeleteBreadcrumb", call -> {
			JSONObject breadcrumb = get(server, call.longParam("BreadcrumbId"));
			if (breadcrumb.getLong("UserId") != call.user().getLong("UserId"))
				throw new ApiError(403, "AuthorizationException", "Not your postcard");
			server.breadcrumbs.remove(breadcrumb);
			server.comments.removeIf(comment -> comment.optLong("BreadcrumbId") == breadcrumb.optLong("BreadcrumbId"));
			return FentarelServer.success();
		});
		server.addOperation("GetBreadcrumbComments", call -> {
			visible(server, call);
			return comments(server, "BreadcrumbId", call.longParam("BreadcrumbId"));
		});
		server.addOperation("SaveBreadcrumbComment", call -> {
			visible(server, call);
			return addComment(server, "BreadcrumbId", call.longParam("BreadcrumbId"), call.user().getLong("UserId"),
					call.param("Content"));
		});
	}

	/** Stores a postcard; an image (imageId, a media id) or a video (videoId) is optional: 0 */
	static JSONObject add(FentarelServer server, long userId, String name, String description, String tags,
			String location, JSONArray position, int privacy, String createdOn, long imageId, long videoId, int width,
			int height) throws Exception {
		Users.get(server, userId);
		if (privacy != 0 && privacy != Users.PUBLIC)
			throw new ApiError(400, "ArgumentException", "Privacy is 0 (friends only) or 1 (public)");
		JSONObject breadcrumb = new JSONObject().put("BreadcrumbId", server.newId()).put("UserId", userId)
				.put("Name", name).put("Description", description).put("Tags", tags).put("Location", location)
				.put("Position", position).put("Privacy", privacy).put("RatingCount", 0).put("CreatedOn", createdOn);
		if (imageId > 0 || videoId > 0) {
			Long mediaId = imageId > 0 ? Long.valueOf(imageId) : server.videoThumbnails.get(videoId);
			if (mediaId == null || !server.media.containsKey(mediaId))
				throw new ApiError(400, "ArgumentException", imageId > 0 ? "No image " + imageId : "No video " + videoId);
			if (width <= 0 || height <= 0) {
				int[] size = Media.size(server.media.get(mediaId));
				width = size[0];
				height = size[1];
			}
			breadcrumb.put("ImageId", imageId > 0 ? imageId : videoId).put("Image", new JSONObject().put("Width", width)
					.put("Height", height).put("Type", imageId > 0 ? "Image" : "Video"));
		}
		server.breadcrumbs.add(breadcrumb);
		return breadcrumb;
	}

	/** For FentarelServer.addBreadcrumb: a postcard made now, with an image (PNG or JPEG bytes) or none (null) */
	static long add(FentarelServer server, long userId, String name, String location, double latitude,
			double longitude, int privacy, byte[] image) {
		try {
			return add(server, userId, name, "", "", location, new JSONArray().put(latitude).put(longitude), privacy,
					now(), image == null ? 0 : Media.addImage(server, image), 0, 0, 0).getLong("BreadcrumbId");
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** For FentarelServer.addBreadcrumbComment */
	static long addComment(FentarelServer server, long breadcrumbId, long userId, String content) {
		try {
			get(server, breadcrumbId);
			return addComment(server, "BreadcrumbId", breadcrumbId, userId, content).getLong("CommentId");
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The postcard as the app reads it: with its comment count */
	private static JSONObject answer(FentarelServer server, JSONObject breadcrumb) throws Exception {
		return new JSONObject(breadcrumb.toString()).put("CommentCount",
				comments(server, "BreadcrumbId", breadcrumb.getLong("BreadcrumbId")).length());
	}

	private static JSONObject get(FentarelServer server, long breadcrumbId) throws Exception {
		for (JSONObject breadcrumb : server.breadcrumbs)
			if (breadcrumb.getLong("BreadcrumbId") == breadcrumbId)
				return breadcrumb;
		throw new ApiError(404, "NotFoundException", "No postcard " + breadcrumbId);
	}

	/** The postcard BreadcrumbId, or an error when the logged user (if any) may not see it */
	private static JSONObject visible(FentarelServer server, Call call) throws Exception {
		JSONObject breadcrumb = get(server, call.longParam("BreadcrumbId"));
		JSONObject viewer = Users.loggedUser(call);
		if (!Users.canSee(server, breadcrumb, viewer == null ? -1 : viewer.getLong("UserId")))
			throw new ApiError(403, "AuthorizationException", "Postcard not visible");
		return breadcrumb;
	}

	/** The comments on a subject (key BreadcrumbId or FootprintImageId), oldest first */
	static JSONArray comments(FentarelServer server, String key, long subjectId) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject comment : server.comments)
			if (comment.optLong(key, -1) == subjectId)
				result.put(comment(server, comment));
		return result;
	}

	static JSONObject addComment(FentarelServer server, String key, long subjectId, long userId, String content)
			throws Exception {
		Users.get(server, userId);
		if (content.trim().isEmpty())
			throw new ApiError(400, "ArgumentException", "Empty comment");
		JSONObject comment = new JSONObject().put("CommentId", server.newId()).put(key, subjectId).put("UserId", userId)
				.put("Content", content).put("CreatedOn", now());
		server.comments.add(comment);
		return comment(server, comment);
	}

	/** A comment as the app reads it: with its author's name */
	private static JSONObject comment(FentarelServer server, JSONObject comment) throws Exception {
		JSONObject author = server.users.get(comment.getLong("UserId"));
		return new JSONObject(comment.toString()).put("UserFullName", author == null ? "" : author.getString("FullName"));
	}

	/** Now in UTC, in the operations' date format */
	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** The date parameter (yyyy-MM-ddTHH:mm:ss), or now when it is not sent */
	static String date(Call call, String name) throws ApiError {
		String date = call.param(name, null);
		if (date == null)
			return now();
		if (!date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"))
			throw new ApiError(400, "ArgumentException", name + " is not yyyy-MM-ddTHH:mm:ss: " + date);
		return date;
	}

	/** The text "lat,lon" as [lat, lon] */
	static JSONArray position(String text) throws Exception {
		String[] parts = text.split(",");
		try {
			if (parts.length == 2) {
				double latitude = Double.parseDouble(parts[0].trim());
				double longitude = Double.parseDouble(parts[1].trim());
				if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)
					return new JSONArray().put(latitude).put(longitude);
			}
		} catch (NumberFormatException e) {
		}
		throw new ApiError(400, "ArgumentException", "Position is not lat,lon: " + text);
	}
}
