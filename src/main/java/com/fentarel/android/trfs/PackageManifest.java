/*
 * Package-wide manifest data: coverage box corners, area size and three integers passed to
 * LfsrStream.
 */
package com.fentarel.android.trfs;

import org.osmdroid.util.GeoPoint;

public class PackageManifest extends MapItem{	

	public GeoPoint boxNe;
	public GeoPoint boxSw;
	public int areaSize;
	public int lfsr0;
	public int lfsr1;
	public int lfsr2;
	
}
