package com.fentarel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.facebook.AsyncFacebookRunner;
import com.fentarel.android.model.Category;
import com.fentarel.server.FentarelServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared by the tests: a fresh server replacement on a free port, the app pointed at it and its static state reset.
 */
public final class AppFixture {

	/**
	 * Kept across tests so that the next start stops the previous test's server.
	 */
	private static FentarelServer server;

	/** Starts the server replacement, points Config at it, resets the app and registers its services anew */
	public static FentarelServer start() throws IOException {
		// Stopping the previous server first keeps its port and threads from outliving its test.
		if (server != null)
			server.stop();
		// Port 0 lets the system pick a free port.
		server = new FentarelServer(0);
		Config.SERVER_URL = server.getUrl();
		// The template takes zoom, x and y in the order the tile packager formats them.
		Config.TILE_URL = server.getUrl() + "tiles/%d/%d/%d.png";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static state lives on between tests in the same process, so all of it is reset before
		// the app is initialised again.
		ServiceLocator.getInstance().removeServices();
		GuidesListActivity.aGuidesListActivity = null;
		GuidesListActivity.adapter = null;
		App.currentBreadcrumb = null;
		App.publicBreadcrumbs.clear();
		App.networkBreadcrumbs.clear();
		App.breadcrumbs.clear();
		App._userBreadcrumbs.clear();
		AsyncFacebookRunner.postedPhotos.clear();
		BitmapManager.INSTANCE.clearCache();
		PlayerService._currentGuide = null;
		PositionService._currentLocation = null;
		GuidesMapActivity.mapActivity = null;
		GuidesMapActivity.isMapOpen = false;
		GuidesMapActivity.resetZoom();
		GuidesMapActivity.centeredGeoPoint = null;
		GuidesMapActivity.currentGeoPoint = null;
		PoisListActivity.adapter = null;
		Category.isAllNothing = true;
		Category.isAudioOnly = false;
		((App) RuntimeEnvironment.getApplication()).initalize();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider, locations simulated for it would not reach the app.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the postcard map opens its photo choice on its first resume in the process
		ReflectionHelpers.setStaticField(BreadcrumbsMapActivity.class, "firstResume", true);
		return server;
	}

	/** A PNG image of the given size, as the server replacement takes them */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Registers the services SplashActivity makes for the guides (position, player); the position service's
	 * listeners of earlier tests are dropped
	 */
	public static void startGuideServices() throws Exception {
		// The listener list is private and static, so it is reached by reflection.
		Field listeners = PositionService.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.addService(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locator.addService(new PositionService());
		locator.addService(new PlayerService(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper, where the app's threads post their results, until the condition holds (30 s at most) */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline of the wait.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Results that the app's threads post to the main looper only run when it is idled
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("Condition not met in time");
			// Gives the app's background threads time between checks.
			Thread.sleep(20);
		}
	}

	/** Starts the app as Android would, logging the user in automatically: the guides list it opens */
	public static GuidesListActivity logIn(String userName, String password) throws Exception {
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		preferences.setBoolean("fentarel_auto_login", true);
		preferences.setString("fentarel_user_name", userName);
		preferences.setString("fentarel_password", password);
		return (GuidesListActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** The screen that the activity started, opened as Android would */
	public static Activity next(final Activity activity) throws Exception {
		// The activity may start its next screen only after work posted to the main looper, so
		// this waits for it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		// The screen is built with the intent so that it gets the extras.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}
}
