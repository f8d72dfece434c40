/*
 * Shows one saved breadcrumb on an osmdroid map. onCreate adds a multi-touch MapView with Mapnik
 * tiles to the root frame and sets zoom level 13. It then adds a single SavedBreadcrumbOverlay for
 * the breadcrumb published by LargePhotoListActivity and, 200 ms later, animates to that
 * breadcrumb's position. Commands only trigger a redraw.
 */
package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.overlays.SavedBreadcrumbOverlay;
import com.fentarel.guide.tonga.R;

import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PostcardMapActivity extends Activity implements ICommandListener{
	
	private MapView _mapView;
	private MapController _mapController;
	public GeoPoint _currentGeoPoint;
	Breadcrumb aBreadcrumb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.postcardmapactivity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebarpostcards);
		
	    FrameLayout root = (FrameLayout) findViewById(R.id.maprootLayout);
		_mapView = new MapView(this, 256);
		_mapView.setClickable(true);
		_mapView.setUseDataConnection(true);
		_mapView.setTileSource(TileSourceFactory.MAPNIK);
		_mapView.setMultiTouchControls(true);
		// Returning false passes every touch on to the map, so panning and pinch zoom keep
		// working.
		_mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		root.addView(_mapView);
		_mapController = _mapView.getController();
		_mapController.setZoom(13);
		// aBreadcrumb is still null at this point; resetOverlay, called just below, sets it before
		// the delayed runnable runs on the same thread.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	_mapController.animateTo(aBreadcrumb.getPosition());
		    }
		}, 200);
		resetOverlay();	
	}		
	
	public void onCommand(int command) {
		onCommand(command, null);
	}
	
	/**
	 * Every command, whatever its number, leads only to postInvalidate, which can be called from
	 * threads other than the main thread.
	 */
	public void onCommand(int command, Object param) {
		try {
			_mapView.postInvalidate();
		}
		catch (Throwable e) {
			Log.e("Fentarel", "Command error", e);
		}
	}
	
	List<Overlay> overlays;
	
	private void resetOverlay() {
    	overlays = _mapView.getOverlays();
    	
    	// The overlay is added only when the list is empty, so repeated calls never stack
    	// duplicate overlays.
    	if (overlays.isEmpty()) 
    	{
    		aBreadcrumb = LargePhotoListActivity.currentBreadcrumb;
    		
    		SavedBreadcrumbOverlay anOverlay = new SavedBreadcrumbOverlay(aBreadcrumb, this);
    		overlays.add(anOverlay);
    	}
	}

}
