/*
 * Callback contract through which a listener receives each new Location fix.
 */
package com.fentarel.android.core;

import android.location.Location;

public interface LocationEventListener {
	public void onLocationChanged(Location location);
}
