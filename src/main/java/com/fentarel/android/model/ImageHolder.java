/*
 * Abstract entity with an image id whose subclasses load a bitmap into a given ImageView, with a
 * ProgressBar and a share-screen flag.
 */
package com.fentarel.android.model;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fentarel.android.orm.EntityBase;

public abstract class ImageHolder extends EntityBase{

	public long imageId;
	abstract public void getImageBitmap(ImageView bitmap, ProgressBar progressBar, boolean isShareScreen);

}
