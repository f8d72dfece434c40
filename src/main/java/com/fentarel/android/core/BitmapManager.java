package com.fentarel.android.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fentarel.android.net.FentarelClient;

import java.util.HashMap;

/**
 * Loads the server's images into views, keeping them in memory and on the SD card.
 * A large image is kept under its id + LARGE_OFFSET.
 * @category Core
 */
public enum BitmapManager {
	INSTANCE;

	public static final long LARGE_OFFSET = 10000000L;

	private final HashMap<Long, Bitmap> _cache = new HashMap<Long, Bitmap>();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public synchronized void clearCache() {
		_cache.clear();
	}

	public synchronized boolean hasImage(long key) {
		FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);
		return _cache.containsKey(key) || (fileManager != null && fileManager.isBitmapCached(key));
	}

	public synchronized Bitmap getBitmapFromCache(long key) {
		Bitmap bitmap = _cache.get(key);
		if (bitmap == null) {
			FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);
			if (fileManager != null && fileManager.isBitmapCached(key)) {
				bitmap = fileManager.restoreFromCache(key);
				if (bitmap != null)
					_cache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void storeToSD(Bitmap bitmap, long key) {
		_cache.put(key, bitmap);
		FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);
		if (fileManager != null)
			fileManager.storeToCache(bitmap, key);
	}

	/**
	 * Shows the placeholder, then the image: from the cache, or downloaded in the given format and scaled
	 * to width (height 0 or less keeps the aspect). The image is set only while the view's tag is still the key.
	 */
	public void loadBitmap(final long imageId, final ImageView imageView, final ProgressBar progressBar, final int width,
			final int height, final String format, boolean large, BitmapDrawable placeholder, boolean placeholderOnly) {

		final long key = large ? imageId + LARGE_OFFSET : imageId;
		imageView.setImageDrawable(placeholder);
		if (placeholderOnly || imageId <= 0) {
			showProgress(progressBar, false);
			return;
		}
		if (hasImage(key)) {
			Bitmap bitmap = getBitmapFromCache(key);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				showProgress(progressBar, false);
				return;
			}
		}
		showProgress(progressBar, true);
		new Thread(new Runnable() {

			public void run() {
				Bitmap bitmap = FentarelClient.downloadImage(imageId, format);
				if (bitmap != null) {
					int scaledHeight = height > 0 && height < 10 * width ? height
							: Math.max(1, width * bitmap.getHeight() / bitmap.getWidth());
					bitmap = Bitmap.createScaledBitmap(bitmap, width, scaledHeight, true);
					storeToSD(bitmap, key);
				}
				final Bitmap result = bitmap;
				_handler.post(new Runnable() {

					public void run() {
						Object tag = imageView.getTag();
						if (result != null && (tag == null || tag.equals(key)))
							imageView.setImageBitmap(result);
						showProgress(progressBar, false);
					}
				});
			}
		}).start();
	}

	private static void showProgress(ProgressBar progressBar, boolean visible) {
		if (progressBar != null)
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
