/*
 * Draws a marker at the last known location from PositionService, with a collapsed balloon and a
 * camera button above it. A tap on the balloon becomes CREATE_BREADCRUMB_COMMAND for the listener.
 * Each draw pass projects the location once in drawPopup and stores the pixel point and balloon
 * bounds in fields that drawMarker and the tap handler reuse, so drawPopup must run first. Nothing
 * is drawn while no location is known.
 */
package com.fentarel.android.overlays;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.fentarel.android.BreadcrumbsMapActivity;
import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.guide.tonga.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CurrentBreadcrumbOverlay extends Overlay
{
	private Rect _popupRect = new Rect();
	private Rect _screenRect;
	private Rect __screenRect = new Rect();
	private ICommandListener _listener;
	Point _currentPoint = new Point();
	private Drawable _cameraButton;
	public CurrentBreadcrumbOverlay(ICommandListener listener)
	{
		// The listener also serves as the Overlay's context, so it must be an Activity.
		super((Activity)listener);
		_listener = listener;
		ServiceLocator aLocator = ServiceLocator.getInstance();
		DrawableManager aDrawableManager = aLocator.getService(DrawableManager.class);
		_cameraButton = aDrawableManager.getDrawable(R.drawable.button_camera);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		
		_screenRect = new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
		// The camera button starts each pass with empty bounds and only gets real ones if
		// drawPopup finds a location.
		_cameraButton.setBounds(0, 0, 0, 0);
		drawPopup(canvas, mapView);
		drawMarker(canvas, mapView);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e, MapView mapView)
	{
		return onSingleTapUp(e, mapView);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView)
	{
		boolean bEventHandled = false;
		// Tap coordinates are shifted by the stored screen offset so they can be compared with
		// _popupRect, which is in projection pixels. The whole balloon, not only the camera
		// button, is the hit area.
		Point aTemp = new Point(((int)e.getX()+__screenRect.left), (int)e.getY()+__screenRect.top);
		if(_listener != null && _popupRect.contains(aTemp.x, aTemp.y))
		{
			_listener.onCommand(BreadcrumbsMapActivity.CREATE_BREADCRUMB_COMMAND);
			bEventHandled = true;

		}
		
		if(bEventHandled)
			mapView.playSoundEffect(SoundEffectConstants.CLICK);
		
		// The map is invalidated after every tap, whether or not it was handled.
		mapView.postInvalidate();
		
		return bEventHandled;
	}
	
	private void drawPopup(Canvas canvas, MapView mapView)
	{
		ServiceLocator aLocator = ServiceLocator.getInstance();
		Location mlocPosition = PositionService._currentLocation;
		GeoPoint currentPoint = null;
		if(mlocPosition != null)
		{
			currentPoint = Utils.convertLocation2GeoPoint(mlocPosition);
		}
		
		if(currentPoint != null)
		{
			MapView.Projection aProjection = mapView.getProjection();
			aProjection = mapView.getProjection();
			// This replaces the view-sized rectangle built in draw with the projection's screen
			// rectangle.
			_screenRect = aProjection.getScreenRect();
			
			aProjection.toPixels(currentPoint, _currentPoint);
			
			DrawableManager aDrawableManager = aLocator.getService(DrawableManager.class);
			Drawable popupImage = aDrawableManager.getDrawable(R.drawable.baloon_collapsed_small);
			Drawable currentMarker = aDrawableManager.getDrawable(R.drawable.current_marker);
			
    		//adjust image position with respect to pin point
    		int left = _currentPoint.x - popupImage.getIntrinsicWidth()/2;
    		// The balloon is centred horizontally on the point, and its bottom sits half a marker
    		// height above it. At point (200,300), with a 100x60 balloon and a 20x20 marker, the
    		// bounds are 150,230 to 250,290.
    		int top = _currentPoint.y - popupImage.getIntrinsicHeight() - currentMarker.getIntrinsicHeight()/2;
    		int right = left+popupImage.getIntrinsicWidth();
    		int bottom = top + popupImage.getIntrinsicHeight();
    		
    		_popupRect.left = left;
    		_popupRect.top = top;
    		_popupRect.right = right;
    		_popupRect.bottom = bottom;
    		
    		popupImage.setBounds(_popupRect);
    		popupImage.draw(canvas);
    		
			drawCameraButton(canvas);
		}
	}
	
	private void drawCameraButton(Canvas canvas)
	{
		if(_popupRect != null)
		{
			// The button centre sits 37.5% down the balloon and halfway across. A 60-high balloon
			// at 150,230 to 250,290 gives a yDelta of 22, so a 30x30 button spans 185,237 to
			// 215,267.
			int yDelta = (int)(_popupRect.height() * .375f);

			int top = _popupRect.top + yDelta - _cameraButton.getIntrinsicHeight()/2;
			int left = _popupRect.left + _popupRect.width()/2 - _cameraButton.getIntrinsicWidth()/2;
			int bottom = top + _cameraButton.getIntrinsicHeight();
			int right = left + _cameraButton.getIntrinsicWidth();
			// remember the screen offset used to translate tap coordinates
			if(_screenRect.left != 0)
			{
				// The copy happens only when the screen rect's left is non-zero; otherwise the
				// previously stored offset stays.
				__screenRect.top = _screenRect.top;
				__screenRect.bottom = _screenRect.bottom;
				__screenRect.left = _screenRect.left;
				__screenRect.right = _screenRect.right;
			
			}
			_cameraButton.setBounds(left,top, right, bottom);
			_cameraButton.draw(canvas);
		}
	}
	
	private void drawMarker(Canvas canvas, MapView mapView)
	{
		ServiceLocator aLocator = ServiceLocator.getInstance();
		Location mlocPosition = PositionService._currentLocation;
		GeoPoint currentPoint = null;
		if(mlocPosition != null)
		{
			currentPoint = Utils.convertLocation2GeoPoint(mlocPosition);
		}
		
		if(currentPoint != null)
		{

			DrawableManager aDrawableManager = aLocator.getService(DrawableManager.class);
			Drawable currentMarker = aDrawableManager.getDrawable(R.drawable.current_marker);
			
    		//adjust image position with respect to pin point
    		int left = _currentPoint.x - currentMarker.getIntrinsicWidth()/2;
    		// The marker is centred on _currentPoint, which this method takes from drawPopup in
    		// the same pass instead of projecting the location itself.
    		int top = _currentPoint.y - currentMarker.getIntrinsicHeight()/2;
    		int right = left + currentMarker.getIntrinsicWidth();
    		int bottom = top + currentMarker.getIntrinsicHeight();
    		currentMarker.setBounds(left, top, right, bottom);
    		currentMarker.draw(canvas);
		}
	}
}
