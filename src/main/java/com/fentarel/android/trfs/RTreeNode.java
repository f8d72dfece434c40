/*
 * A spatial index tree node read by TRArchive.readNode. Structure nodes hold child nodes. Leaf
 * nodes carry a type constant, a mapItemId and a name. boundinBox holds the south-west and
 * north-east corners.
 */
package com.fentarel.android.trfs;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class RTreeNode {
		
	public static final int STRUCTURE = -1;
	public static final int POI = 0;
	public static final int AREA = 1;
	public static final int AD_POI =2;
	public static final int AD_AREA = 3;
	
	public int type = STRUCTURE;
	public GeoPoint[] boundinBox;
	public int depth = 0;
	public String name;
	public int mapItemId = -1;
	public ArrayList<RTreeNode> nodes = new ArrayList<RTreeNode>();
	

}
