/*
 * Lets listeners register and unregister, and broadcasts a Location to them.
 */
package com.fentarel.android.core;

import android.location.Location;

public interface EventSource {

	public void addListener(LocationEventListener listener);
	public void removeListener(LocationEventListener listener);
	public void fireEvent(Location location);
	
}
