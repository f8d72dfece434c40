package com.fentarel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.server.FentarelServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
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
		((App) RuntimeEnvironment.getApplication()).initalize();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return server;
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
