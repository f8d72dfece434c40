/*
 * Manages a fixed set of directories under the external storage root and builds file paths inside
 * them from ids. The constructor creates the directories when storage is mounted, and the path
 * helpers build strings without touching the disk. The image methods scale and save bitmaps as
 * JPEG with a ".thumb" sibling whose longest side is at most 60 px, or as PNG cache files keyed by
 * id. The JPEG savers recycle the bitmap they are given. The delete helpers remove a guide's
 * package file, its .trfs file and its directory.
 */
package com.fentarel.android.core;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.fentarel.android.App;
import com.fentarel.android.Config;
import com.fentarel.android.net.FentarelClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Provides operations with filepaths, files and directories
 * @category Core
 */
public class FileManager {
	
	/**
	 * The paths are relative to the storage root and end in "/", so "%s%s" appends an id directly,
	 * e.g. GUIDES_DIR and 42 give "tourismradio/guides/42".
	 */
	public static final String PHOTOS_DIR		 = "tourismradio/photos/";
	public static final String DOWNLOADS_DIR	 = "tourismradio/downloads/";
	public static final String CACHE_DIR 		 = "tourismradio/cache/";
	public static final String GUIDES_DIR 		 = "tourismradio/guides/";
	public static final String AD_GUIDES_DIR 	 = "tourismradio/adguides/";
	public static final String MAPS_DIR			 = "tourismradio/maps/";
	public static final String TRFS_PACKAGE_SUFFIX = ".package";
	
	public static final String THUMB_SUFFIX	= ".thumb";
	
	FentarelClient client;
	public static String currentGuideId = "";
	
	public FileManager() {
		this.client = ServiceLocator.getInstance().getService(FentarelClient.class);
		refresh();
	}

	public void makeDirectory(String path) {
		// Does nothing when storage is not mounted and reports no result.
		if(FileManager.isMounted()) {
			File f = new File(path);
			f.mkdirs();
		}
	}
	
	private void refresh() {
		if(FileManager.isMounted()) {
			File root = Environment.getExternalStorageDirectory();
			
			File f = new File(root, PHOTOS_DIR);
			// mkdirs also creates the parent "tourismradio" directory, and existing directories
			// are left alone.
			f.mkdirs();
			
			f = new File(root, DOWNLOADS_DIR);
			f.mkdirs();
			
			f = new File(root, CACHE_DIR);
			f.mkdirs();
			
			f = new File(root, GUIDES_DIR);
			f.mkdirs();
			
			f = new File(root, AD_GUIDES_DIR);
			f.mkdirs();
			
			f = new File(root, MAPS_DIR);
			f.mkdirs();
		}
	}
	
	/**
	 * Returns true if external storage enabled and can be used
	 */
	public static boolean isMounted() {
		// A read-only mount counts as not mounted.
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	private String generateNewImagePath() {
		File root = Environment.getExternalStorageDirectory();
		
		// A random UUID with no extension gives every saved photo a new file.
		File image = new File(root, String.format("%s%s", PHOTOS_DIR, UUID.randomUUID()));
		
		return image.toString();
	}
	
	/**
	 * Returns photo path for photo id
	 */
	public String generatePhotoPath(String photoId) {
		
		File root = Environment.getExternalStorageDirectory();
		File image = new File(root, String.format("%s%s", PHOTOS_DIR, photoId));
		
		return image.toString();
	}
	
	public String generateGuidePath(long guideId) {
		return generateGuidePath(guideId, false);
	}
	
	/**
	 * Generates guide path
	 */
	public String generateGuidePath(long guideId, boolean adGuide) {
		
		File root = Environment.getExternalStorageDirectory();
		
		String dir = adGuide ? AD_GUIDES_DIR : GUIDES_DIR;
		
		// For example, (42, true) gives <root>/tourismradio/adguides/42.
		File guide = new File(root, String.format("%s%s", dir, guideId));
		
		return guide.toString();
	}
	
	/**
	 * Generates download file path
	 */
	public String generateFilePath(long guideId) {
		
		File root = Environment.getExternalStorageDirectory();
		// "%s" with a long yields the same digits as "%d" in generateCachePath, so
		// generateFilePath(7) and the cache path for 7 name the same file.
		File guide = new File(root, String.format("%s%s", CACHE_DIR, guideId));
		
		return guide.toString();
	}
	
	public String generateMapPath(long guideId) {
		
		File root = Environment.getExternalStorageDirectory();
		String dir = MAPS_DIR;
		
		// guideId does not enter the path, so every id gives the same tiles directory.
		File guide = new File(root, String.format("%s%s", dir,"tiles/Mapnik"));
		
		return guide.toString();
	}
	
	/**
	 * Delete saved guide files
	 * @param packageOnly if true delete only package file, else delete all files
	 */
	public void deleteGuideFiles(long guideId, boolean packageOnly) {
		File f;

		// Uses the non-ad guide path for all three deletions.
		f = new File(generateGuidePath(guideId) + TRFS_PACKAGE_SUFFIX);
		if (f.exists()) f.delete();
		
		if (!packageOnly) {
			f = new File(generateGuidePath(guideId) + ".trfs");
			if (f.exists()) f.delete();
			
			f = new File(generateGuidePath(guideId));
			if(f.exists()) {
				// Children are removed first because File.delete only removes empty directories,
				// and only direct children are visited.
				for (File ff : f.listFiles()) 
					if (ff.exists()) ff.delete();
				f.delete();
			}
		}
		
	}
	
	/**
	 * Returns root guides directory
	 */
	public String getGuidesRootDir() {
		return getGuidesRootDir(false);
	}
	
	public String getGuidesRootDir(boolean adGuide) {
		File root = Environment.getExternalStorageDirectory();
		return new File(root, adGuide ? AD_GUIDES_DIR : GUIDES_DIR).toString();
	}
	
	/**
	 * Returns image cache path for photo id
	 */
	private String generateCachePath(long cacheId) {
		
		File root = Environment.getExternalStorageDirectory();
		File image = new File(root, String.format("%s%d", CACHE_DIR, cacheId));
		
		return image.toString();
	}
	
	/**
	 * Save photo and thumbnail(60x60)
	 */
	public String saveImageWithThumb(Uri dataUri, Activity _activity) {
		
		String shotFilePath;
		
		try {
			System.gc();
			
			String[] projection = {
				       MediaStore.Images.Media.DATA
				    };
			
			// Resolve the file path behind the content Uri
					      String filePath;
					      // The MediaStore DATA column holds the file path behind the content Uri.
					      Cursor cursor = 
					    		  _activity.managedQuery(dataUri,projection,null,null,null);
					      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					      cursor.moveToFirst();
					      filePath = cursor.getString(column_index);
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode reads the dimensions without allocating any pixels.
			o.inJustDecodeBounds = true;
			FileInputStream is = 
					new FileInputStream(filePath);
			
			try {
				BitmapFactory.decodeStream(is, null, o);
			} finally {
				if (is != null) {
					try {is.close();} catch (IOException e) {}
				}
			}
			
			int scale = 1;
			
			int photoSize = 1024;
			
			// The sample factor is the longer side over 1024, rounded down, e.g. 3000x2000 gives 2
			// and 4000x3000 gives 3. A square image stays at 1.
			if(o.outHeight > o.outWidth && o.outHeight > photoSize) {
				scale = (int)Math.floor((o.outHeight) / (double)photoSize);
			}
			if(o.outHeight < o.outWidth && o.outWidth > photoSize) {
				scale = (int)Math.floor((o.outWidth) / (double)photoSize);
			}
			
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			is = new FileInputStream(filePath);
			Bitmap shot = null;
			try {
			shot = BitmapFactory.decodeStream(is, null, o2);
			} finally {
				try {is.close();} catch (IOException e) {}
			}
			
			// A failed decode gives null. Otherwise the decoded bitmap is scaled, saved and
			// recycled by the overload below.
			shotFilePath = shot == null ? null : saveImageWithThumb(shot);
		} catch (FileNotFoundException e) {
			shotFilePath = null;
			Log.e("Fentarel", "Cant save image", e);
		}
		
		return shotFilePath;
	}
	
	/**
	 * Save photo and thumbnail(60x60)
	 */
	public String saveImageWithThumb(Bitmap bitmap) {
		String photoPath;
		
		System.gc();
		
		photoPath = generateNewImagePath();
		
		Bitmap photo;
		
		try {
			if(Config.DEBUG_MODE) Log.e("Fentarel", "before saving free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			
			float scale = 0;
			
			int photoWidth = bitmap.getWidth(), 
			    photoHeight = bitmap.getHeight();
			
			Matrix matrix = new Matrix();
			
			// The longest side is scaled to 1024 in both directions, e.g. 2048x1536 becomes
			// 1024x768 at 0.5 and 512x384 becomes 1024x768 at 2.0. If the longer side is exactly
			// 1024, neither branch runs and the size is kept.
			if(photoWidth > 1024 || photoHeight > 1024) {
				if(photoWidth > photoHeight) scale = 1024 / (float)photoWidth;
				else scale = 1024 / (float)photoHeight;
				matrix.postScale(scale, scale);
			}
			if(photoWidth < 1024 && photoHeight < 1024) {
				if(photoWidth > photoHeight) scale = 1024 / (float)photoWidth;
				else scale = 1024 / (float)photoHeight;
				matrix.postScale(scale, scale);
			}
						
			photo = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			FileOutputStream os = new FileOutputStream(photoPath);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			
			//---create thumb
			Matrix tmatrix = new Matrix();
			
			int tw = photo.getWidth(),
				th = photo.getHeight();
			
			if(tw > 60 || th > 60) {
				// The thumbnail's longest side becomes 60, e.g. 1024x768 becomes 60x45.
				if(tw > th) scale = 60 / (float)tw;
				else scale = 60 / (float)th;
				tmatrix.postScale(scale, scale);
			}
			
			Bitmap thumb = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), tmatrix, true);
			
			os = new FileOutputStream(photoPath + THUMB_SUFFIX);
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			// The caller's bitmap is recycled, so it must not be drawn after this call.
			bitmap.recycle();bitmap = null;
			photo.recycle(); photo = null;
			thumb.recycle(); thumb = null;
			System.gc();
			if(Config.DEBUG_MODE) Log.e("Fentarel", "after saving free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
		} catch (IOException e) {
			photoPath = null;
			Log.e("Fentarel", "Cant save image", e);
		}
		
		return photoPath;
	}

	/**
	 * Save image to default photos directory
	 */
	public String storeToPhotos(Bitmap image, String photoId) {
		
		if (image == null)
			return null;

		try {
			System.gc();
			
			if(Config.DEBUG_MODE) Log.e("Fentarel", "before storetophotos free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			String photoPath = generatePhotoPath(photoId);
			FileOutputStream os = new FileOutputStream(photoPath);
			
			// The full image is written at its original size, with no 1024 scaling.
			image.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			
			//---create thumb
			float scale;
			Matrix tmatrix = new Matrix();
			
			int tw = image.getWidth(),
			th = image.getHeight();
			
			if(tw > 60 || th > 60) {
				if(tw > th) scale = 60 / (float)tw;
				else scale = 60 / (float)th;
				tmatrix.postScale(scale, scale);
			}
			
			if(Config.DEBUG_MODE) Log.e("Fentarel", "after store free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			
			Bitmap thumb = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image
					.getHeight(), tmatrix, true);
			
			os = new FileOutputStream(photoPath + THUMB_SUFFIX);
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			// This recycles the caller's image too.
			image.recycle();image = null;
			thumb.recycle(); thumb = null;
			
			if(Config.DEBUG_MODE) Log.e("Fentarel", "after store free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			
			return photoPath;
		} catch (IOException e) {
			Log.e("Fentarel", String.format("Store to photos failed: %s", photoId), e);
		}

		return null;
	}
	
	/**
	 * Check is photo exists
	 */
	public boolean isPhotoExists(long photoId) {
		// The id is converted to a string so the path matches generatePhotoPath.
		String sfile = generatePhotoPath(String.valueOf(photoId));
		File f = new File(sfile);
		return f.exists();
	}
	
	/**
	 * Store image to cache
	 */
	public void storeToCache(Bitmap image, long cacheId) {
		
		if (image == null)
			return;

		try {
			if(Config.DEBUG_MODE) Log.e("Fentarel", "before store free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			FileOutputStream os = 
					new FileOutputStream(generateCachePath(cacheId));
			
			// PNG is lossless and ignores the quality value, and this method does not recycle the
			// image.
			image.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
			
			if(Config.DEBUG_MODE) Log.e("Fentarel", "after store free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
		} catch (IOException e) {
			Log.e("Fentarel", String.format("Store to cache failed: %s", cacheId), e);
		}
	}
	
	/**
	 * Get image from cache
	 */
	public Bitmap restoreFromCache(long cacheId) {
		Bitmap photo = null;
		FileInputStream is = null;
		try {
			if(Config.DEBUG_MODE) Log.e("Fentarel", "before restore free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
			is = 
					new FileInputStream(generateCachePath(cacheId));
			
			// Returns null when the file cannot be decoded, and that null is what the caller
			// receives.
			photo = BitmapFactory.decodeStream(is);
			is.close();
			
			if(Config.DEBUG_MODE) Log.e("Fentarel", "after restore free memory - " +String.valueOf(Runtime.getRuntime().freeMemory()));
		} catch (FileNotFoundException e) {
			Log.e("Fentarel", "File not found in cache folder", e);
		}catch(OutOfMemoryError e) {
			Runtime.getRuntime().gc();
			App.freeMemory();
			Log.e("Fentarel", "Out of memory!", e);
		} catch(Exception e) {
		} finally {
			// This closes the stream again after a successful read, which is harmless, and also
			// covers the failure paths.
			if (is != null) {
				try {is.close();} catch (IOException e) {}
			}
		}
		
	
		return photo;
	}
	
	
	/**
	 * Checks if bitmap exists in cache
	 */
	public boolean isBitmapCached(long cacheId) {
		File f = new File(generateCachePath(cacheId));
		return f.exists();
	}
	
	/**
	 * Tests, is file exists and then delete
	 */
	public void deleteFile(String filePath) {
		File f = new File(filePath);
		// A missing file is ignored, and the result of delete is not checked.
		if(f.exists()) f.delete();
	}
	
}
