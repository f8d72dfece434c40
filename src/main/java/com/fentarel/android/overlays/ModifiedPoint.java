/*
 * Android Point with an extra needToDraw flag that defaults to true.
 */
package com.fentarel.android.overlays;

import android.graphics.Point;

public class ModifiedPoint extends Point
{
	public boolean needToDraw = true;
}
