/*
 * Draws an Area as a filled, translucent polygon on an osmdroid map by projecting its geographic
 * points to pixels on every draw. It never claims taps.
 */
package com.fentarel.android.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.trfs.Area;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AreaOverlay extends Overlay
{
	private Area        _area;
	private Path _path = new Path();
	private Paint _areaPaint;
	public  AreaOverlay(Area area, ICommandListener listener, Context aContext)
	{
		// The listener doubles as the Overlay's context, so it must be a GuidesMapActivity, or the
		// cast throws ClassCastException.
		super((GuidesMapActivity)listener);
		_area = area;
		_areaPaint = new Paint();
		_areaPaint.setColor(0x33EEE685);
		_areaPaint.setStrokeWidth(2.0f);
		_areaPaint.setStrokeJoin(Paint.Join.ROUND);
		_areaPaint.setStrokeCap(Paint.Cap.ROUND);
	    _areaPaint.setAntiAlias(true); 
	    // setAlpha replaces only the alpha of the colour set above and keeps its RGB.
	    _areaPaint.setAlpha(80);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		drawArea(canvas, mapView);			
	}
	
	public boolean onTap(Point coordinate)
	{
		return false;
	}
	
	private void drawArea(Canvas canvas, MapView mapView)
	{
		if(_area.points.size() == 0)
			return;
		// bFirst becomes true after the first point. That point starts the reused path with
		// moveTo, each later point adds a lineTo, and close joins the last point back to the
		// first.
		boolean bFirst = false;
		_path.reset();
		MapView.Projection aProjection = mapView.getProjection();
		for( int pos=0; pos < _area.points.size(); pos++ )
		{
			GeoPoint aGeoPoint = _area.points.get(pos);
		    Point aTempPoint = new Point();
		    
		    aProjection.toPixels(aGeoPoint, aTempPoint);
			if(bFirst)
			{
				_path.lineTo(aTempPoint.x, aTempPoint.y);
			}
			else
			{
				_path.moveTo(aTempPoint.x, aTempPoint.y);
				bFirst = true;
			}
		}
		_path.close();
		canvas.drawPath(_path, _areaPaint);
			
	}
	
}
