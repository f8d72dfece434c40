/*
 * A point map item that also serves as a node in proximity grouping. poiSet holds symmetric
 * neighbour links that PoiGroup.groupPois rebuilds through closeTo and addPoi. poiGroup and
 * isAssignedToGroup record which group claimed the point. parse builds a point from JSON, while
 * TRArchive fills points from binary tags.
 */
package com.fentarel.android.trfs;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class Poi extends MapItem{

	public PoiGroup poiGroup;
	public Set<Poi> poiSet = new HashSet<Poi>();
	public Set<Poi> poiSetCluster = new HashSet<Poi>();
	public boolean isBubble = false;
	public boolean isAssignedToGroup = false;
	
	/**
	 * The link is made in both directions: adding b to a calls b.addPoi(a), whose contains check
	 * stops the recursion. Self-links are skipped.
	 */
	public void addPoi(Poi aPoi) {
		if(!this.poiSet.contains(aPoi) && aPoi != this){
			this.poiSet.add(aPoi);
			aPoi.addPoi(this);
		}
	}
	
	/**
	 * In cluster mode the radius comes from the zoom table. Otherwise the caller's nearbyDif is
	 * compared against GeoPoint.distanceTo, which gives metres.
	 */
	public boolean closeTo(Poi aPoi, boolean forCluster, int zoomLevel, int nearbyDif){
		return forCluster ? closeToForCluster(aPoi, zoomLevel) :
											this.position.distanceTo(aPoi.position)  < nearbyDif;
	}

	/**
	 * The radius halves roughly with each zoom step, for example 6000 m at zoom 10 and 100 m at
	 * zoom 16. Any zoom outside 1–16 keeps a radius of 1, so only points under a metre apart count
	 * as close.
	 */
	public boolean closeToForCluster(Poi aPoi, int zoomLevel) {
		//TODO get rid of hardcoding
		int nearbyDif = 1;
		switch (zoomLevel) {
		case 1: 
			nearbyDif = 2800000;
			break;
		case 2: 
			nearbyDif = 1400000;
			break;
		case 3: 
			nearbyDif = 768000;
			break;
		case 4: 
			nearbyDif = 384000;
			break;
		case 5: 
			nearbyDif = 192000;
			break;
		case 6: 
			nearbyDif = 96000;
			break;
		case 7: 
			nearbyDif = 48000;
			break;
		case 8: 
			nearbyDif = 24000;
			break;
		case 9: 
			nearbyDif = 12000;
			break;
		case 10: 
			nearbyDif = 6000;
			break;
		case 11: 
			nearbyDif = 3000;
			break;
		case 12: 
			nearbyDif = 1500;
			break;
		case 13: 
			nearbyDif = 800;
			break;
		case 14: 
			nearbyDif = 400;
			break;
		case 15: 
			nearbyDif = 200;
			break;
		case 16: 
			nearbyDif = 100;
			break;
		default:
			break;
		}
		return this.position.distanceTo(aPoi.position) < nearbyDif;
	}
	
	public static Poi parse(JSONObject e) throws JSONException{
		Poi res = new Poi();
		JSONArray pointCoords = e.getJSONArray("Position");
		// Position[0] is latitude and Position[1] is longitude in degrees, truncated to E6
		// integers; for example 52.5 becomes 52500000.
		res.position = new GeoPoint((int)(pointCoords.getDouble(0) * 1000000), (int) (pointCoords.getDouble(1) * 1000000));
		res.imageId = e.getInt("ImageId");
		res.name = e.getString("Name");
		res.description = e.getString("Description");
		res.mapItemId = e.getLong("MapItemId");
		return res;
	}

	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public boolean isArea() {
		return false;
	}

	@Override
	public Boolean interruptibleBy(MapItem aMapItem) {
		return !this.isAudio() ;
	}
	
}
