/*
 * Stand-in for the Fentarel server, which cannot be had: a small working replacement on loopback that keeps its
 * state in memory. The app posts operations to /api/<Operation> as form parameters (Token names the logged user)
 * and gets JSON back with the keys the models' parse methods read; errors are an error status with
 * {"Type","Message"}. Images are served by /NewImg.ashx?mediaId=&format= in the formats the app asks for.
 */
package com.fentarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class FentarelServer {

	/** One API operation */
	public interface Operation {
		Object run(Call call) throws Exception;
	}

	/** An error answered with its status and a FentarelException object */
	public static class ApiError extends Exception {
		final int status;
		final String type;

		public ApiError(int status, String type, String message) {
			super(message);
			this.status = status;
			this.type = type;
		}
	}

	/** A request: its parameters (query and form), its body and the user its token names */
	public class Call {
		public final Map<String, String> params = new HashMap<String, String>();
		public byte[] body = new byte[0];
		/** For a folder: the path after /folder/ */
		public String path;

		public String param(String name) throws ApiError {
			String value = params.get(name);
			if (value == null)
				throw new ApiError(400, "ArgumentException", "Missing parameter " + name);
			return value;
		}

		public String param(String name, String defaultValue) {
			String value = params.get(name);
			return value == null ? defaultValue : value;
		}

		public long longParam(String name) throws ApiError {
			try {
				return Long.parseLong(param(name));
			} catch (NumberFormatException e) {
				throw new ApiError(400, "ArgumentException", "Not a number: " + name);
			}
		}

		public long longParam(String name, long defaultValue) throws ApiError {
			return params.containsKey(name) ? longParam(name) : defaultValue;
		}

		/** The logged user, or an authentication error */
		public JSONObject user() throws ApiError {
			JSONObject user = sessions.get(params.get("Token"));
			if (user == null)
				throw new ApiError(401, "AuthenticationException", "Not logged in");
			return user;
		}
	}

	private final HttpServer http;
	private final Map<String, Operation> operations = new HashMap<String, Operation>();
	private final Map<String, Operation> folders = new HashMap<String, Operation>();
	final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	final Map<Long, JSONObject> users = new HashMap<Long, JSONObject>();
	final Map<Long, byte[]> media = new HashMap<Long, byte[]>();
	public final Guides guides = new Guides(this);
	/** Follows as {follower's id, followed user's id}, in the order made */
	final List<long[]> follows = new ArrayList<long[]>();
	/** Postcards, footprints, their points and images, comments (on a BreadcrumbId or a FootprintImageId) */
	final List<JSONObject> breadcrumbs = new ArrayList<JSONObject>();
	final List<JSONObject> footprints = new ArrayList<JSONObject>();
	final List<JSONObject> footprintPoints = new ArrayList<JSONObject>();
	final List<JSONObject> footprintImages = new ArrayList<JSONObject>();
	final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** Uploaded videos (videoId to bytes) and their thumbnails (videoId to media id) */
	final Map<Long, byte[]> videos = new HashMap<Long, byte[]>();
	final Map<Long, Long> videoThumbnails = new HashMap<Long, Long>();
	private long nextId = 1000;

	/** Starts the server on 127.0.0.1 at the port (0: any free port) */
	public FentarelServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		Users.register(this);
		Guides.register(this);
		Postcards.register(this);
		Media.register(this);
		Footprints.register(this);
		http.start();
	}

	/** The address the app's Config.SERVER_URL takes */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public void addOperation(String name, Operation operation) {
		operations.put(name, operation);
	}

	/** Serves the paths under /folder/ (files, tiles...): the operation reads the rest of the path as Call.path */
	public void addFolder(String folder, Operation operation) {
		folders.put(folder, operation);
	}

	public synchronized long newId() {
		return nextId++;
	}

	/** Stores an image (PNG or JPEG bytes) under a new media id */
	public synchronized long addMedia(byte[] image) {
		long mediaId = newId();
		media.put(mediaId, image);
		return mediaId;
	}

	/** Adds a user who can log in; its server id */
	public synchronized long addUser(String userName, String password, String firstName, String lastName) {
		return Users.add(this, userName, password, firstName, lastName);
	}

	/** A copy of the stored user (with his settings and position), for the tests to look at */
	public synchronized JSONObject getUser(long userId) throws Exception {
		return new JSONObject(users.get(userId).toString());
	}

	/** The first user follows the second */
	public synchronized void addFollow(long userId, long followedUserId) {
		try {
			Users.follow(this, userId, followedUserId);
		} catch (ApiError e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Adds a postcard of the user made now, privacy 1 public or 0 friends only, with an image (PNG or JPEG bytes) or
	 * none (null); its id
	 */
	public synchronized long addBreadcrumb(long userId, String name, String location, double latitude, double longitude,
			int privacy, byte[] image) {
		return Postcards.add(this, userId, name, location, latitude, longitude, privacy, image);
	}

	/** Adds a comment of the user on the postcard; its id */
	public synchronized long addBreadcrumbComment(long breadcrumbId, long userId, String content) {
		return Postcards.addComment(this, breadcrumbId, userId, content);
	}

	/** Adds a closed footprint of the user, privacy 1 public or 0 friends only; its id */
	public synchronized long addFootprint(long userId, String name, int privacy) {
		return Footprints.add(this, userId, name, privacy);
	}

	/** Adds a point recorded now to the footprint; its id */
	public synchronized long addFootprintPoint(long footprintId, double latitude, double longitude) {
		return Footprints.addPoint(this, footprintId, latitude, longitude);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Call call = new Call();
		parseParams(exchange.getRequestURI().getRawQuery(), call.params);
		call.body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
			parseParams(new String(call.body, StandardCharsets.UTF_8), call.params);
		try {
			Object result;
			synchronized (this) {
				result = dispatch(path, call);
			}
			if (result instanceof byte[])
				send(exchange, 200, "application/octet-stream", (byte[]) result);
			else
				send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
		} catch (ApiError e) {
			sendError(exchange, e.status, e.type, e.getMessage());
		} catch (Exception e) {
			sendError(exchange, 500, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		}
	}

	private Object dispatch(String path, Call call) throws Exception {
		if (path.startsWith("/api/")) {
			Operation operation = operations.get(path.substring(5));
			if (operation != null)
				return operation.run(call);
		} else if (path.equals("/NewImg.ashx")) {
			byte[] image = media.get(call.longParam("mediaId"));
			if (image != null)
				return Images.format(image, call.param("format"));
		} else if (path.indexOf('/', 1) > 0) {
			Operation folder = folders.get(path.substring(1, path.indexOf('/', 1)));
			call.path = path.substring(path.indexOf('/', 1) + 1);
			if (folder != null)
				return folder.run(call);
		}
		throw new ApiError(404, "NotFoundException", "No such resource: " + path);
	}

	static void parseParams(String text, Map<String, String> params) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int split = pair.indexOf('=');
			String key = split < 0 ? pair : pair.substring(0, split);
			String value = split < 0 ? "" : pair.substring(split + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void sendError(HttpExchange exchange, int status, String type, String message) throws IOException {
		JSONObject error = new JSONObject();
		try {
			error.put("Type", type);
			error.put("Message", message);
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	/** A JSON array of the objects */
	static JSONArray array(List<JSONObject> objects) {
		JSONArray result = new JSONArray();
		for (JSONObject object : objects)
			result.put(object);
		return result;
	}

	/** The page [from, to) of a list */
	static <T> List<T> page(List<T> list, Call call) throws ApiError {
		int from = (int) Math.max(0, call.longParam("From", 0));
		int to = (int) Math.min(list.size(), call.longParam("To", list.size()));
		return from >= to ? new ArrayList<T>() : list.subList(from, to);
	}

	static JSONObject success() throws Exception {
		return new JSONObject().put("Success", true);
	}
}
