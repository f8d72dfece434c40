/*
 * An ArrayAdapter over PhotoEditHolder items that shows each item's smallImage in a gallery cell,
 * reusing recycled cells when the gallery offers them.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fentarel.android.model.PhotoEditHolder;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * The filter gallery of PhotoEditActivity: one item per filter, showing the small copy of the photo as that
 * filter makes it.
 */
public class PhotoEditGalleryAdapter extends ArrayAdapter<PhotoEditHolder> {

	public PhotoEditGalleryAdapter(Context context, ArrayList<PhotoEditHolder> items) {
		// Resource id 0 is passed because getView is overridden and inflates its own layout.
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = convertView;
		// A cell is inflated only when there is none to reuse; a reused cell keeps its layout
		// params and just gets the new bitmap.
		if (layout == null) {
			// Inflated with a null parent, so the gallery layout params are set by hand on the
			// next line.
			layout = LayoutInflater.from(getContext()).inflate(R.layout.galleryitemlayout, null);
			layout.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT));
		}

		ImageView anImageView = (ImageView) layout.findViewById(R.id.galleryitemimage);
		anImageView.setImageBitmap(getItem(position).smallImage);
		return layout;
	}
}
