/*
 * Draws one point of interest's category icon on an osmdroid map and opens the poi on tap. Each
 * draw projects the poi's position and stores the icon bounds in both projection and view-relative
 * coordinates. It then either draws the icon or, for groups of three or more pois, asks
 * GuidesMapActivity to add a cluster view once. The tap handler tests the view-relative rectangle
 * from the last draw, and the PlayerService state decides whether a tap may open the poi.
 */
package com.fentarel.android.overlays;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.LinearLayout;

import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.trfs.Poi;
import com.fentarel.guide.tonga.R;

import java.io.InputStream;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PoiOverlay extends Overlay
{
	private Poi _poi;

	private Paint p;
	private ICommandListener _listener;
	private Drawable _playing;
	private Drawable _notplaying;
	public static boolean bubbleAdded = false;
	private Rect _popupRect = new Rect();
	private BitmapDrawable _image = null;
	private InputStream is = null;
	private AssetManager  assets;
	private BitmapFactory.Options options;
	private Bitmap _scaledImage = null;
	private Point _currentPoint = new Point();
	/**
	 * Because this field is static, one PlayerService reference is fetched lazily by drawImage and
	 * shared by every PoiOverlay.
	 */
	private static PlayerService aPlayer;
	private boolean _opened;
	private LinearLayout noteBaloon;
	private int width;
	private int height;
	private int topX;
	private int topY;
	private Rect adjustedRect = new Rect();
	private Rect popup = new Rect();
	private Rect popupRect = new Rect();
	private Rect _screenRect = new Rect();
	private Rect aScreenRect = new Rect();
	
	public  PoiOverlay(Poi poi, ICommandListener listener, Context aContext)
	{
		super(aContext);
		_poi = poi;
		_listener = listener;
		// The icon is built once from the category's small media image and reused on every draw.
		_image = new BitmapDrawable(_poi.getCategory().smallMediaImage);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow)
	{
		ServiceLocator aLocator = ServiceLocator.getInstance();
		FileManager aFileManager = aLocator.getService(FileManager.class);
		// _screenRect is set to the view size here, but drawImage overwrites it with the
		// projection's screen rectangle before using it.
		aScreenRect = mapview.getProjection().getScreenRect();

		_screenRect.left = 0;
		_screenRect.top = 0;
		_screenRect.right = mapview.getWidth();
		_screenRect.bottom = mapview.getHeight();
		
		drawImage(canvas, mapview);
				
	}
	
	private void drawImage(Canvas canvas, MapView mapview)
	{
		if(_image == null)
			return;
		
		if(_poi.position == null)
			return;  // do not display poi
		MapView.Projection aProjection;
		
		Point aTempPoint = new Point();
		ServiceLocator aLocator = ServiceLocator.getInstance();

		DrawableManager aDrawableManager = aLocator.getService(DrawableManager.class);
		Drawable aPoiImage;
		
		// The active balloon drawable is chosen while the poi's clip is playing; only its size is
		// used here, to compute the popup rectangle.
		if(_poi.isClipPlaying())
			aPoiImage = aDrawableManager.getDrawable(R.drawable.newpoibaloonactive);
		else
			aPoiImage = aDrawableManager.getDrawable(R.drawable.newpoibaloon);

		aProjection = mapview.getProjection();
		_screenRect = aProjection.getScreenRect();
		
		aProjection.toPixels(_poi.position, aTempPoint);
		_currentPoint.x = aTempPoint.x;
		_currentPoint.y = aTempPoint.y;
		
		int imageLeft = _currentPoint.x - _image.getIntrinsicWidth()/2;
		// The icon is centred horizontally on the projected point and vertically 29 pixels above
		// it: at (500,400), a 40x40 icon spans 480,351 to 520,391.
		int imageTop = _currentPoint.y - _image.getIntrinsicHeight()/2 - 29;
		int imageRight = imageLeft + _image.getIntrinsicWidth();
		int imageBottom = imageTop + _image.getIntrinsicHeight();
		
		_popupRect.left = imageLeft;
		_popupRect.top = imageTop;
		_popupRect.right = imageRight;
		_popupRect.bottom = imageBottom;
		
		int left = _currentPoint.x - aPoiImage.getIntrinsicWidth()/2;
		int top = _currentPoint.y - aPoiImage.getIntrinsicHeight();
		int right = left+aPoiImage.getIntrinsicWidth();
		int bottom = top + aPoiImage.getIntrinsicHeight();
		
		popup.left = left;
		popup.top = top;
		popup.right = right;
		popup.bottom = bottom;
		
		// With a non-zero screen-rect left, the bounds are recomputed relative to the view by
		// subtracting the screen-rect origin; with origin (300,200), point (500,400) becomes
		// (200,200). popupRect, which the tap test uses, is refreshed only in this branch.
		if( _screenRect.left != 0)
		{
			_currentPoint.x = aTempPoint.x - _screenRect.left;
			_currentPoint.y = aTempPoint.y - _screenRect.top;
			
			left = _currentPoint.x - _image.getIntrinsicWidth()/2;
			top = _currentPoint.y - _image.getIntrinsicHeight()/2 - 29;
			right = left+_image.getIntrinsicWidth();
			bottom = top + _image.getIntrinsicHeight();
			
			popupRect.left = left;
			popupRect.top = top;
			popupRect.right = right;
			popupRect.bottom = bottom;
			
			left = _currentPoint.x - aPoiImage.getIntrinsicWidth()/2;
			top = _currentPoint.y - aPoiImage.getIntrinsicHeight();
			right = left+aPoiImage.getIntrinsicWidth();
			bottom = top + aPoiImage.getIntrinsicHeight();
			
			popup.left = left;
			popup.top = top;
			popup.right = right;
			popup.bottom = bottom;
			
		}

		if (aPlayer == null)
		{
			aPlayer = aLocator.getService(PlayerService.class);
		}
			
		// Outside audio-only mode, every poi of a selected category is shown; in audio-only mode,
		// only audio pois are. Groups of fewer than three pois are drawn as icons, and larger
		// groups become one cluster view, requested only while the group's isAdded is false.
		if(!Category.isAudioOnly)
		{
		if(_poi.getCategory().selected)
		{
			if(_poi.poiGroup.poiSet.size() < 3)
			{	
				_image.setBounds(_popupRect);
				_image.draw(canvas);
			}
			else
			{
				if(_poi.poiGroup.isAdded == false)
				{

				GuidesMapActivity.mapActivity.addClusterView(_poi.poiGroup, _poi.poiGroup.poiSet.size());
				}
			}	
		}
			
		}
		
		else
		{
			if( Category.isAudioOnly)
			{	
				if(_poi.getCategory().selected)
				{	
					if(_poi.isAudio())
					{
					
						if(_poi.poiGroup.poiSet.size() < 3)
						{
							_image.setBounds(_popupRect);
							_image.draw(canvas);
						}
						else
						{
							if(_poi.poiGroup.isAdded == false)
							{

							GuidesMapActivity.mapActivity.addClusterView(_poi.poiGroup, _poi.poiGroup.poiSet.size());
							}
						}	
						
					}	
				}	
			
			}
		
		}
	}
		
	
	@Override
	public boolean onDoubleTap(MotionEvent e, MapView mapView)
	{
		return onSingleTapUp(e, mapView);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView)
	{	
		ServiceLocator aLocator = ServiceLocator.getInstance();
		boolean bEventHandled = false;
		PlayerService aPlayer = aLocator.getService(PlayerService.class);
		// Raw view coordinates are used because popupRect is already view-relative.
		Point aTemp = new Point(((int)e.getX()), (int)e.getY());
		// a tap opens the poi unless an audio track is already playing
		if(!_poi.poiGroup.isActive && _listener != null && popupRect.contains(aTemp.x, aTemp.y)
				&& (!aPlayer.isPlaying()
						|| (aPlayer.getCurrentTrack() != null && !aPlayer.getCurrentTrack().isAudio())))
		{
			// Opening shows the balloon through GuidesMapActivity, so the listener must be that
			// class. The view command is sent only for an audio poi in a selected category, and
			// the poi is then marked playing.
			_poi.getClipIds();
			((GuidesMapActivity)_listener).showBaloon(_poi, true);
			if(_poi.getCategory().selected && _poi.isAudio())
			{
				_listener.onCommand(GuidesMapActivity.VIEW_POI_COMMAND, _poi);
			}
		
			bEventHandled = true;
			_poi.setIsPlaying(true);
		}
		
		if(bEventHandled)
			mapView.playSoundEffect(SoundEffectConstants.CLICK);
		
		// The map is redrawn after every tap so that the icon and balloon show the new playing
		// state.
		mapView.postInvalidate();
			
		return bEventHandled;
	}
	
}
