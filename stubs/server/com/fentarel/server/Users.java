/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): accounts and log-in, profiles, follows,
 * positions, statuses and settings, and the search for people.
 */
package com.fentarel.server;

import com.fentarel.server.FentarelServer.ApiError;
import com.fentarel.server.FentarelServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

class Users {

	/** Privacy of a postcard or footprint that everyone sees; 0 is friends only (the users who follow its owner) */
	static final int PUBLIC = 1;

	static void register(FentarelServer server) {
		server.addOperation("Login", call -> {
			for (JSONObject user : server.users.values()) {
				if (user.getString("UserName").equals(call.param("UserName"))
						&& user.getString("Password").equals(call.param("Password"))) {
					String token = UUID.randomUUID().toString();
					server.sessions.put(token, user);
					return new JSONObject().put("Token", token).put("User", publicUser(server, user));
				}
			}
			throw new ApiError(401, "AuthenticationException", "Wrong user name or password");
		});
		server.addOperation("GetUser", call -> {
			JSONObject user = get(server, call.longParam("UserId"));
			JSONObject viewer = loggedUser(call);
			long viewerId = viewer == null ? -1 : viewer.getLong("UserId");
			JSONObject result = publicUser(server, user);
			if (viewer == user && user.has("Settings"))
				result.put("Settings", user.getJSONObject("Settings"));
			return result.put("IsFollowed", follows(server, viewerId, user.getLong("UserId")))
					.put("IsFollower", follows(server, user.getLong("UserId"), viewerId));
		});
		server.addOperation("GetFollows", call -> users(server, call, false));
		server.addOperation("GetFollowers", call -> users(server, call, true));
		server.addOperation("Follow", call -> {
			long userId = call.user().getLong("UserId");
			follow(server, userId, call.longParam("UserId"));
			return FentarelServer.success().put("FollowsCount", followed(server, userId, false).size());
		});
		server.addOperation("Unfollow", call -> {
			long userId = call.user().getLong("UserId");
			long followedId = get(server, call.longParam("UserId")).getLong("UserId");
			server.follows.removeIf(follow -> follow[0] == userId && follow[1] == followedId);
			return FentarelServer.success().put("FollowsCount", followed(server, userId, false).size());
		});
		server.addOperation("SaveUserPosition", call -> {
			JSONObject user = call.user();
			double latitude = doubleParam(call, "Latitude");
			double longitude = doubleParam(call, "Longitude");
			user.put("CurrentLocation", call.param("Location", ""));
			user.put("CurrentPosition", new JSONArray().put(latitude).put(longitude));
			return FentarelServer.success();
		});
		server.addOperation("SaveStatus", call -> {
			call.user().put("Status", call.param("Status"));
			return FentarelServer.success();
		});
		server.addOperation("SaveUserSettings", call -> {
			JSONObject settings = new JSONObject();
			for (String name : new String[] { "FacebookStatus", "FacebookFootprints", "FacebookBreadcrumbs" })
				settings.put(name, Boolean.parseBoolean(call.param(name)));
			call.user().put("Settings", settings);
			return FentarelServer.success();
		});
		server.addOperation("SearchUsers", call -> {
			// users whose full name or user name contains each of the keywords, in the order they joined
			String[] keywords = call.param("Keywords").toLowerCase().trim().split("\\s+");
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (JSONObject user : new TreeMap<Long, JSONObject>(server.users).values()) {
				String names = (user.getString("FullName") + " " + user.getString("UserName")).toLowerCase();
				boolean matches = true;
				for (String keyword : keywords)
					matches &= names.contains(keyword);
				if (matches)
					result.add(publicUser(server, user));
			}
			return FentarelServer.array(result);
		});
	}

	static long add(FentarelServer server, String userName, String password, String firstName, String lastName) {
		long userId = server.newId();
		try {
			JSONObject user = new JSONObject().put("UserId", userId).put("UserName", userName).put("Password", password)
					.put("FirstName", firstName).put("LastName", lastName).put("FullName", firstName + " " + lastName)
					.put("IsFacebookOnly", false).put("Css", "").put("Flags", "").put("CountryId", 0);
			server.users.put(userId, user);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return userId;
	}

	/** The user as others see him: without the password and settings, with his follow counts */
	static JSONObject publicUser(FentarelServer server, JSONObject user) throws Exception {
		JSONObject result = new JSONObject(user.toString());
		result.remove("Password");
		result.remove("Settings");
		long userId = user.getLong("UserId");
		result.put("FollowsCount", followed(server, userId, false).size())
				.put("FollowersCount", followed(server, userId, true).size());
		return result;
	}

	/** The user with that id, or a not-found error */
	static JSONObject get(FentarelServer server, long userId) throws ApiError {
		JSONObject user = server.users.get(userId);
		if (user == null)
			throw new ApiError(404, "NotFoundException", "No user " + userId);
		return user;
	}

	/** The logged user when the call carries a token (an error if it is not valid), else null */
	static JSONObject loggedUser(Call call) throws ApiError {
		return call.params.containsKey("Token") ? call.user() : null;
	}

	/** The user follows the other (no change if he does already) */
	static void follow(FentarelServer server, long userId, long followedId) throws ApiError {
		get(server, userId);
		get(server, followedId);
		if (userId == followedId)
			throw new ApiError(400, "ArgumentException", "A user can't follow himself");
		if (!follows(server, userId, followedId))
			server.follows.add(new long[] { userId, followedId });
	}

	static boolean follows(FentarelServer server, long userId, long followedId) {
		for (long[] follow : server.follows)
			if (follow[0] == userId && follow[1] == followedId)
				return true;
		return false;
	}

	/** Whether the viewer may see a postcard or footprint: his own, public, or friends-only of a user he follows */
	static boolean canSee(FentarelServer server, JSONObject item, long viewerId) throws Exception {
		long ownerId = item.getLong("UserId");
		return ownerId == viewerId || item.getInt("Privacy") == PUBLIC || follows(server, viewerId, ownerId);
	}

	/** The ids of the users that the user follows, or of his followers, in the order the follows were made */
	static List<Long> followed(FentarelServer server, long userId, boolean followers) {
		List<Long> result = new ArrayList<Long>();
		for (long[] follow : server.follows)
			if (follow[followers ? 1 : 0] == userId)
				result.add(follow[followers ? 0 : 1]);
		return result;
	}

	/** A page of the users that UserId follows, or of his followers */
	private static Object users(FentarelServer server, Call call, boolean followers) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (long userId : followed(server, get(server, call.longParam("UserId")).getLong("UserId"), followers))
			result.add(publicUser(server, server.users.get(userId)));
		return FentarelServer.array(FentarelServer.page(result, call));
	}

	private static double doubleParam(Call call, String name) throws ApiError {
		try {
			double value = Double.parseDouble(call.param(name));
			if (!Double.isNaN(value) && !Double.isInfinite(value))
				return value;
		} catch (NumberFormatException e) {
		}
		throw new ApiError(400, "ArgumentException", "Not a number: " + name);
	}
}
