/*
 * Registers the app's shared services with the ServiceLocator when the process starts, and holds
 * static lists of postcards fetched from the server so that screens can share them. initalize and
 * isInitalized are both synchronized on the App instance, so a caller checking the flag sees it
 * set only after every addService call above it has returned. freeMemory empties the drawable and
 * bitmap caches and then asks for a garbage collection.
 */
package com.fentarel.android;

import android.app.Application;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.ExceptionHandler;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.net.DownloadManager;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.net.UploadManager;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: registers the services and keeps the postcards fetched from the server
 */
public class App extends Application {

	public static Breadcrumb currentBreadcrumb;
	public static ArrayList<Breadcrumb> publicBreadcrumbs = new ArrayList<Breadcrumb>();
	public static ArrayList<Breadcrumb> networkBreadcrumbs = new ArrayList<Breadcrumb>();
	public static ArrayList<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>();
	/**
	 * Each list is keyed by the userId of its first postcard, and putUserBreadcrumbs replaces any
	 * list stored earlier for that user.
	 */
	static HashMap<Long, ArrayList<Breadcrumb>> _userBreadcrumbs = new HashMap<Long, ArrayList<Breadcrumb>>();

	private boolean _initalized;

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before initalize so that an exception thrown while the services are built also
		// reaches ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		// services that own a Handler are made here, on the main thread
		initalize();
	}

	public synchronized boolean isInitalized() {
		return _initalized;
	}

	public synchronized void initalize() {
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		serviceLocator.addService(new PreferencesManager(this));
		serviceLocator.addService(new DatabaseDispatcher(this, getResources().getXml(R.xml.orm)));
		serviceLocator.addService(new FentarelClient());
		serviceLocator.addService(new FileManager());
		serviceLocator.addService(new DrawableManager(this));
		serviceLocator.addService(new DownloadManager(this));
		serviceLocator.addService(new UploadManager(this));
		// Set last, so the flag stays false if any constructor above throws.
		_initalized = true;
	}

	public static void freeMemory() {
		DrawableManager drawableManager = ServiceLocator.getInstance().getService(DrawableManager.class);
		// The null check lets freeMemory run on a locator that has no DrawableManager registered.
		if (drawableManager != null)
			drawableManager.clearCache();
		BitmapManager.INSTANCE.clearCache();
		System.gc();
	}

	public static ArrayList<Breadcrumb> getPublicBreadcrumbs() {
		return publicBreadcrumbs;
	}

	public static ArrayList<Breadcrumb> getNetworkBreadcrumbs() {
		return networkBreadcrumbs;
	}

	/** The postcards of a user (server id) fetched before, null when none are kept */
	public static ArrayList<Breadcrumb> getUserBreadcrumbs(long userId) {
		return _userBreadcrumbs.get(userId);
	}

	public static void putUserBreadcrumbs(ArrayList<Breadcrumb> userBreadcrumbs) {
		// A null or empty list is ignored because the key comes from its first element; the map
		// keeps the caller's list object itself, so later changes to that list show through here.
		if (userBreadcrumbs != null && !userBreadcrumbs.isEmpty())
			_userBreadcrumbs.put(userBreadcrumbs.get(0).userId, userBreadcrumbs);
	}
}
