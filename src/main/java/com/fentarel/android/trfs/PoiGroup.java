/*
 * Clusters nearby Pois into groups kept in the static groupSet, which every groupPois call
 * replaces. groupPois first clears each point's links, then links every pair that closeTo accepts.
 * assignPoisToGroups then turns those links into groups, and setGroupBoxes and setGroupBoxesLarge
 * compute each group's padded extent. The steps must run in that order, because the box methods
 * read groupSet as filled by the assignment.
 */
package com.fentarel.android.trfs;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class PoiGroup{

	private static int maxId = 0;
	
	private int id;
	
	public BoundingBoxE6 boundingBox = null;
	public BoundingBoxE6 boundingBoxLarge = null;
	public ArrayList<Poi> poiSet = new ArrayList<Poi>();
	public ArrayList<Poi> poiSetCluster = new ArrayList<Poi>();
	public boolean isActive = false;
	public boolean isAdded = false;
	public static ArrayList<PoiGroup> groupSet = new ArrayList<PoiGroup>();
	public LinearLayout clusterView;
	
	/**
	 * Averages E6 coordinates using long sums so that adding many points cannot overflow an int.
	 * For example, latitudes 10000000 and 20000000 give 15000000. An empty group throws
	 * ArithmeticException from the division.
	 */
	public GeoPoint getCentrePosition() {
		long sumLatitude = 0l, sumLongitude = 0l;
		for(Poi eachPoi : poiSet){
			sumLatitude += eachPoi.position.getLatitudeE6();
			sumLongitude += eachPoi.position.getLongitudeE6();
		}
		int aveLatitude = (int)(sumLatitude/poiSet.size()), aveLongitude = (int)(sumLongitude/poiSet.size());
		GeoPoint aGeoPoint = new GeoPoint(aveLatitude, aveLongitude);
		return aGeoPoint;
	}

	/**
	 * Also points the Poi back at this group, which is how assignPoisToGroups detects that a point
	 * is already claimed.
	 */
	public void addPoi(Poi aPoi) {
		this.poiSet.add(aPoi);
		aPoi.poiGroup = this;
	}
	
	public void PoiGroup(){
		this.id = maxId;
		maxId++;
	}
	
	public static void groupPois(ArrayList<MapItem> mapItemSet, int nearbyDif){
		groupPois(mapItemSet, false, 0, nearbyDif );
	}
	
	/**
	 * Non-Area items are cast to Poi, so the list is expected to contain only Areas and Pois.
	 */
	public static void groupPois(ArrayList<MapItem> mapItemSet, boolean forCluster, int zoomLevel, int nearbyDif ) {
		PoiGroup.groupSet = new ArrayList<PoiGroup>();	
		
			for(MapItem eachMapItem : mapItemSet)
				if(!eachMapItem.getClass().getName().equalsIgnoreCase(Area.class.getName())){
					((Poi)eachMapItem).poiGroup = null;
					((Poi)eachMapItem).poiSet =  new HashSet<Poi>();
					((Poi)eachMapItem).isAssignedToGroup = false;
				}
					
			for(MapItem eachMapItem : mapItemSet){
				if(eachMapItem.getClass() == Poi.class){
					Poi aPoi = (Poi)eachMapItem;
						for(MapItem eachMapItem1 : mapItemSet)
							if(eachMapItem1.getClass() == Poi.class){
								Poi aPoi1 = (Poi)eachMapItem1;
								// Only the outer point's category is checked. Because addPoi links
								// both ways, an unselected point can still end up in a selected
								// point's neighbour set.
								if(aPoi.getCategory().selected && aPoi.closeTo(aPoi1, forCluster, zoomLevel, nearbyDif) )
									aPoi.addPoi(aPoi1);
							}
				}
			}
		
		//assign
		PoiGroup.groupSet = new ArrayList<PoiGroup>();
		assignPoisToGroups(mapItemSet);
		//set bounding boxes
		setGroupBoxes();
		//set large bounding boxes
		setGroupBoxesLarge();
	}

	/**
	 * Each selected point that no group has claimed starts a new group and pulls in its direct
	 * neighbours that are still unassigned and selected. Neighbours of neighbours are not
	 * followed. For example, if A links to B and C, B links to D, and A comes first, A's group
	 * becomes {A, B, C}. D then starts its own group and cannot take B, because B is already
	 * flagged as assigned.
	 */
	public static void assignPoisToGroups(ArrayList<MapItem> mapItemSet) {
		for(MapItem eachMapItem : mapItemSet)
			if(eachMapItem.getClass() == Poi.class){
				Poi aPoi = (Poi) eachMapItem;
				if(aPoi.getCategory().selected && aPoi.poiGroup == null){
					PoiGroup aNewGroup = new PoiGroup();
					PoiGroup.groupSet.add(aNewGroup);
					aNewGroup.addPoi(aPoi);
					for(Poi eachPoi : aPoi.poiSet)
						if(!eachPoi.isAssignedToGroup && eachPoi.getCategory().selected) {
							aNewGroup.addPoi(eachPoi);
							eachPoi.isAssignedToGroup = true;
						}
					// A group becomes active only with three or more points.
					if(aNewGroup.poiSet.size() > 2)
						aNewGroup.isActive = true;
				}
			}
	}

	/**
	 * Each box covers the group's minimum and maximum E6 coordinates, padded by 5000 (0.005°), in
	 * osmdroid's north, east, south, west order. The box is rebuilt after every point, so the
	 * final one spans all points. Every group holds at least its starting point.
	 */
	public static void setGroupBoxes() {
		for(PoiGroup aPoiGroup : PoiGroup.groupSet){
			ArrayList<Poi> poiSet = aPoiGroup.poiSet;
			int maxLatitude = -90000001,  minLatitude = 90000000,
			maxLongtitude = -180000000,	 minLongtitude =  180000000;
			for(Poi aPoi : poiSet){
				maxLatitude = Math.max(maxLatitude, aPoi.position.getLatitudeE6() );
				minLatitude = Math.min(minLatitude, aPoi.position.getLatitudeE6() );
				maxLongtitude = Math.max(maxLongtitude, aPoi.position.getLongitudeE6() );
				minLongtitude = Math.min(minLongtitude, aPoi.position.getLongitudeE6() );
				aPoiGroup.boundingBox = new BoundingBoxE6(maxLatitude + 5000, maxLongtitude + 5000, minLatitude - 5000, minLongtitude - 5000 );
			}
		}
	}
	
	/**
	 * Same as setGroupBoxes, with 80000 (0.08°) of padding.
	 */
	public static void setGroupBoxesLarge() {
		for(PoiGroup aPoiGroup : PoiGroup.groupSet){
			ArrayList<Poi> poiSet = aPoiGroup.poiSet;
			int maxLatitude = -90000001,  minLatitude = 90000000,
			maxLongtitude = -180000000,	 minLongtitude =  180000000;
			for(Poi aPoi : poiSet){
				maxLatitude = Math.max(maxLatitude, aPoi.position.getLatitudeE6() );
				minLatitude = Math.min(minLatitude, aPoi.position.getLatitudeE6() );
				maxLongtitude = Math.max(maxLongtitude, aPoi.position.getLongitudeE6() );
				minLongtitude = Math.min(minLongtitude, aPoi.position.getLongitudeE6() );
				aPoiGroup.boundingBoxLarge = new BoundingBoxE6(maxLatitude + 80000, maxLongtitude + 80000, minLatitude - 80000, minLongtitude - 80000 );
			}
		}
	}
}
