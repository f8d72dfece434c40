/*
 * Entity pairing a map item id with a user id.
 */
package com.fentarel.android.model;

import com.fentarel.android.orm.EntityBase;

public class MapItemDescriptor extends EntityBase {

	public long mapItemId;
	public int userId;

}
