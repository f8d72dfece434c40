/*
 * Robolectric tests of the POI detail screen, run with native graphics so bitmaps hold real
 * pixels. setUp builds a guide with one category, a style sheet and one POI whose photo has a red
 * half and a blue half. It then logs in through the splash screen with auto login and downloads
 * the guide from the guides list until it is stored. Finally it hands the parsed guide to the
 * player. Each test reaches the detail by pressing the POI's play button in the list, and photos
 * are judged by colour: the inverted photo has cyan and yellow halves.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.facebook.AsyncFacebookRunner;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.PhotoEditHolder;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.net.GuideXmlParser;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import com.imaging.filters.InvertFilter;
import com.imaging.filters.Original;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiDetailActivityTest {

	/**
	 * The parsed guide the player plays, kept for the tests.
	 */
	private Guide guide;

	@Before
	public void setUp() throws Exception {
		FentarelServer server = AppFixture.start();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		// The POI added below is filed under category 3.
		server.guides.addCategory(3, "Sights", null);
		long tripId = server.guides.addGuide("Tongatapu", 0, -21.3, -175.4, -21.0, -175.0, null, null);
		// The guide's style sheet; the detail's HTML has to link to it as a file on disk.
		server.guides.addFile(tripId, "style.css", "body { color: #336699 }".getBytes(StandardCharsets.UTF_8));
		// The POI gets a description, info HTML, a position inside the guide's bounds and a red
		// and blue photo.
		server.guides.addPoi(tripId, 3, "Ha'amonga", "<p>A stone <b>trilithon</b></p>", "<p>Open all day</p>",
				-21.13, -175.05, png(Color.RED, Color.BLUE), null);

		// log in as the splash screen does, which also starts the player
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		// The login details go in before the splash screen is built, so it can log in by itself.
		preferences.setBoolean("fentarel_auto_login", true);
		preferences.setString("fentarel_user_name", "ana");
		preferences.setString("fentarel_password", "secret");
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The login finishes asynchronously, and the wait ends once the splash starts its next
		// screen.
		AppFixture.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

		// the user downloads the guide from the guides list, which reads its XML; the player gets it parsed
		GuidesListActivity guides = Robolectric.buildActivity(GuidesListActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		final DatabaseDispatcher db = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		Guide dbGuide = ServiceLocator.getInstance().getService(FentarelClient.class).getGuide(tripId, false);
		// The stored guide is tied to the logged user before it is saved and its XML downloaded.
		dbGuide.userId = (int) userId;
		db.save(dbGuide);
		GuideXmlParser.INSTANCE.downloadGuideXml(dbGuide, false);
		guides.getGuide(dbGuide, false);
		// Waits for the download to store the guide with state 3; the last test deletes this
		// stored row.
		AppFixture.waitFor(() -> db.getEntities(Guide.class, "state=3").size() == 1);
		guide = GuideXmlParser.getGuide(String.valueOf(tripId));
		// The parsed copy gets the same state as the stored one before the player starts it.
		guide.state = 3;
		ServiceLocator.getInstance().getService(PlayerService.class).startPlayGuide(guide);
	}

	/** A 40x30 PNG, left half one colour, right half the other */
	static byte[] png(int left, int right) {
		// PNG at quality 100 is lossless, so decoding gives the same halves back: at 40x30, x 10
		// lies in the left half and x 30 in the right.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				bitmap.setPixel(x, y, x < 20 ? left : right);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The platform's media store, which Robolectric hasn't: its scanner (Android turns the camera's file Uri of an
	 * app made for an old Android into a content Uri through it) keeps the file Uri; every image it is asked for is
	 * the file picked.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider itself; a test sets it before the pick
		 * result arrives.
		 */
		static File picked;

		/**
		 * Returns the file Uri of the path passed in arg, under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query alike, whatever the Uri, projection or selection.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One row with the picked file's path in the DATA column; picked has to be set first,
			// or getPath fails on null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the POI list and presses the POI's play button, as the user does; the detail screen */
	private PoiDetailActivity openDetail() throws Exception {
		final PoisListActivity list = Robolectric.buildActivity(PoisListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(android.R.id.list);
		// The adapter is filled asynchronously; one item, since the guide has one POI.
		AppFixture.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
		// The ListView has no child views until it is measured and laid out, so getChildAt(0)
		// would be null; 480x800 is just a screen size.
		listView.measure(0, 0);
		listView.layout(0, 0, 480, 800);
		listView.getChildAt(0).findViewById(R.id.playButton).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PoiDetailActivity.class, next).setup().get();
	}

	/**
	 * Opens the filter screen that the detail screen started: one preview per filter, Original selected; taps
	 * InvertFilter, which shows the inverted photo, and uploads. The result Intent.
	 */
	private Intent editInverted(Intent editIntent) {
		assertEquals(PhotoEditActivity.class.getName(), editIntent.getComponent().getClassName());
		PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, editIntent).setup().get();
		Gallery gallery = (Gallery) edit.findViewById(R.id.categorygallery);
		// Seven previews, with Original selected first.
		assertEquals(7, gallery.getCount());
		assertTrue(((PhotoEditHolder) gallery.getSelectedItem()).imageFilter instanceof Original);
		for (int i = 0; i < gallery.getCount(); i++) {
			// Searches by class rather than by position, so the test doesn't rely on the order of
			// the filters.
			if (((PhotoEditHolder) gallery.getItemAtPosition(i)).imageFilter instanceof InvertFilter)
				gallery.performItemClick(null, i, i);
		}
		assertInverted(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.mainimage)).getDrawable()).getBitmap());
		edit.findViewById(R.id.uploadbutton).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}

	/** Asserts that the image is cyan on the left and yellow on the right: red and blue inverted */
	private static void assertInverted(Bitmap image) {
		// Quarter and three-quarter width at half height fall inside the left and right halves at
		// any size: at 40x30 these are (10,15) and (30,15).
		assertColor(Color.CYAN, image.getPixel(image.getWidth() / 4, image.getHeight() / 2));
		assertColor(Color.YELLOW, image.getPixel(image.getWidth() * 3 / 4, image.getHeight() / 2));
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may differ by less than 16, which allows for rounding by the filter and by
		// PNG decoding; a failure reports the actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	@Test
	public void aPictureTakenIsEditedWithAFilterAndSaved() throws Exception {
		PoiDetailActivity detail = openDetail();
		detail.findViewById(R.id.moreButton).performClick();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Per the asserts in these tests, item 0 starts the camera, item 1 a gallery pick and item
		// 2 the edit screen on the POI's own photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test acts as the camera: it writes the photo to the Uri the detail asked for, then
		// returns RESULT_OK with no data Intent.
		FileOutputStream out = new FileOutputStream(output.getPath());
		out.write(png(Color.RED, Color.BLUE));
		out.close();
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);

		// The detail then starts the filter screen on the photo it saved.
		Intent result = editInverted(shadowOf(detail).getNextStartedActivity());
		String path = result.getStringExtra(PhotoEditActivity.PATH_EXTRA);
		assertInverted(BitmapFactory.decodeFile(path));
		// A thumbnail is written beside the photo, at its path plus ".thumb".
		assertTrue(new File(path + ".thumb").exists());
	}

	@Test
	public void aPickedPhotoIsSavedAndOpensTheFilterScreen() throws Exception {
		PoiDetailActivity detail = openDetail();
		detail.findViewById(R.id.moreButton).performClick();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		MediaStoreProvider.picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
		FileOutputStream out = new FileOutputStream(MediaStoreProvider.picked);
		// Blue left and red right, the mirror of the POI photo, so the colours show which image
		// was saved.
		out.write(png(Color.BLUE, Color.RED));
		out.close();
		// Any media content Uri works here, since the provider answers every query with the picked
		// file.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
		// No filter has been applied yet, so the saved copy keeps the picked colours.
		Bitmap saved = BitmapFactory.decodeFile(edit.getStringExtra(PhotoEditActivity.PATH_EXTRA));
		assertColor(Color.BLUE, saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2));
		assertColor(Color.RED, saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2));
	}

	@Test
	public void thePoisPhotoIsEditedAndSharedOnFacebookWithItsTextInTheCaption() throws Exception {
		PoiDetailActivity detail = openDetail();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.moreButton).getVisibility());
		detail.findViewById(R.id.moreButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent editIntent = shadowOf(detail).getNextStartedActivity();
		Intent result = editInverted(editIntent);
		// Passing the edit result back makes the detail post the photo; postedPhotos records each
		// post.
		shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, result);

		assertEquals(1, AsyncFacebookRunner.postedPhotos.size());
		AsyncFacebookRunner.PostedPhoto posted = AsyncFacebookRunner.postedPhotos.get(0);
		// The expected caption is the download text, a blank line, the POI's name, its description
		// with the tags removed, and a hashtag.
		assertEquals("To download this App click:\nhttp://guide-app.example/download\n\nHa'amonga\n\nA stone trilithon\n#Tonga",
				posted.caption);
		assertInverted(BitmapFactory.decodeByteArray(posted.picture, 0, posted.picture.length));
	}

	@Test
	public void detailShowsTheDescriptionWithTheGuidesStyleThePhotosAndTheInfoTab() throws Exception {
		PoiDetailActivity detail = openDetail();

		assertEquals("Ha'amonga", ((TextView) detail.findViewById(R.id.poititle)).getText().toString());
		ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.web_engine));
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>A stone <b>trilithon</b></p>"));
		// The style sheet has to be linked by an absolute file URL, and the file it names has to
		// exist.
		Matcher styleSheet = Pattern.compile("href=\"file://([^\"]+/style.css)\"").matcher(html);
		assertTrue(html, styleSheet.find() && new File(styleSheet.group(1)).exists());
		Gallery photos = (Gallery) detail.findViewById(R.id.poiphotogallery);
		assertEquals(1, photos.getCount());
		// x 30 lies in the blue right half of the POI photo.
		assertColor(Color.BLUE, ((Bitmap) photos.getItemAtPosition(0)).getPixel(30, 15));
		// No position is known here, so directions stay invisible; the last test sets one.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.directionsButton).getVisibility());

		detail.findViewById(R.id.infoButton).performClick();
		// The info tab loads the info HTML into the same web view.
		html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Open all day</p>"));
	}

	@Test
	public void detailOpensWithoutATrackOrWithoutTheStoredGuide() throws Exception {
		// Built with no Intent: pressing info must not fail, and the title stays empty.
		PoiDetailActivity empty = Robolectric.buildActivity(PoiDetailActivity.class).setup().get();
		empty.findViewById(R.id.infoButton).performClick();
		assertEquals("", ((TextView) empty.findViewById(R.id.poititle)).getText().toString());

		DatabaseDispatcher db = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		// With the stored guide deleted but the player still holding its copy, the detail still
		// opens but hides the more button.
		db.delete(db.getEntities(Guide.class, "state=3").get(0));
		assertEquals(View.GONE, openDetail().findViewById(R.id.moreButton).getVisibility());
	}

	@Test
	public void directionsOpenAGeoIntentForThePoiOnceThePositionIsKnown() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-21.14);
		here.setLongitude(-175.2);
		// Set before the detail is opened.
		PositionService._currentLocation = here;
		PoiDetailActivity detail = openDetail();

		View directions = detail.findViewById(R.id.directionsButton);
		assertEquals(View.VISIBLE, directions.getVisibility());
		directions.performClick();
		Intent geo = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The Uri reads geo:0,0?q=lat,lon, so removing the prefix leaves the two numbers; 0.002
		// allows for rounding of the coordinates.
		String[] target = geo.getData().toString().replace("geo:0,0?q=", "").split(",");
		assertEquals(-21.13, Double.parseDouble(target[0]), 0.002);
		assertEquals(-175.05, Double.parseDouble(target[1]), 0.002);
	}
}
