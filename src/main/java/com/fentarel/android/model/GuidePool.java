/*
 * Holds two executor services as public fields, one named for downloads.
 */
package com.fentarel.android.model;

import java.util.concurrent.ExecutorService;

public class GuidePool {
	
	public ExecutorService pool;
	public ExecutorService downloadPool;
}
