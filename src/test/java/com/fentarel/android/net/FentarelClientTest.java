/*
 * Runs the network client against a local server started by AppFixture, which gives each test two
 * fresh users whose ids are passed to client calls. Each test logs in, calls the client, and
 * compares what comes back with what was put on the server directly: paged postcard lists by type
 * and privacy, following, photo upload, comments, guide search, parameter encoding and a retried
 * video upload. Stopping the server makes it unreachable, and the client then returns null, false
 * or empty lists and sets its network error flag.
 */
package com.fentarel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.fentarel.android.AppFixture;
import com.fentarel.android.core.SearchCriteria;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Task;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.model.Footprint;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.User;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FentarelClientTest {

	private FentarelServer server;
	private FentarelClient client;
	private long anaId;
	private long bobId;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		anaId = server.addUser("ana", "secret", "Ana", "Tupou");
		bobId = server.addUser("bob", "secret", "Bob", "Fifita");
		client = ServiceLocator.getInstance().getService(FentarelClient.class);
	}

	/**
	 * A rejected login and a failed connection both return null; only the second sets
	 * hasNetworkError, and clearNetworkErrors resets it.
	 */
	@Test
	public void aWrongPasswordIsNoNetworkErrorButAnUnreachableServerIs() {
		assertNull(client.login("ana", "wrong"));
		assertFalse(client.hasNetworkError());

		server.stop();
		assertNull(client.login("ana", "secret"));
		assertTrue(client.hasNetworkError());
		assertFalse(client.hasLoggedIn());
		client.clearNetworkErrors();
		assertFalse(client.hasNetworkError());
	}

	@Test
	public void postcardsComeInPagesOfTheirType() {
		long carlId = server.addUser("carl", "secret", "Carl", "Vea");
		long own1 = server.addBreadcrumb(anaId, "Beach", "Nuku'alofa", -21.1, -175.2, 1, null);
		long own2 = server.addBreadcrumb(anaId, "Market", "Nuku'alofa", -21.1, -175.2, 0, null);
		long own3 = server.addBreadcrumb(anaId, "Church", "Nuku'alofa", -21.1, -175.2, 1, null);
		long bobPublic = server.addBreadcrumb(bobId, "Reef", "Ha'apai", -19.8, -174.4, 1, null);
		long bobFriends = server.addBreadcrumb(bobId, "Home", "Ha'apai", -19.8, -174.4, 0, null);
		long carlPublic = server.addBreadcrumb(carlId, "Whales", "Vava'u", -18.6, -174.0, 1, null);
		server.addBreadcrumb(carlId, "Boat", "Vava'u", -18.6, -174.0, 0, null);
		server.addFollow(anaId, bobId);
		client.login("ana", "secret");

		// The logged user's own list holds all three of that user's postcards, newest first, of
		// either privacy.
		assertIds(client.getBreadcrumbs(anaId, "", 0, 10), own3, own2, own1);
		// The third argument skips that many of the newest postcards: skipping one leaves own2 and
		// own1, skipping three leaves none.
		assertIds(client.getBreadcrumbs(anaId, "", 1, 3), own2, own1);
		assertIds(client.getBreadcrumbs(anaId, "", 3, 13));
		// Public holds every postcard saved with privacy 1 by any user, followed or not, newest
		// first; a bound of 2 keeps the first two.
		assertIds(client.getBreadcrumbs(anaId, "Public", 0, 10), carlPublic, bobPublic, own3, own1);
		assertIds(client.getBreadcrumbs(anaId, "Public", 0, 2), carlPublic, bobPublic);
		// Network holds the postcards of followed users of either privacy, but none of the logged
		// user's own.
		assertIds(client.getBreadcrumbs(anaId, "Network", 0, 10), bobFriends, bobPublic);
		// someone else's own postcards: only those the logged user may see
		assertIds(client.getBreadcrumbs(carlId, "", 0, 10), carlPublic);
	}

	@Test
	public void followAndUnfollowChangeTheCountsAndTheNetworkPage() {
		// The postcard has privacy 0, so it shows on the Network page only while its owner is
		// followed.
		long reef = server.addBreadcrumb(bobId, "Reef", "Ha'apai", -19.8, -174.4, 0, null);
		client.login("ana", "secret");
		User bob = client.getUser(bobId);
		assertFalse(bob.isFollowed);
		assertEquals(bobId, bob.id);

		client.follow(bob);
		// Counts are read through fresh getUser calls, and both sides change: the followed user's
		// followersCount and the follower's followsCount.
		bob = client.getUser(bobId);
		assertTrue(bob.isFollowed);
		assertEquals(1, bob.followersCount);
		assertEquals(1, client.getUser(anaId).followsCount);
		assertEquals("Bob", client.getFollows(anaId, 0, 100).get(0).firstName);
		assertEquals("Ana", client.getFollowers(bobId, 0, 100).get(0).firstName);
		assertIds(client.getBreadcrumbs(anaId, "Network", 0, 10), reef);

		client.unfollow(bob);
		bob = client.getUser(bobId);
		assertFalse(bob.isFollowed);
		assertEquals(0, bob.followersCount);
		assertTrue(client.getFollows(anaId, 0, 100).isEmpty());
		assertIds(client.getBreadcrumbs(anaId, "Network", 0, 10));
	}

	@Test
	public void anUploadedPhotoSavedAsPostcardIsListedWithItsIds() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		client.login("ana", "secret");

		// uploadImage returns the server's media id for the file, which the static downloadImage
		// takes together with a variant name.
		int mediaId = client.uploadImage(photo.getPath());
		assertTrue(mediaId > 0);
		Bitmap icon = FentarelClient.downloadImage(mediaId, "ticon60x60");
		assertEquals(60, icon.getWidth());
		assertEquals(60, icon.getHeight());
		assertEquals(262, FentarelClient.downloadImage(mediaId, "icon350xAspect").getHeight());

		Breadcrumb postcard = new Breadcrumb();
		postcard.name = "Sunset";
		postcard.location = "Nuku'alofa";
		postcard.setPosition(new GeoPoint(-21138000, -175200000));
		postcard.privacy = Breadcrumb.PRIVACY_PUBLIC;
		postcard.imageId = mediaId;
		// saveBreadcrumb returns true and writes the new server id into the same Breadcrumb
		// object.
		assertTrue(client.saveBreadcrumb(postcard));
		assertTrue(postcard.breadcrumbId > 0);

		Breadcrumb listed = client.getBreadcrumbs(anaId, "", 0, 10).get(0);
		assertEquals(postcard.breadcrumbId, listed.breadcrumbId);
		assertEquals("Sunset", listed.name);
		assertEquals(mediaId, listed.imageId);
		// The listed width is the uploaded photo's 400 pixels, and the position string is the E6
		// point in degrees: -21138000 becomes -21.138 and -175200000 becomes -175.2.
		assertEquals(400, listed.width);
		assertEquals("-21.138,-175.2", listed.position);
		assertTrue(client.deleteBreadcrumb(postcard.breadcrumbId));
		assertTrue(client.getBreadcrumbs(anaId, "", 0, 10).isEmpty());
	}

	@Test
	public void commentsAreReadBackWithTheirAuthorAndCounted() {
		long reef = server.addBreadcrumb(bobId, "Reef", "Ha'apai", -19.8, -174.4, 1, null);
		server.addBreadcrumbComment(reef, bobId, "Lovely");
		client.login("ana", "secret");

		// Comments come back oldest first, each author being the first and last name given to
		// addUser joined by a space, and the postcard's commentCount counts both the server's
		// comment and the client's.
		client.saveBreadcrumbComment(reef, "Where is it?");
		ArrayList<Comment> comments = client.getBreadcrumbComments(reef);
		assertEquals(2, comments.size());
		assertEquals("Lovely", comments.get(0).content);
		assertEquals("Bob Fifita", comments.get(0).author);
		assertEquals("Where is it?", comments.get(1).content);
		assertEquals("Ana Tupou", comments.get(1).author);
		assertEquals(2, client.getBreadcrumbs(bobId, "", 0, 10).get(0).commentCount);
	}

	@Test
	public void withTheServerDownListsAreEmptyAndSavesFail() throws Exception {
		server.addBreadcrumb(anaId, "Beach", "Nuku'alofa", -21.1, -175.2, 1, null);
		client.login("ana", "secret");
		server.stop();
		// The error flag stays clear after the stop until a call fails.
		assertFalse(client.hasNetworkError());

		// Offline, lists come back empty rather than null, a single user comes back null, a save
		// returns false and an upload returns zero or less.
		assertTrue(client.getBreadcrumbs(anaId, "", 0, 10).isEmpty());
		assertTrue(client.hasNetworkError());
		assertTrue(client.getFollows(anaId, 0, 100).isEmpty());
		assertTrue(client.getBreadcrumbComments(1).isEmpty());
		assertTrue(client.getCategories().isEmpty());
		assertNull(client.getUser(bobId));
		Breadcrumb postcard = new Breadcrumb();
		postcard.name = "Sunset";
		postcard.position = "-21.1,-175.2";
		assertFalse(client.saveBreadcrumb(postcard));
		File photo = File.createTempFile("photo", ".png");
		assertTrue(client.uploadImage(photo.getPath()) <= 0);
		assertNull(FentarelClient.downloadImage(1, "ticon60x60"));
		// the session stays: the app goes on offline
		assertTrue(client.hasLoggedIn());
	}

	@Test
	public void theGuideSearchMeetsEachCriterionTheKeywordsAndThePosition() {
		// Category 3 is used only by the POI of the Walks guide, so the CategoryId filter further
		// down finds that guide alone.
		server.guides.addCategory(3, "Beaches", null);
		long walks = server.guides.addGuide("Tongatapu Walks", 1, -21.3, -175.4, -21.0, -175.0, "<p>Old capital</p>", null);
		server.guides.addPoi(walks, 3, "Beach", "", null, -21.1, -175.2, null, null);
		server.guides.describeGuide(walks, 1, "Nuku'alofa", "Walks, history", 4);
		long suva = server.guides.addGuide("Suva", 2, -18.2, 178.3, -18.0, 178.5, null, null);
		server.guides.describeGuide(suva, 2, "Suva", "markets", 2);

		SearchCriteria criteria = new SearchCriteria();
		// With no criterion, no keywords and no position every guide matches, here in the order
		// they were added.
		assertTrips(client.searchGuides(criteria, "", null), walks, suva);
		// Suva has no description
		assertFalse(client.searchGuides(criteria, "", null).get(1).contains("Tonga"));
		// Keywords match the description regardless of case: CAPITAL finds Old capital.
		assertTrips(client.searchGuides(criteria, "CAPITAL", null), walks);
		criteria.Tags = "history, walks";
		// null keywords act like empty ones, and tags match regardless of case; every listed tag
		// must be on the guide, and neither guide has both history and markets, so the next search
		// finds none.
		assertTrips(client.searchGuides(criteria, null, null), walks);
		criteria.Tags = "history, markets";
		assertTrips(client.searchGuides(criteria, null, null));
		criteria = new SearchCriteria();
		criteria.CategoryId = 3;
		assertTrips(client.searchGuides(criteria, null, null), walks);
		criteria = new SearchCriteria();
		criteria.CountryId = 2;
		criteria.LanguageId = 2;
		// The city matches regardless of case, and Suva is the only guide added and described with
		// 2.
		criteria.City = "suva";
		assertTrips(client.searchGuides(criteria, null, null), suva);
		criteria = new SearchCriteria();
		// Minimum rating 3 keeps Walks, rated 4, and drops Suva, rated 2.
		criteria.MinStarsRating = 3;
		assertTrips(client.searchGuides(criteria, null, null), walks);
		Location here = new Location("gps");
		here.setLatitude(-18.1);
		here.setLongitude(178.4);
		// The point -18.1, 178.4 lies within the corners given for Suva and outside those given
		// for Walks.
		assertTrips(client.searchGuides(new SearchCriteria(), null, here), suva);

		server.stop();
		assertTrips(client.searchGuides(new SearchCriteria(), null, null));
		assertTrue(client.getLanguages().isEmpty());
		assertTrue(client.hasNetworkError());
	}

	@Test
	public void operationParametersAreUrlEncoded() {
		OperationParams params = new OperationParams();
		params.put("Keywords", "fish & chips=café");
		// Spaces become %20 rather than plus signs, the reserved & and = are escaped, and é is
		// written as its two UTF-8 bytes %C3%A9.
		assertEquals("Keywords=fish%20%26%20chips%3Dcaf%C3%A9", params.generateOperationUri());
	}

	@Test
	public void aVideoTheServerDidNotSaveIsUploadedAgainOnTheNextRun() throws Exception {
		client.login("ana", "secret");
		DatabaseDispatcher database = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		Footprint footprint = new Footprint();
		footprint.footprintId = 12345; // not on the server (yet)
		database.save(footprint);
		FootprintImage video = new FootprintImage();
		video.footprintId = footprint.id;
		video.setPosition(new GeoPoint(-21138000, -175200000));
		File file = File.createTempFile("video", ".mp4");
		Files.write(file.toPath(), new byte[100]);
		video.videoPath = file.getPath();
		final Task[] task = new Task[1];
		// The overridden addTask keeps the task that uploadFootprintMedia hands over, so the test
		// runs it itself, twice; the one-element array lets the anonymous class pass it back.
		new UploadManager(RuntimeEnvironment.getApplication()) {
			@Override
			protected void addTask(Task aTask) {
				task[0] = aTask;
			}
		}.uploadFootprintMedia(video);
		// The server has no footprint 12345, so the first run returns false and leaves the video
		// in progress.
		assertFalse(task[0].run());
		assertEquals(FootprintImage.SERVER_STATE_UPLOAD_IN_PROGRESS, video.serverState);

		// Once the stored footprint holds a real server id, the same task succeeds, so it reads
		// that id when it runs rather than when it was made.
		footprint.footprintId = server.addFootprint(anaId, "Trip", 1);
		database.save(footprint);
		assertTrue(task[0].run());
		assertEquals(FootprintImage.SERVER_STATE_UPLOADED, video.serverState);
		assertTrue(video.footprintImageId > 0);
	}

	/**
	 * Checks count and order: the i-th guide must carry the i-th server trip id.
	 */
	private static void assertTrips(ArrayList<Guide> guides, long... tripIds) {
		assertEquals(tripIds.length, guides.size());
		for (int i = 0; i < tripIds.length; i++)
			assertEquals(tripIds[i], guides.get(i).serverTripId);
	}

	/**
	 * Same check for postcards, by breadcrumbId and in the order given.
	 */
	private static void assertIds(ArrayList<Breadcrumb> breadcrumbs, long... ids) {
		assertEquals(ids.length, breadcrumbs.size());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], breadcrumbs.get(i).breadcrumbId);
	}
}
