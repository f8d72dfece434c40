/*
 * Draws one saved breadcrumb on the map. It shows either a small bullet centred on the
 * breadcrumb's position or, when _opened is set, a balloon with a shortened title and a thumbnail.
 * The constructor prepares everything drawing needs: the text paint, the title and its width, and
 * the drawables. Each draw pass records in _popupRect where the visible shape landed.
 * onSingleTapUp tests taps against that rectangle and asks the listener, which must also be the
 * hosting Activity, to show the breadcrumb's image.
 */
package com.fentarel.android.overlays;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;

import com.fentarel.android.BreadcrumbsMapActivity;
import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.guide.tonga.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SavedBreadcrumbOverlay extends Overlay {

	/**
	 * Bounds of whatever was drawn last, in projection pixels. drawMarker or drawPopup writes it;
	 * the title, image and tap code read it.
	 */
	private Rect _popupRect = new Rect();
	private Rect popupRect = new Rect();
	private Rect adjustedRect = new Rect();
	private Rect _screenRect = new Rect();
	private Rect __screenRect = new Rect();
	private boolean _opened = false;
	Point _currentPoint = new Point();
	private ICommandListener _listener;
	private Breadcrumb _breadcrumb;
	private TextPaint _textPaint;
	private int _titleWidth;
	private Drawable _popup;
	private Drawable _bullet;
	private Drawable _image;
	private GeoPoint _position;

	private String _title;

	public SavedBreadcrumbOverlay(Breadcrumb breadcrumb, ICommandListener listener) {
		// The listener is cast to Activity for the base constructor, so a listener that is not an
		// Activity throws ClassCastException.
		super((Activity) listener);
		this._listener = listener;
		this._breadcrumb = breadcrumb;
		this._textPaint = DrawableManager.createOverlayTextPaint();
		DrawableManager manager = ServiceLocator.getInstance().getService(DrawableManager.class);

		// Names longer than 17 characters are cut: a 20-character name becomes its first 17
		// characters plus "...", while a 17-character name is kept whole.
		if (_breadcrumb.name.length() > 17) {
			_title = _breadcrumb.name.substring(0, 17) + "...";
		} else {
			_title = _breadcrumb.name;
		}
		// The width is measured once here so drawTitle can centre the text without measuring it on
		// every frame.
		_titleWidth = Utils.calculateTextWidth(_title, _textPaint);

		_popup = manager.getDrawable(R.drawable.breadcrumb_baloon);
		_bullet = manager.getDrawable(R.drawable.bullet_breadcrumb);
		if (breadcrumb.imagePath != null) {
			try {
				// The thumbnail sits beside the image with a ".thumb" suffix. If that file is
				// missing, a warning is logged and _image stays null, and drawImage then skips it.
				FileInputStream is = new FileInputStream(breadcrumb.imagePath + ".thumb");
				_image = new BitmapDrawable(is);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				Log.w("Fentarel", "Can't load breadcrumb thumbnail", e);
			}
		} else {
			// Breadcrumbs without an image get the placeholder drawable.
			_image = manager.getDrawable(R.drawable.no_video_small);
		}
		_position = _breadcrumb.getPosition();

	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Reset to the view's size on each pass; drawMarker replaces it with the projection's
		// rectangle.
		_screenRect.left = 0;
		_screenRect.top = 0;
		_screenRect.right = mapView.getWidth();
		_screenRect.bottom = mapView.getHeight();
		if (_opened) {
			drawPopup(canvas, mapView);
			drawTitle(canvas);
			drawImage(canvas);

		} else {
			drawMarker(canvas, mapView);
		}

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		// a tap on the marker (drawn in map pixels, the tap in view pixels) shows the postcard
		Rect aScreenRect = mapView.getScreenRect(null);
		// Shifting the tap by the screen rectangle's origin puts it in the same pixel space as
		// _popupRect, so the hit test matches whichever shape was drawn last.
		if (_popupRect.contains((int) e.getX() + aScreenRect.left, (int) e.getY() + aScreenRect.top)) {
			_listener.onCommand(BreadcrumbsMapActivity.VIEW_BREADCRUMB_IMAGE_COMMAND, _breadcrumb);
			return true;
		}
		return false;
	}

	private void drawMarker(Canvas canvas, MapView mapView) {
		if (_position != null) {

			Point aTempPoint = new Point();

			MapView.Projection aProjection = mapView.getProjection();
			_screenRect = aProjection.getScreenRect();
			aProjection.toPixels(_position, aTempPoint);

			_currentPoint.x = aTempPoint.x;
			_currentPoint.y = aTempPoint.y;

			// Centres the bullet on the point: a 16x16 bullet at (200,120) gets bounds
			// (192,112)-(208,128).
			int left = _currentPoint.x - _bullet.getIntrinsicWidth() / 2;
			int top = _currentPoint.y - _bullet.getIntrinsicHeight() / 2;
			int right = left + _bullet.getIntrinsicWidth();
			int bottom = top + _bullet.getIntrinsicHeight();

			_popupRect.left = left;
			_popupRect.top = top;
			_popupRect.right = right;
			_popupRect.bottom = bottom;

			if (_screenRect.left != 0) {
				_currentPoint.x = aTempPoint.x - _screenRect.left;
				_currentPoint.y = aTempPoint.y - _screenRect.top;

				left = _currentPoint.x - _bullet.getIntrinsicWidth() / 2;
				top = _currentPoint.y - _bullet.getIntrinsicHeight() / 2;
				right = left + _bullet.getIntrinsicWidth();
				bottom = top + _bullet.getIntrinsicHeight();

				popupRect.left = left;
				popupRect.top = top;
				popupRect.right = right;
				popupRect.bottom = bottom;

			}

			// _popupRect, in projection pixels, is what gets drawn and later hit-tested.
			_bullet.setBounds(_popupRect);
			_bullet.draw(canvas);
		}

	}

	private void drawPopup(Canvas canvas, MapView mapView) {
		if (_position != null) {
			mapView.getProjection().toPixels(_position, _currentPoint);

			// Anchors the balloon by its bottom centre at the point. A 200x120 balloon at
			// (500,300) spans (400,180)-(600,300), so it rises above the location.
			int left = _currentPoint.x - _popup.getIntrinsicWidth() / 2;
			int top = _currentPoint.y - _popup.getIntrinsicHeight();
			int right = left + _popup.getIntrinsicWidth();
			int bottom = top + _popup.getIntrinsicHeight();

			_popupRect.left = left;
			_popupRect.top = top;
			_popupRect.right = right;
			_popupRect.bottom = bottom;

			_popup.setBounds(_popupRect);
			_popup.draw(canvas);
		}
	}

	private void drawTitle(Canvas canvas) {
		if (_popupRect != null) {
			// The baseline sits 20 pixels below the balloon top, and the text is centred using the
			// width measured in the constructor.
			int centerY = _popupRect.top + 20;
			canvas.drawText(_title, _popupRect.centerX() - _titleWidth / 2, centerY, _textPaint);
		}
	}

	private void drawImage(Canvas canvas) {
		if (_popupRect != null && _image != null) {
			// The image starts 25 pixels below the balloon top, under the title, and is centred
			// horizontally at its intrinsic size.
			int top = _popupRect.top + 25;
			int left = _popupRect.centerX() - _image.getIntrinsicWidth() / 2;
			int right = left + _image.getIntrinsicWidth();
			int bottom = top + _image.getIntrinsicHeight();
			_image.setBounds(left, top, right, bottom);
			_image.draw(canvas);
		}
	}

}
