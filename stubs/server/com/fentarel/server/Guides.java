/*
 * Part of the stand-in for the Fentarel server (see FentarelServer): guides with their files, categories,
 * countries, languages, the guide search, the users' download queues, the guide XML and blank map tiles.
 */
package com.fentarel.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Guides {

	/** Half the side of the box around a POI in which its clip plays, in degrees */
	static final double TRIGGER_DISTANCE = 0.001;

	private static final byte[] TILE = Images.blank(256, 256, new Color(0xF2, 0xEF, 0xE9));

	/** A file of a guide */
	private static class Resource {
		String id;
		String name;
		String roles;
		String type;
		byte[] data;
	}

	/** A POI (one point) or an area (a closed ring of points) */
	private static class MapItem {
		long id;
		boolean area;
		int categoryId;
		String name;
		String description;
		String infoText;
		/** lat, lon, lat, lon... */
		double[] points;
		List<String> resourceIds = new ArrayList<String>();
	}

	private static class Guide {
		long tripId;
		String name;
		int countryId;
		double south, west, north, east;
		String description;
		long imageId;
		/** What the search reads besides the above: 0 no language, null no city, lower-case tags, 0-5 stars */
		int languageId;
		String city;
		List<String> tags = new ArrayList<String>();
		int rating;
		Date modified = new Date();
		Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
		/** The resources of the guide itself: its cover and its html files */
		List<String> resourceIds = new ArrayList<String>();
		List<MapItem> items = new ArrayList<MapItem>();
	}

	private final FentarelServer server;
	private final Map<Integer, JSONObject> categories = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, byte[]> categoryIcons = new HashMap<Integer, byte[]>();
	private final Map<Integer, JSONObject> countries = new LinkedHashMap<Integer, JSONObject>();
	private final List<JSONObject> languages = new ArrayList<JSONObject>();
	private final Map<Long, Guide> guides = new LinkedHashMap<Long, Guide>();
	private final Map<Long, List<Long>> downloadQueues = new HashMap<Long, List<Long>>();

	Guides(FentarelServer server) {
		this.server = server;
	}

	static void register(FentarelServer server) {
		Guides guides = server.guides;
		server.addOperation("GetCategories", call -> FentarelServer.array(new ArrayList<JSONObject>(guides.categories.values())));
		server.addOperation("GetCountries", call -> {
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (JSONObject country : guides.countries.values()) {
				for (Guide guide : guides.guides.values()) {
					if (guide.countryId == country.getInt("CountryId")) {
						result.add(country);
						break;
					}
				}
			}
			return FentarelServer.array(result);
		});
		server.addOperation("GetLanguages", call -> FentarelServer.array(guides.languages));
		server.addOperation("GetGuide", call -> guides.json(guides.guide(call.longParam("TripId"))));
		server.addOperation("SearchGuides", call -> {
			JSONArray result = new JSONArray();
			for (Guide guide : guides.guides.values()) {
				if (guides.matches(guide, call))
					result.put(guides.json(guide));
			}
			return result;
		});
		server.addOperation("GetTripDownloadQueue", call -> {
			JSONArray result = new JSONArray();
			for (long tripId : guides.queue(call.user().getLong("UserId"))) {
				if (guides.guides.containsKey(tripId))
					result.put(guides.json(guides.guides.get(tripId)));
			}
			return result;
		});
		server.addOperation("DeleteTripFromDownloadQueue", call -> {
			guides.queue(call.user().getLong("UserId")).remove(Long.valueOf(call.longParam("TripId")));
			return FentarelServer.success();
		});
		server.addFolder("files", call -> {
			int slash = call.path.indexOf('/');
			Guide guide;
			try {
				guide = guides.guide(Long.parseLong(call.path.substring(0, Math.max(slash, 0))));
			} catch (NumberFormatException e) {
				throw new FentarelServer.ApiError(404, "NotFoundException", "No such file: " + call.path);
			}
			String name = call.path.substring(slash + 1);
			if (name.equals("guide.xml"))
				return guides.xml(guide).getBytes(StandardCharsets.UTF_8);
			for (Resource resource : guides.allResources(guide)) {
				if (resource.id.equals(name))
					return resource.data;
			}
			throw new FentarelServer.ApiError(404, "NotFoundException", "No such file: " + call.path);
		});
		server.addFolder("tiles", call -> {
			if (!call.path.matches("\\d{1,2}/\\d{1,9}/\\d{1,9}\\.png"))
				throw new FentarelServer.ApiError(404, "NotFoundException", "No such tile: " + call.path);
			return TILE;
		});
	}

	/** Adds a category of map items; icon: PNG or JPEG bytes, null for a plain one */
	public void addCategory(int categoryId, String name, byte[] icon) {
		synchronized (server) {
			if (icon == null)
				icon = Images.blank(30, 30, new Color(0x33, 0x66, 0xCC));
			try {
				categories.put(categoryId, new JSONObject().put("CategoryId", categoryId).put("Name", name)
						.put("MediaId", server.addMedia(icon)).put("MapItemOnly", false));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			categoryIcons.put(categoryId, icon);
		}
	}

	public void addCountry(int countryId, String name, String iso3166, double latitude, double longitude) {
		synchronized (server) {
			try {
				countries.put(countryId, new JSONObject().put("CountryId", countryId).put("Name", name)
						.put("Iso3166", iso3166).put("Position", point(latitude, longitude)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void addLanguage(int languageId, String name, String iso639) {
		synchronized (server) {
			try {
				languages.add(new JSONObject().put("LanguageId", languageId).put("Name", name).put("Iso639", iso639));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Adds a guide over the box; description: HTML or null; cover: its image (PNG or JPEG), null for a plain one.
	 * Its trip id.
	 */
	public long addGuide(String name, int countryId, double south, double west, double north, double east,
			String description, byte[] cover) {
		synchronized (server) {
			if (cover == null)
				cover = Images.blank(140, 140, new Color(0x66, 0x99, 0x33));
			Guide guide = new Guide();
			guide.tripId = server.newId();
			guide.name = name;
			guide.countryId = countryId;
			guide.south = south;
			guide.west = west;
			guide.north = north;
			guide.east = east;
			guide.description = description;
			guide.imageId = server.addMedia(cover);
			guide.resourceIds.add(addResource(guide, "cover" + imageExtension(cover), null, "cover", cover));
			guides.put(guide.tripId, guide);
			return guide.tripId;
		}
	}

	/**
	 * Adds a POI to the guide; its clip plays within TRIGGER_DISTANCE of it. infoText (HTML), image (PNG or
	 * JPEG) and clip (MP3) may be null. Its id.
	 */
	public long addPoi(long tripId, int categoryId, String name, String description, String infoText,
			double latitude, double longitude, byte[] image, byte[] clip) {
		return addItem(tripId, false, categoryId, name, description, infoText, new double[] { latitude, longitude },
				image, clip);
	}

	/** Adds an area (points: lat, lon, lat, lon...; closed if it isn't) to the guide, like addPoi. Its id. */
	public long addArea(long tripId, int categoryId, String name, String description, String infoText,
			double[] points, byte[] image, byte[] clip) {
		int n = points.length;
		if (n < 4 || n % 2 != 0)
			throw new IllegalArgumentException("An area needs at least 2 points");
		if (points[0] != points[n - 2] || points[1] != points[n - 1]) {
			double[] closed = new double[n + 2];
			System.arraycopy(points, 0, closed, 0, n);
			closed[n] = points[0];
			closed[n + 1] = points[1];
			points = closed;
		}
		return addItem(tripId, true, categoryId, name, description, infoText, points, image, clip);
	}

	/** Adds a file that the guide's HTML uses (style.css, tv_addr.png...), saved under its name */
	public void addFile(long tripId, String name, byte[] data) {
		synchronized (server) {
			Guide guide = existingGuide(tripId);
			if (name.contains("/") || name.equals("guide.xml") || guide.resources.containsKey(name))
				throw new IllegalArgumentException("Can't add the file " + name);
			guide.resourceIds.add(addResource(guide, name, name, "html", data));
		}
	}

	/** Sets what the search reads of a guide besides its name, description, country, box and categories */
	public void describeGuide(long tripId, int languageId, String city, String tags, int rating) {
		synchronized (server) {
			Guide guide = existingGuide(tripId);
			guide.languageId = languageId;
			guide.city = city;
			guide.tags.clear();
			for (String tag : tags.split(","))
				guide.tags.add(tag.trim().toLowerCase(Locale.US));
			guide.rating = rating;
		}
	}

	/** Puts the guide in the user's download queue (the guides he chose on the web site) */
	public void addToDownloadQueue(long userId, long tripId) {
		synchronized (server) {
			existingGuide(tripId);
			queue(userId).add(tripId);
		}
	}

	private long addItem(long tripId, boolean area, int categoryId, String name, String description,
			String infoText, double[] points, byte[] image, byte[] clip) {
		synchronized (server) {
			Guide guide = existingGuide(tripId);
			if (!categories.containsKey(categoryId))
				throw new IllegalArgumentException("No category " + categoryId);
			MapItem item = new MapItem();
			item.id = server.newId();
			item.area = area;
			item.categoryId = categoryId;
			item.name = name;
			item.description = description;
			item.infoText = infoText;
			item.points = points;
			if (image != null)
				item.resourceIds.add(addResource(guide, item.id + imageExtension(image), null, "item", image));
			if (clip != null)
				item.resourceIds.add(addResource(guide, item.id + ".mp3", null, "clip", clip));
			guide.items.add(item);
			guide.modified = new Date();
			return item.id;
		}
	}

	private String addResource(Guide guide, String id, String name, String roles, byte[] data) {
		Resource resource = new Resource();
		resource.id = id;
		resource.name = name;
		resource.roles = roles;
		resource.type = type(id);
		resource.data = data;
		guide.resources.put(id, resource);
		return id;
	}

	private Guide existingGuide(long tripId) {
		Guide guide = guides.get(tripId);
		if (guide == null)
			throw new IllegalArgumentException("No guide " + tripId);
		return guide;
	}

	private Guide guide(long tripId) throws FentarelServer.ApiError {
		Guide guide = guides.get(tripId);
		if (guide == null)
			throw new FentarelServer.ApiError(404, "NotFoundException", "No guide " + tripId);
		return guide;
	}

	private List<Long> queue(long userId) {
		List<Long> queue = downloadQueues.get(userId);
		if (queue == null) {
			queue = new ArrayList<Long>();
			downloadQueues.put(userId, queue);
		}
		return queue;
	}

	/**
	 * Whether the guide meets the search: the criteria that SearchCriteria.fillParams sends (Crit.*), keywords in its
	 * name or description, and for a near search (Latitude, Longitude) a position inside its box
	 */
	private boolean matches(Guide guide, FentarelServer.Call call) throws Exception {
		long categoryId = call.longParam("Crit.CategoryId", 0);
		long countryId = call.longParam("Crit.CountryId", 0);
		long languageId = call.longParam("Crit.LanguageId", 0);
		String city = call.param("Crit.City", "");
		String text = (guide.name + " " + (guide.description == null ? "" : guide.description)).toLowerCase(Locale.US);
		if (categoryId > 0 && !usedCategories(guide).contains((int) categoryId)
				|| countryId > 0 && guide.countryId != countryId || languageId > 0 && guide.languageId != languageId
				|| !city.isEmpty() && !city.equalsIgnoreCase(guide.city)
				|| guide.rating < call.longParam("Crit.MinStarsRating", 0)
				|| !text.contains(call.param("Keywords", "").trim().toLowerCase(Locale.US)))
			return false;
		for (String tag : call.param("Crit.Tags", "").split(",")) {
			if (!tag.trim().isEmpty() && !guide.tags.contains(tag.trim().toLowerCase(Locale.US)))
				return false;
		}
		if (!call.params.containsKey("Latitude"))
			return true;
		double latitude = Double.parseDouble(call.param("Latitude"));
		double longitude = Double.parseDouble(call.param("Longitude"));
		return latitude >= guide.south && latitude <= guide.north && longitude >= guide.west && longitude <= guide.east;
	}

	/** The guide as Guide.parse reads it */
	private JSONObject json(Guide guide) throws Exception {
		int size = 0;
		int clips = 0;
		for (Resource resource : allResources(guide)) {
			size += resource.data.length;
			if (resource.roles.equals("clip"))
				clips++;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		JSONObject boundingBox = new JSONObject().put("SouthWest", point(guide.south, guide.west))
				.put("NorthEast", point(guide.north, guide.east))
				.put("Center", point((guide.south + guide.north) / 2, (guide.west + guide.east) / 2));
		JSONObject result = new JSONObject().put("Name", guide.name).put("TripId", guide.tripId)
				.put("NumberOfMapItems", guide.items.size()).put("PriceUSD", 0.0).put("SystemTag", "")
				.put("NumberOfClips", clips).put("Sizes", new JSONObject().put("android_small", size))
				.put("ImageId", guide.imageId).put("LastModifiedOn", format.format(guide.modified))
				.put("BoundingBox", boundingBox);
		if (guide.description != null)
			result.put("HtmlDescription", guide.description);
		return result;
	}

	/** The guide's files with the icons of the categories it uses */
	private List<Resource> allResources(Guide guide) {
		List<Resource> result = new ArrayList<Resource>(guide.resources.values());
		for (int categoryId : usedCategories(guide)) {
			Resource icon = new Resource();
			icon.id = "category-" + categoryId + imageExtension(categoryIcons.get(categoryId));
			icon.roles = "category";
			icon.type = type(icon.id);
			icon.data = categoryIcons.get(categoryId);
			result.add(icon);
		}
		return result;
	}

	private List<Integer> usedCategories(Guide guide) {
		List<Integer> result = new ArrayList<Integer>();
		for (MapItem item : guide.items) {
			if (!result.contains(item.categoryId))
				result.add(item.categoryId);
		}
		return result;
	}

	/** The guide's XML, which GuideXmlParser reads */
	private String xml(Guide guide) throws Exception {
		String base = server.getUrl() + "files/" + guide.tripId + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<guide tripId=\"").append(guide.tripId).append("\" name=\"").append(escape(guide.name))
				.append("\" boundingBox=\"").append(box(guide.south, guide.west, guide.north, guide.east)).append("\">\n");
		if (guide.description != null)
			xml.append("\t<description>").append(escape(guide.description)).append("</description>\n");
		xml.append("\t<resources>\n");
		for (Resource resource : allResources(guide)) {
			xml.append("\t\t<resource id=\"").append(escape(resource.id)).append('"');
			if (resource.name != null)
				xml.append(" name=\"").append(escape(resource.name)).append('"');
			xml.append(" roles=\"").append(resource.roles).append("\" size=\"").append(resource.data.length)
					.append("\" type=\"").append(resource.type).append("\" url=\"").append(escape(base + resource.id))
					.append("\"/>\n");
		}
		xml.append("\t</resources>\n");
		references(xml, "\t", guide.resourceIds);
		xml.append("\t<categories>\n");
		for (int categoryId : usedCategories(guide)) {
			xml.append("\t\t<category id=\"").append(categoryId).append("\" name=\"")
					.append(escape(categories.get(categoryId).getString("Name"))).append("\">\n");
			xml.append("\t\t\t<resource ref=\"category-").append(categoryId)
					.append(imageExtension(categoryIcons.get(categoryId))).append("\"/>\n");
			xml.append("\t\t</category>\n");
		}
		xml.append("\t</categories>\n\t<mapItems>\n");
		for (MapItem item : guide.items)
			xml(xml, item);
		xml.append("\t</mapItems>\n</guide>\n");
		return xml.toString();
	}

	private void xml(StringBuilder xml, MapItem item) {
		double south = 90, west = 180, north = -90, east = -180;
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < item.points.length; i += 2) {
			south = Math.min(south, item.points[i]);
			north = Math.max(north, item.points[i]);
			west = Math.min(west, item.points[i + 1]);
			east = Math.max(east, item.points[i + 1]);
			points.append(i == 0 ? "" : ",").append(number(item.points[i])).append(',').append(number(item.points[i + 1]));
		}
		xml.append("\t\t<").append(item.area ? "area" : "poi").append(" id=\"").append(item.id)
				.append("\" categoryId=\"").append(item.categoryId).append('"');
		if (item.area) {
			// the size sorts the items that play at a place: the larger, the later
			double metres = 111000 * 111000 * (north - south) * (east - west) * Math.cos(Math.toRadians(south));
			xml.append(" points=\"").append(points).append("\" boundingBox=\"").append(box(south, west, north, east))
					.append("\" size=\"").append((int) Math.min(Integer.MAX_VALUE, Math.abs(metres))).append('"');
		} else {
			xml.append(" position=\"").append(points).append("\" boundingBox=\"")
					.append(box(south - TRIGGER_DISTANCE, west - TRIGGER_DISTANCE, north + TRIGGER_DISTANCE,
							east + TRIGGER_DISTANCE)).append('"');
		}
		xml.append(">\n\t\t\t<name>").append(escape(item.name)).append("</name>\n");
		xml.append("\t\t\t<description>").append(escape(item.description)).append("</description>\n");
		if (item.infoText != null)
			xml.append("\t\t\t<infoText>").append(escape(item.infoText)).append("</infoText>\n");
		references(xml, "\t\t\t", item.resourceIds);
		xml.append("\t\t</").append(item.area ? "area" : "poi").append(">\n");
	}

	private static void references(StringBuilder xml, String indent, List<String> resourceIds) {
		for (String id : resourceIds)
			xml.append(indent).append("<resource ref=\"").append(escape(id)).append("\"/>\n");
	}

	private static String box(double south, double west, double north, double east) {
		return number(south) + "," + number(west) + "," + number(north) + "," + number(east);
	}

	private static String number(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	private static JSONArray point(double latitude, double longitude) throws Exception {
		return new JSONArray().put(latitude).put(longitude);
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String imageExtension(byte[] image) {
		return image.length > 3 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8 ? ".jpg" : ".png";
	}

	private static String type(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		switch (extension) {
		case "jpg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "mp3":
			return "audio/mpeg";
		case "css":
			return "text/css";
		case "html":
			return "text/html";
		default:
			return "application/octet-stream";
		}
	}
}
