package com.fentarel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.server.FentarelServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: a fresh server replacement on a free port, the app pointed at it and its static state reset.
 */
public final class AppFixture {

	private static FentarelServer server;

	/** Starts the server replacement, points Config at it, resets the app and registers its services anew */
	public static FentarelServer start() throws IOException {
		if (server != null)
			server.stop();
		server = new FentarelServer(0);
		Config.SERVER_URL = server.getUrl();
		Config.TILE_URL = server.getUrl() + "tiles/%d/%d/%d.png";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceLocator.getInstance().removeServices();
		GuidesListActivity.aGuidesListActivity = null;
		GuidesListActivity.adapter = null;
		App.currentBreadcrumb = null;
		App.publicBreadcrumbs.clear();
		App.networkBreadcrumbs.clear();
		App.breadcrumbs.clear();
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
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return server;
	}

	/**
	 * Registers the services SplashActivity makes for the guides (position, player); the position service's
	 * listeners of earlier tests are dropped
	 */
	public static void startGuideServices() throws Exception {
		Field listeners = PositionService.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.addService(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locator.addService(new PositionService());
		locator.addService(new PlayerService(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper, where the app's threads post their results, until the condition holds (10 s at most) */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("Condition not met in time");
			Thread.sleep(20);
		}
	}
}
