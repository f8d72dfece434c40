/*
 * Loads an image bundled as a Java class-path resource (FBLoginButton's login2.png and login2_down.png).
 */
package com.fentarel.android.facebook;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class CcUtil {

	/**
	 * Returns the image at classpathResource (e.g. "com/fentarel/android/facebook/resources/login2.png"), found
	 * through cls's class loader, or null when there is no such resource.
	 */
	public static Drawable getDrawable(Class<?> cls, String classpathResource) {
		InputStream stream = cls.getClassLoader().getResourceAsStream(classpathResource);
		if (stream == null) {
			return null;
		}
		try {
			return Drawable.createFromStream(stream, classpathResource);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
