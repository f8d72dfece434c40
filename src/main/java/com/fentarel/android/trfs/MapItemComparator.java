/*
 * Orders map items for sorting. Two Areas compare by their size field, smaller first. A Poi paired
 * with a non-Poi sorts first, and a non-Poi paired with a Poi sorts second. Every other pairing,
 * such as two Pois, compares equal.
 */
package com.fentarel.android.trfs;

import com.fentarel.android.model.Guide;

import java.util.Comparator;

public class MapItemComparator implements Comparator<MapItem>{

	private Guide _guide;
	
	public MapItemComparator(Guide guide){
		_guide = guide;
	}
	
	public int compare(MapItem o1, MapItem o2) {
		int res = 1;
		Area a1, a2;
		if(o1.getClass() == Area.class && o2.getClass() == Area.class){
			a1 = (Area)o1; 
			a2 = (Area)o2;
			if(a1.size < a2.size)
				res = -1;
			else if(a1.size == a2.size)
				res = 0;
		}
		else if(o1.getClass() == Poi.class & o2.getClass() != Poi.class)
			res = -1;
		else if(o1.getClass() != Poi.class & o2.getClass() == Poi.class)
			res = 1;
		else if(o1.getClass() == Poi .class & o2.getClass() != Poi.class )
			res = -1;
		else if(o1.getClass() != Poi.class & o2.getClass() == Poi.class)
			res = -1;
		else
			res = 0;
		return res;
	}
}
