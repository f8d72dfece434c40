/*
 * Keeps loaded drawables in a map keyed by resource id, so each id is read from resources once
 * until clearCache. It also builds white, anti-aliased text paints for overlay text and overlay
 * titles.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.HashMap;

/**
 * Cached drawable resources
 * @category Core
 */
public final class DrawableManager {

	/**
	 * There is no eviction, so entries stay here until clearCache is called.
	 */
	private HashMap<Integer, Drawable> _drawbles = new HashMap<Integer, Drawable>();

	private final Context _context;
	
	public DrawableManager(Context context) {
		_context = context;
	}

	public void clearCache() {
		_drawbles.clear();
		System.gc();
	}
	
	/**
	 * Get drawable from cache by resource id
	 */
	public Drawable getDrawable(int id) {
		Drawable _ret;

		if (_drawbles.containsKey(id))
			_ret = _drawbles.get(id);
		else {
			// Later calls get this same Drawable object, so changes one caller makes to it, such
			// as bounds or alpha, are seen by every other caller.
			_ret = _context.getResources().getDrawable(id);
			_drawbles.put(id, _ret);
			System.gc();
		}

		return _ret;
	}
	
	/**
	 * Create default paint objects
	 */
	public static TextPaint createOverlayTextPaint() {
		TextPaint _ret = new TextPaint();
		// Opaque white.
		_ret.setARGB(255, 255, 255, 255);
		_ret.setAntiAlias(true);
		_ret.setTextSize(12);
		return _ret;
	}

	public static TextPaint createOverlayTitlePaint() {
		TextPaint _ret = new TextPaint();
		_ret.setARGB(255, 255, 255, 255);
		_ret.setAntiAlias(true);
		_ret.setFakeBoldText(true);
		// Titles are bold at 17 px, while overlay text is 12 px.
		_ret.setTextSize(17);
		return _ret;
	}
	
}
