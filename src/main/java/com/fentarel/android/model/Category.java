/*
 * A category filter entry that tracks whether it is selected, supplies its icon and can be cached
 * to external storage by Java serialization. The "all/nothing" and "only audio" entries take their
 * selection from static flags shared by every instance, and toggling them flips those flags.
 * Toggling "all/nothing" also selects or clears every real category in the list passed in.
 * Selecting an entry stamps it with a rising static age that compareTo orders by. saveObject and
 * getObject write and read one .cat file per category id, and reads accept only a whitelist of
 * classes.
 */
package com.fentarel.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.fentarel.android.orm.EntityBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends EntityBase implements Serializable, Comparable<Category> {
	public int categoryId;
	public String name;
	public boolean selected = true;	
	public boolean mapItemsOnly;
	public ArrayList<Resource> resources;	
	public long mediaId;
	public Bitmap mediaImage;
	public Bitmap mediaImage1;
	public Bitmap smallMediaImage;
	/**
	 * False only for a fully loaded all/nothing entry, which swaps between two icons and is
	 * skipped when all/nothing sets the other entries.
	 */
	public boolean isCategory = true;
	
	/**
	 * Static, so the flag outlives the entries; the constructor copies it into selected for the
	 * matching special name.
	 */
	public static boolean isAllNothing = true;
	public static boolean isAudioOnly = false;
	
	// an item gets the next counter value as its age when it is selected
	// we use this to sort things on age
	private static long ageCounter = 0;
	/**
	 * Unselected entries keep their last age, and new or JSON-parsed entries start at 0.
	 */
	public Long age = 0L;
	
	public Category() {
	}	
	
	public String getImageId() {
		String image_id = null;
		if (resources != null) {
			for (Resource eachResource : resources) {
				// The first resource with the category role wins; the result is null when there is
				// none or resources is null.
				if (eachResource.roles.equalsIgnoreCase("category")) {
					image_id = eachResource.id;
					break;
				}
			}
		}
		return image_id;
	}
	
	public Category(int id, String aName, Context aContext) {
		this.name = aName;
		
		if (aName == "all/nothing") {
			// image
			InputStream anInputStream;
			try {
				anInputStream = aContext.getAssets().open("nocategories.png");
				mediaImage = BitmapFactory.decodeStream(anInputStream);
				anInputStream.close();
				anInputStream = aContext.getAssets().open("allcategories.png");
				mediaImage1 = BitmapFactory.decodeStream(anInputStream);
				anInputStream.close();
				isCategory = false;
			} catch (IOException e) {
				
			}
		}
		
		if (aName == "only audio") {
			// image
			InputStream anInputStream;
			try {
				anInputStream = aContext.getAssets().open("audio.png");
				mediaImage = BitmapFactory.decodeStream(anInputStream);
				anInputStream.close();
				isCategory = true;
			} catch (IOException e) {
				
			}
		}
			
		this.categoryId = id;
		
		// These checks ignore case, so a special entry starts selected according to its shared
		// static flag rather than true.
		if (aName.equalsIgnoreCase("only audio")) {
			selected = isAudioOnly;
		}
		
		if (aName.equalsIgnoreCase("all/nothing")) {
			selected = isAllNothing;
		}
	}

	public int compareTo(Category aCategory) {
		// Ascending by age, so entries selected earlier come first.
		return age.compareTo(aCategory.age);
	}
	
	public void toggle(ArrayList<Category> aCategoryList) {
		if (selected) {
			selected = false;
		} else {
			// Only selecting assigns an age: with the counter at 5, this entry gets age 5 and the
			// counter moves to 6.
			age = ageCounter;
			ageCounter++;
			selected = true;
		}
		
		if (name == "only audio") {
			if (isAudioOnly) {
				isAudioOnly = false;
			} else {
				isAudioOnly = true;
			}
		}
		
		if (name == "all/nothing") {			
			if (isAllNothing) {
				isAllNothing = false;
			} else {
				isAllNothing = true;
			}
			
			// selected was already flipped above, so turning all/nothing on selects every
			// isCategory entry and turning it off clears them.
			if (selected) {
				for (Category eachCategory : aCategoryList) {
					if (eachCategory.isCategory)
						eachCategory.selected = true;
				}
			} else {
				for (Category eachCategory : aCategoryList) {
					if (eachCategory.isCategory)
						eachCategory.selected = false;
				}
			}
		}
	}	
	
	public String toString() {
		return this.name;
	}
	
	public Bitmap getMediaImage() {
		Bitmap result = null;
		if (isCategory) {
			result = mediaImage;
		} else {
			// For all/nothing, the selected state shows mediaImage (nocategories.png) and the
			// unselected state shows mediaImage1 (allcategories.png).
			result = this.selected ? mediaImage : mediaImage1;
		}
		return result;
	}
	
	/**
	 * Fills only name, id, mediaId and mapItemsOnly; all four keys are required, and a missing one
	 * throws JSONException.
	 */
	public static Category parse(JSONObject jsonObject) throws JSONException {
		Category result = new Category();
		result.name = jsonObject.getString("Name");
		
		result.categoryId = jsonObject.getInt("CategoryId");
		result.mediaId = jsonObject.getLong("MediaId");
		result.mapItemsOnly = jsonObject.getBoolean("MapItemOnly");
		return result;
	}
	
	public static boolean saveObject(final Category item) {
		boolean isSaved = true;
		// Category id 12 is written to fentarel/categories/12.cat on external storage, and
		// getObject must be given the same id string to read it back.
		File cacheFile = new File(generateCachePath(item.name), String.valueOf(item.categoryId) + ".cat");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(item);
		}
		catch (final Exception e) {
			isSaved = false;
		}
		finally {

			try {

				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}

				// A failed write deletes the file so that a truncated entry is not left behind.
				if (!isSaved) {
					cacheFile.delete();
				}
			}
			catch (final Exception e) {

			}
		}

		return isSaved;
	}
	
	private static boolean isCachedClass(final String name) {
		if (name.startsWith("com.fentarel.android.model.") || name.startsWith("com.fentarel.android.orm.")) {
			return true;
		}
		if (name.length() == 2 && name.charAt(0) == '[') {
			return true; // arrays of primitives
		}
		return name.equals("java.util.ArrayList") || name.equals("java.lang.String") || name.equals("java.lang.Number")
				|| name.equals("java.lang.Long") || name.equals("java.lang.Integer") || name.equals("java.lang.Boolean")
				|| name.equals("java.lang.Double") || name.equals("java.lang.Float") || name.equals("java.lang.Short")
				|| name.equals("java.lang.Byte") || name.equals("java.lang.Character") || name.equals("java.util.Date");
	}
	
	private static String generateCachePath(final String fileName ) {
		// The argument is not used; every category file goes to the same directory.
		File root = Environment.getExternalStorageDirectory();
		return root + "/fentarel/categories/";
	}
	
	public static Category getObject(final String fileName) {
		final File cacheFile = new File(generateCachePath(fileName), fileName + ".cat");

		Category item = null;

		FileInputStream fis = null;
		ObjectInputStream is = null;

		try {
			fis = new FileInputStream(cacheFile);
			is = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Rejecting any class outside the whitelist makes readObject fail, and the
					// catch turns that failure into a null result.
					if (!isCachedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in category cache");
					}
					return super.resolveClass(desc);
				}
			};
			item = (Category) is.readObject();
		}
		catch (final Exception e) {
			item = null;
			e.getMessage();
		}
		finally {

			try {

				if (fis != null) {
					fis.close();
				}
				if (is != null) {
					is.close();
				}
			}
			catch (final Exception e) {

			}
		}

		return item;
	}
}
