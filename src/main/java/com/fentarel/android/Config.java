package com.fentarel.android;

/**
 * Build settings of the application
 */
public class Config {

	public static boolean DEBUG_MODE = false;

	/** Address of the Fentarel server: the API and the image handler NewImg.ashx */
	public static String SERVER_URL = "http://127.0.0.1:8080/";

	/** Map tile template (zoom, x, y) used by the offline map downloader */
	public static String TILE_URL = "http://127.0.0.1:8080/tiles/%d/%d/%d.png";

	public static volatile boolean taskNotRunning = true;

	/** This build carries the whole Fentarel application */
	public static boolean isFentarel() {
		return true;
	}
}
