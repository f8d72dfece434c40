/*
 * Talks to the Fentarel server for the whole app. Ordinary operations go through call, which adds
 * the session token once login has set it, posts the parameters as a UTF-8 form and passes the
 * response to execute; callObject and callArray parse the body, and each public method turns the
 * JSON into model objects. File uploads go through upload instead, which sends the file as the
 * body and the parameters in the query string. Failures come back as null or an empty list, and
 * only an IOException raises the network-error flag that screens clear before a request and read
 * after it.
 */
package com.fentarel.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentarel.android.Config;
import com.fentarel.android.adapters.GuidesAdapter;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.SearchCriteria;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Comment;
import com.fentarel.android.model.Country;
import com.fentarel.android.model.Footprint;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.android.model.FootprintPoint;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Language;
import com.fentarel.android.model.User;
import com.fentarel.android.orm.DatabaseDispatcher;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Client of the Fentarel server: operations are posted to SERVER_URL/api/&lt;operation&gt; as form parameters and
 * answered with JSON; a failed operation answers an error status with a FentarelException object.
 */
public class FentarelClient {

	/**
	 * SimpleDateFormat is not thread-safe, so formatTimeStamp and parseTimeStamp lock on this
	 * shared instance; it uses the device's default time zone.
	 */
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Set only by a successful login. The client is registered once in the ServiceLocator, so
	 * every screen sees the same user and token.
	 */
	private User _loggedUser;
	/**
	 * Once set, sent as the Token parameter with every call and upload; requests made before login
	 * go without it.
	 */
	private String _token;
	/**
	 * volatile because worker threads set the flag and the UI thread reads it.
	 */
	private volatile boolean _networkError;

	/**
	 * Logs the user in and stores him in the database; null when the name or password is wrong or the
	 * server can't be reached
	 */
	public User login(String userName, String password) {
		OperationParams params = new OperationParams();
		params.put("UserName", userName);
		params.put("Password", password);
		// A null result covers both a network failure and a rejected login; callers tell them
		// apart with hasNetworkError.
		JSONObject result = callObject("Login", params);
		if (result == null)
			return null;
		try {
			User user = parseUser(result.getJSONObject("User"));
			// The token and user are stored only after both fields have been read, so an answer
			// without Token leaves the previous session as it was.
			_token = result.getString("Token");
			_loggedUser = user;
			// The user is saved with parseUser having made his local id equal to his server id.
			ServiceLocator.getInstance().getService(DatabaseDispatcher.class).save(user);
			return user;
		} catch (JSONException e) {
			Log.e("Fentarel", "Login answer not understood", e);
			return null;
		}
	}

	/**
	 * True from the first successful login on; nothing in this class clears the user.
	 */
	public boolean hasLoggedIn() {
		return _loggedUser != null;
	}

	public User getLoggedUser() {
		return _loggedUser;
	}

	public boolean hasNetworkError() {
		return _networkError;
	}

	public void clearNetworkErrors() {
		_networkError = false;
	}

	/**
	 * Image of the server's image handler in a format such as ticon60x60, null when it can't be had
	 */
	public static Bitmap downloadImage(long mediaId, String format) {
		// The format goes into the query without encoding, so it must contain only characters that
		// are valid in a URL, as ticon60x60 does.
		byte[] data = download(Config.SERVER_URL + "NewImg.ashx?mediaId=" + mediaId + "&format=" + format);
		// decodeByteArray returns null when the bytes are not an image, so a 200 answer that holds
		// no image also yields null.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public ArrayList<Category> getCategories() {
		ArrayList<Category> result = new ArrayList<Category>();
		JSONArray array = callArray("GetCategories", new OperationParams());
		try {
			// A null array from a failed call leaves the list empty, and a parse error keeps the
			// items read before it; the other list parsers below work the same way.
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Category.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Categories not understood", e);
		}
		return result;
	}

	/** The countries that have guides */
	public ArrayList<Country> getCountriesForGuides() {
		ArrayList<Country> result = new ArrayList<Country>();
		JSONArray array = callArray("GetCountries", new OperationParams());
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Country.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Countries not understood", e);
		}
		return result;
	}

	public Guide getGuide(long serverTripId, boolean details) {
		OperationParams params = new OperationParams();
		params.put("TripId", String.valueOf(serverTripId));
		// The flag is sent as the text true or false.
		params.put("Details", String.valueOf(details));
		try {
			return Guide.parse(callObject("GetGuide", params));
		} catch (JSONException e) {
			Log.e("Fentarel", "Guide not understood", e);
			return null;
		}
	}

	/** The guides the user chose on the web site to download, null on failure */
	public ArrayList<Guide> getTripDownloadQueue() {
		// Unlike most of the list methods, this one returns null on failure rather than an empty
		// list, because parseGuides passes a null array through.
		return parseGuides(callArray("GetTripDownloadQueue", new OperationParams()));
	}

	public void deleteTripFromDownloadQueue(long serverTripId) {
		OperationParams params = new OperationParams();
		params.put("TripId", String.valueOf(serverTripId));
		call("DeleteTripFromDownloadQueue", params);
	}

	ArrayList<Guide> parseGuides(JSONArray array) {
		// Returning null for null input lets callers tell a failed request from an empty answer;
		// searchGuides turns the null into an empty list.
		if (array == null)
			return null;
		ArrayList<Guide> result = new ArrayList<Guide>();
		try {
			for (int i = 0; i < array.length(); i++)
				result.add(Guide.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Guides not understood", e);
		}
		return result;
	}

	/** A user with his follow counts and whether the logged user follows him; null on failure */
	public User getUser(long userId) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(userId));
		JSONObject json = callObject("GetUser", params);
		try {
			if (json == null)
				return null;
			User user = parseUser(json);
			// optBoolean gives false when the field is missing.
			user.isFollowed = json.optBoolean("IsFollowed");
			user.isFollower = json.optBoolean("IsFollower");
			return user;
		} catch (JSONException e) {
			Log.e("Fentarel", "User not understood", e);
			return null;
		}
	}

	/** The users that a user follows, [from, to) */
	public ArrayList<User> getFollows(long userId, int from, int to) {
		// For example, from 20 to 40 asks for the second page of 20 users.
		return getUsers("GetFollows", userId, from, to);
	}

	public ArrayList<User> getFollowers(long userId, int from, int to) {
		return getUsers("GetFollowers", userId, from, to);
	}

	/**
	 * Shared by GetFollows and GetFollowers, which take the same three parameters.
	 */
	private ArrayList<User> getUsers(String operation, long userId, int from, int to) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(userId));
		params.put("From", String.valueOf(from));
		params.put("To", String.valueOf(to));
		return parseUsers(callArray(operation, params));
	}

	/**
	 * Always returns a list: empty after a failed call, and partial when an item can't be parsed.
	 */
	ArrayList<User> parseUsers(JSONArray array) {
		ArrayList<User> result = new ArrayList<User>();
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(parseUser(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Users not understood", e);
		}
		return result;
	}

	public void follow(User user) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(user.userId));
		// The answer is not read, so the caller gets no result back from this call.
		call("Follow", params);
	}

	public void unfollow(User user) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(user.userId));
		call("Unfollow", params);
	}

	/**
	 * Postcards of a user, newest first: type "" his own, "Public" everyone's public ones, "Network" those of the
	 * users he follows; the page [from, to)
	 */
	public ArrayList<Breadcrumb> getBreadcrumbs(long userId, String type, int from, int to) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(userId));
		// The type is sent as given, including the empty string that asks for the user's own
		// postcards.
		params.put("Type", type);
		params.put("From", String.valueOf(from));
		params.put("To", String.valueOf(to));
		ArrayList<Breadcrumb> result = new ArrayList<Breadcrumb>();
		JSONArray array = callArray("GetBreadcrumbs", params);
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Breadcrumb.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Postcards not understood", e);
		}
		return result;
	}

	/** Publishes the postcard and sets its server id */
	public boolean saveBreadcrumb(Breadcrumb breadcrumb) {
		OperationParams params = new OperationParams();
		params.put("Name", String.valueOf(breadcrumb.name));
		params.put("Description", breadcrumb.description == null ? "" : breadcrumb.description);
		params.put("Tags", breadcrumb.tags == null ? "" : breadcrumb.tags);
		params.put("Location", breadcrumb.location == null ? "" : breadcrumb.location);
		params.put("Position", String.valueOf(breadcrumb.position));
		params.put("Privacy", String.valueOf(breadcrumb.privacy));
		params.put("ImageId", String.valueOf(breadcrumb.imageId));
		params.put("VideoId", String.valueOf(breadcrumb.videoId));
		params.put("Width", String.valueOf(breadcrumb.width));
		params.put("Height", String.valueOf(breadcrumb.height));
		// formatTimeStamp turns the app's timestamp into the server's date text.
		params.put("CreatedOn", formatTimeStamp(breadcrumb.timestamp));
		JSONObject json = callObject("SaveBreadcrumb", params);
		if (json == null)
			return false;
		// A missing BreadcrumbId leaves 0, and any answer that parses as an object counts as
		// success.
		breadcrumb.breadcrumbId = json.optLong("BreadcrumbId");
		return true;
	}

	public boolean deleteBreadcrumb(long breadcrumbId) {
		OperationParams params = new OperationParams();
		params.put("BreadcrumbId", String.valueOf(breadcrumbId));
		// Success means only that a 200 answer came back; its body is not read.
		return call("DeleteBreadcrumb", params) != null;
	}

	public ArrayList<Comment> getBreadcrumbComments(long breadcrumbId) {
		OperationParams params = new OperationParams();
		params.put("BreadcrumbId", String.valueOf(breadcrumbId));
		return parseComments(callArray("GetBreadcrumbComments", params));
	}

	public void saveBreadcrumbComment(long breadcrumbId, String content) {
		OperationParams params = new OperationParams();
		params.put("BreadcrumbId", String.valueOf(breadcrumbId));
		params.put("Content", content);
		call("SaveBreadcrumbComment", params);
	}

	public ArrayList<Comment> getFootprintImageComments(long footprintImageId) {
		OperationParams params = new OperationParams();
		params.put("FootprintImageId", String.valueOf(footprintImageId));
		return parseComments(callArray("GetFootprintImageComments", params));
	}

	public void saveFootprintImageComment(long footprintImageId, String content) {
		OperationParams params = new OperationParams();
		params.put("FootprintImageId", String.valueOf(footprintImageId));
		params.put("Content", content);
		call("SaveFootprintImageComment", params);
	}

	private ArrayList<Comment> parseComments(JSONArray array) {
		ArrayList<Comment> result = new ArrayList<Comment>();
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Comment.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Comments not understood", e);
		}
		return result;
	}

	/** The logged user's footprints */
	public ArrayList<Footprint> getFootprints() {
		// The same operation as the overload below, sent without UserId.
		return parseFootprints(callArray("GetFootprints", new OperationParams()));
	}

	public ArrayList<Footprint> getFootprints(long userId) {
		OperationParams params = new OperationParams();
		params.put("UserId", String.valueOf(userId));
		return parseFootprints(callArray("GetFootprints", params));
	}

	private ArrayList<Footprint> parseFootprints(JSONArray array) {
		ArrayList<Footprint> result = new ArrayList<Footprint>();
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Footprint.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Footprints not understood", e);
		}
		return result;
	}

	public ArrayList<FootprintPoint> getFootprintPoints(long footprintId) {
		OperationParams params = new OperationParams();
		params.put("FootprintId", String.valueOf(footprintId));
		ArrayList<FootprintPoint> result = new ArrayList<FootprintPoint>();
		JSONArray array = callArray("GetFootprintPoints", params);
		try {
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				FootprintPoint point = new FootprintPoint();
				// Position is read as a JSON array through Utils.parseGeoPoint. A missing Position
				// or RecordedOn throws and ends the loop, keeping the points read so far.
				point.setPosition(Utils.parseGeoPoint(json.getJSONArray("Position")));
				point.timestamp = parseTimeStamp(json.getString("RecordedOn"));
				point.timezone = json.optInt("Timezone");
				point.flags = json.optBoolean("Flags");
				point.isFinal = json.optBoolean("IsFinal");
				// Marked as uploaded because these points come from the server.
				point.serverState = FootprintPoint.SERVER_STATE_UPLOADED;
				result.add(point);
			}
		} catch (JSONException e) {
			Log.e("Fentarel", "Footprint points not understood", e);
		}
		return result;
	}

	public ArrayList<FootprintImage> getFootprintImages(long footprintId) {
		OperationParams params = new OperationParams();
		params.put("FootprintId", String.valueOf(footprintId));
		ArrayList<FootprintImage> result = new ArrayList<FootprintImage>();
		JSONArray array = callArray("GetFootprintImages", params);
		try {
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				FootprintImage image = new FootprintImage();
				image.footprintImageId = json.getLong("FootprintImageId");
				// The media and video ids are optional and become 0 when absent; FootprintImageId,
				// Position and TakenOn are required.
				image.mediaId = json.optLong("MediaId");
				image.videoId = json.optLong("VideoId");
				image.setPosition(Utils.parseGeoPoint(json.getJSONArray("Position")));
				image.takenOn = parseTimeStamp(json.getString("TakenOn"));
				image.description = json.optString("Description");
				image.serverState = FootprintImage.SERVER_STATE_UPLOADED;
				result.add(image);
			}
		} catch (JSONException e) {
			Log.e("Fentarel", "Footprint images not understood", e);
		}
		return result;
	}

	/** Publishes the footprint and sets its server id */
	public boolean saveFootprint(Footprint footprint) {
		OperationParams params = new OperationParams();
		params.put("Name", String.valueOf(footprint.name));
		params.put("Description", footprint.description == null ? "" : footprint.description);
		params.put("Tags", footprint.tags == null ? "" : footprint.tags);
		params.put("Privacy", String.valueOf(footprint.privacy));
		params.put("Guid", String.valueOf(footprint.guid));
		params.put("State", String.valueOf(footprint.state));
		JSONObject json = callObject("SaveFootprint", params);
		if (json == null)
			return false;
		footprint.footprintId = json.optLong("FootprintId");
		return true;
	}

	public boolean saveFootprintPoint(long footprintId, FootprintPoint point) {
		OperationParams params = new OperationParams();
		params.put("FootprintId", String.valueOf(footprintId));
		params.put("Position", String.valueOf(point.position));
		params.put("RecordedOn", formatTimeStamp(point.timestamp));
		params.put("Timezone", String.valueOf(point.timezone));
		params.put("Flags", String.valueOf(point.flags));
		params.put("IsFinal", String.valueOf(point.isFinal));
		return call("SaveFootprintPoint", params) != null;
	}

	/** Uploads the image at filePath with its place and description; sets its server ids */
	public boolean saveFootprintImage(long footprintId, FootprintImage image) {
		// Shares position, time and description with saveFootprintVideo through
		// footprintImageParams; the image call adds IsFinal and sends the file as the body.
		OperationParams params = footprintImageParams(footprintId, image);
		params.put("IsFinal", String.valueOf(image.isFinal));
		// The whole file is sent as the body. A missing file surfaces as an IOException inside
		// upload, which sets the network-error flag, so this method returns false.
		JSONObject json = upload("SaveFootprintImage", params, new File(image.filePath));
		if (json == null)
			return false;
		image.footprintImageId = json.optLong("FootprintImageId");
		image.mediaId = json.optLong("MediaId");
		return true;
	}

	/** Adds the video uploaded before (videoId) to the footprint; false on failure */
	public boolean saveFootprintVideo(long footprintId, FootprintImage image) {
		// No file is sent here; the video is referred to only by the videoId already stored on the
		// image.
		OperationParams params = footprintImageParams(footprintId, image);
		params.put("VideoId", String.valueOf(image.videoId));
		JSONObject json = callObject("SaveFootprintVideo", params);
		if (json != null)
			image.footprintImageId = json.optLong("FootprintImageId");
		return json != null;
	}

	private OperationParams footprintImageParams(long footprintId, FootprintImage image) {
		OperationParams params = new OperationParams();
		params.put("FootprintId", String.valueOf(footprintId));
		params.put("Position", String.valueOf(image.position));
		params.put("TakenOn", formatTimeStamp(image.takenOn));
		params.put("Description", image.description == null ? "" : image.description);
		return params;
	}

	public boolean deleteFootprint(long footprintId) {
		OperationParams params = new OperationParams();
		params.put("FootprintId", String.valueOf(footprintId));
		return call("DeleteFootprint", params) != null;
	}

	/** Uploads an image file; its media id, 0 or less on failure */
	public int uploadImage(String localPath) {
		JSONObject json = upload("UploadImage", new OperationParams(), new File(localPath));
		// -1 is returned both for a failed upload and for an answer without MediaId.
		return json == null ? -1 : json.optInt("MediaId", -1);
	}

	/** Uploads a video; its server id and a local copy of its thumbnail, null on failure */
	public ImageDescriptor uploadZoopyVideo(File video) {
		JSONObject json = upload("UploadVideo", new OperationParams(), video);
		if (json == null)
			return null;
		ImageDescriptor result = new ImageDescriptor();
		// The server id also serves as the descriptor's videoId.
		result.serverId = json.optLong("VideoId");
		result.videoId = result.serverId;
		long thumbnailId = json.optLong("ThumbnailMediaId");
		// The thumbnail is downloaded at once in the icon350xAspect format and stored under its
		// media id as the name.
		result.imagePath = ServiceLocator.getInstance().getService(FileManager.class)
				.storeToPhotos(downloadImage(thumbnailId, "icon350xAspect"), String.valueOf(thumbnailId));
		return result;
	}

	public String getVideoUrl(int videoId) {
		OperationParams params = new OperationParams();
		params.put("VideoId", String.valueOf(videoId));
		JSONObject json = callObject("GetVideoUrl", params);
		// The null fallback keeps a missing Url as null rather than an empty string.
		return json == null ? null : json.optString("Url", null);
	}

	/** Sends the user's current place */
	public void saveUserPosition(Address address) {
		OperationParams params = new OperationParams();
		params.put("Latitude", String.valueOf(address.getLatitude()));
		params.put("Longitude", String.valueOf(address.getLongitude()));
		params.put("Location", Utils.extractAddress(address));
		call("SaveUserPosition", params);
	}

	/** What the server publishes to the user's Facebook wall */
	public void saveUserSettings(boolean facebookStatus, boolean facebookFootprints, boolean facebookBreadcrumbs) {
		OperationParams params = new OperationParams();
		params.put("FacebookStatus", String.valueOf(facebookStatus));
		params.put("FacebookFootprints", String.valueOf(facebookFootprints));
		params.put("FacebookBreadcrumbs", String.valueOf(facebookBreadcrumbs));
		call("SaveUserSettings", params);
	}

	/** Downloads the guide's image and hands it to the guide and its list */
	public void fetchDrawableOnThread(final long imageId, final GuidesAdapter adapter, final Guide guide) {
		// The Handler is bound to the main looper, so this may be called from any thread and the
		// guide and adapter are still updated on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			public void run() {
				final Bitmap image = downloadImage(imageId, "ticon60x60");
				// A failed download posts nothing, and the guide keeps its current image.
				if (image != null)
					handler.post(new Runnable() {

						public void run() {
							guide.setImageBitmap(image);
							adapter.notifyDataSetChanged();
						}
					});
			}
		}).start();
	}

	private static String formatTimeStamp(long timeStamp) {
		synchronized (JSON_DATE_FORMAT) {
			// 946681200 is added to the timestamp and the sum is multiplied by 1000 because Date
			// takes milliseconds. For example, 0 becomes Date(946681200000), which is then
			// formatted in the device's time zone.
			return JSON_DATE_FORMAT.format(new Date((timeStamp + 946681200L) * 1000));
		}
	}

	private static long parseTimeStamp(String date) {
		try {
			synchronized (JSON_DATE_FORMAT) {
				// Utils.getTimeStamp turns the parsed milliseconds back into the app's timestamp,
				// and a date that can't be parsed gives 0.
				return Utils.getTimeStamp(JSON_DATE_FORMAT.parse(date).getTime());
			}
		} catch (java.text.ParseException e) {
			Log.e("Fentarel", "Can't parse date " + date, e);
			return 0;
		}
	}

	/** A user as the server sends it; its local id is its server id */
	static User parseUser(JSONObject json) throws JSONException {
		User user = User.parse(json);
		// The local id is made equal to the server id, so the row saved at login shares the
		// server's number.
		user.id = (int) user.userId;
		return user;
	}

	JSONObject callObject(String operation, OperationParams params) {
		String result = call(operation, params);
		try {
			// Both a failed call and an answer that is not a JSON object give null.
			return result == null ? null : new JSONObject(result);
		} catch (JSONException e) {
			Log.e("Fentarel", "Answer of " + operation + " not understood", e);
			return null;
		}
	}

	JSONArray callArray(String operation, OperationParams params) {
		String result = call(operation, params);
		try {
			return result == null ? null : new JSONArray(result);
		} catch (JSONException e) {
			Log.e("Fentarel", "Answer of " + operation + " not understood", e);
			return null;
		}
	}

	/** Posts the operation; its answer, or null on failure (an IOException sets the network-error flag) */
	String call(String operation, OperationParams params) {
		// The token is put into the caller's params before they are encoded; until a login
		// succeeds, no token is sent.
		if (_token != null)
			params.put("Token", _token);
		try {
			HttpPost post = new HttpPost(Config.SERVER_URL + "api/" + operation);
			// The form is encoded as UTF-8, so non-ASCII names and text reach the server intact.
			post.setEntity(new UrlEncodedFormEntity(params.generateOperationParameters(), "UTF-8"));
			return execute(post, operation);
		} catch (IOException e) {
			// Only an IOException sets the flag; an error status is handled inside execute and
			// leaves the flag unset.
			_networkError = true;
			Log.e("Fentarel", "Network error in " + operation, e);
			return null;
		}
	}

	/** Posts a file as the body of the operation, the parameters in its address */
	JSONObject upload(String operation, OperationParams params, File file) {
		if (_token != null)
			params.put("Token", _token);
		try {
			StringBuilder query = new StringBuilder();
			// Each key and value is URL-encoded, and ? starts the query before the first pair, so
			// a value such as a b comes out as a+b.
			for (String key : params.keySet())
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.get(key), "UTF-8"));
			// The query goes on the address because the body carries the file.
			HttpPost post = new HttpPost(Config.SERVER_URL + "api/" + operation + query);
			post.setEntity(new FileEntity(file, "application/octet-stream"));
			String result = execute(post, operation);
			return result == null ? null : new JSONObject(result);
		} catch (IOException e) {
			_networkError = true;
			Log.e("Fentarel", "Network error in " + operation, e);
		} catch (JSONException e) {
			Log.e("Fentarel", "Answer of " + operation + " not understood", e);
		}
		return null;
	}

	static byte[] download(String url) {
		try {
			HttpResponse response = createHttpClient().execute(new HttpGet(url));
			// The body is read in full before the status is checked, which consumes the response
			// even when it is an error.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// Any status other than 200 gives null without setting the network-error flag, which
			// this static method cannot reach.
			return response.getStatusLine().getStatusCode() == 200 ? data : null;
		} catch (IOException e) {
			Log.e("Fentarel", "Download failed: " + url, e);
			return null;
		}
	}

	/**
	 * Returns the body only for status 200; other answers are logged and return null, while a
	 * transport failure is thrown to the caller, which then sets the flag.
	 */
	private static String execute(HttpUriRequest request, String operation) throws IOException {
		HttpResponse response = createHttpClient().execute(request);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// For any other status, the body is logged as a FentarelException when it parses,
		// otherwise the status line is logged.
		if (response.getStatusLine().getStatusCode() == 200)
			return body;
		try {
			FentarelException error = FentarelException.parse(new JSONObject(body));
			Log.w("Fentarel", String.format("%s failed: %s %s", operation, error.type, error.message));
		} catch (JSONException e) {
			Log.w("Fentarel", operation + " failed: " + response.getStatusLine());
		}
		return null;
	}

	private static DefaultHttpClient createHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// 10 seconds to connect, and 60 seconds without data while reading, before the request
		// fails with an IOException.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		return new DefaultHttpClient(httpParameters);
	}

	/** Users whose name or user name matches the keywords; empty on failure */
	public ArrayList<User> searchUsers(String keywords) {
		OperationParams params = new OperationParams();
		params.put("Keywords", keywords);
		return parseUsers(callArray("SearchUsers", params));
	}

	/** Sends the user's new status; the logged user keeps it when the server took it */
	public void saveStatus(String status) {
		OperationParams params = new OperationParams();
		params.put("Status", status);
		// The local status changes only after a successful call, so after a failed save the dialog
		// still shows the old text.
		if (call("SaveStatus", params) != null && _loggedUser != null)
			_loggedUser.status = status;
	}

	/** Guides that meet the criteria and keywords, and that lie around the position when one is given; empty on failure */
	public ArrayList<Guide> searchGuides(SearchCriteria criteria, String keywords, Location position) {
		OperationParams params = new OperationParams();
		criteria.fillParams(params);
		params.put("Keywords", keywords == null ? "" : keywords);
		if (position != null) {
			// Coordinates are sent only when a position is given, which limits the search to the
			// area around it.
			params.put("Latitude", String.valueOf(position.getLatitude()));
			params.put("Longitude", String.valueOf(position.getLongitude()));
		}
		ArrayList<Guide> result = parseGuides(callArray("SearchGuides", params));
		// parseGuides gives null for a failed call; the empty list here spares callers a null
		// check.
		return result == null ? new ArrayList<Guide>() : result;
	}

	/** The languages guides are written in; empty on failure */
	public ArrayList<Language> getLanguages() {
		ArrayList<Language> result = new ArrayList<Language>();
		JSONArray array = callArray("GetLanguages", new OperationParams());
		try {
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(Language.parse(array.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e("Fentarel", "Languages not understood", e);
		}
		return result;
	}
}
