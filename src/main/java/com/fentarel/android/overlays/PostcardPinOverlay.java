/*
 * Keeps at most one pin on an osmdroid map. Items live in overlayItems, and each add calls
 * populate() so the ItemizedOverlay base reads them back through size() and createItem(). A single
 * tap turns the touch into a GeoPoint, replaces any earlier pin with a new one using the pin
 * drawable, reports the point to the listener as command 0, and redraws the map. Snapping to items
 * is turned off.
 */
package com.fentarel.android.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.fentarel.android.core.ICommandListener;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class PostcardPinOverlay extends ItemizedOverlay<OverlayItem> {

	ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	private Context mContext;
	private ICommandListener mlistener;


	public PostcardPinOverlay(Drawable pin, Context context, ICommandListener listener) {
		super(pin, new DefaultResourceProxyImpl(context));
		mContext = context;
		mlistener = listener;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, org.osmdroid.api.IMapView mapView) {
		// Returning false means no item ever snaps to the pointer.
		return false;
	}

	public void addOverlayItemWithMarker(OverlayItem i, Drawable marker) {
		i.setMarker(marker);
		addOverlayItem(i);
	}

	/**
	 * populate() must follow each change to the list, because the base class takes its item count
	 * and items from size() and createItem() only when repopulated.
	 */
	public void addOverlayItem(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);
		populate();
	}

	@Override
	public int size() {
		return overlayItems.size();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItems.get(i);
	}

	/*
	 * Adds a pin marker when the user taps a location.
	 * 
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {

		MapView.Projection aProjection = mapView.getProjection();
		// Touch coordinates are view pixels; fromPixels turns them into the geographic point where
		// the pin is placed.
		GeoPoint aGeoPoint = (GeoPoint) aProjection.fromPixels((int) event.getX(), (int) event.getY());

		Rect aScreenRect = aProjection.getScreenRect();
		Point aLocationPoint = new Point();
		Point aTempPoint = new Point();

		mapView.getProjection().toPixels(aGeoPoint, aTempPoint);

		aLocationPoint.x = aTempPoint.x - aScreenRect.left;
		aLocationPoint.y = aTempPoint.y - aScreenRect.top;

		OverlayItem anItem = new OverlayItem("title", "item", aGeoPoint);
		anItem.setMarker(mContext.getResources().getDrawable(R.drawable.pin));
		// Clearing first keeps a single pin. The listener learns of the new point before the pin
		// is added back, and the map is then invalidated so it redraws.
		overlayItems.clear();
		mlistener.onCommand(0, aGeoPoint);
		addOverlayItem(anItem);
		mapView.invalidate();

		return true;
	}

}
