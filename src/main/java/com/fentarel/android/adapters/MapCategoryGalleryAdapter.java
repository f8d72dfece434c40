/*
 * Supplies 40x40 gallery cells for a list of categories, using each category's media image as the
 * cell background. An unselected item whose isCategory flag is set gets a grey overlay decoded
 * from the 50.png asset; selected items and non-category items get no overlay. All binding happens
 * when a cell is first inflated, and a recycled view is returned as it is.
 */
package com.fentarel.android.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fentarel.android.model.Category;
import com.fentarel.guide.tonga.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MapCategoryGalleryAdapter extends ArrayAdapter<Category> {
	
	
	private Activity _context;
	private int _galleryItemBackground;
	
	public MapCategoryGalleryAdapter(Activity aContext, ArrayList<Category> aCategories) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(aContext, 0, aCategories);
		_context = aContext;
	}

	@Override
	public View getView(int position, View aConvertView, ViewGroup aParent) {

		View layout = aConvertView;
		InputStream aStream;
		BitmapDrawable aGrayDrawable = null;
 
		
		// The asset is opened and decoded on every call; an IOException leaves aGrayDrawable null,
		// so no overlay image is set.
		try {
			aStream = _context.getAssets().open("50.png");
			aGrayDrawable = new BitmapDrawable(aStream);
			aStream.close();
		} catch (IOException e1) {

		}
		
		if (aConvertView == null) {
			LayoutInflater li = _context.getLayoutInflater();
			layout = li.inflate(R.layout.galleryitemlayout, null);
	 
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.anImageView = (ImageView)layout.findViewById(R.id.galleryitemimage);

			viewHolder.anImageView.setBackgroundDrawable(new BitmapDrawable(getItem(position).getMediaImage()));
			// Each cell is fixed at 40 by 40 pixels within the Gallery.
			layout.setLayoutParams(new Gallery.LayoutParams(40, 40));

			// Selection wins over the category flag: a selected category shows its image with no
			// overlay.
			if (getItem(position).selected) {
				viewHolder.anImageView.setImageDrawable(null);

			} else {
				if (getItem(position).isCategory) {
					viewHolder.anImageView.setImageDrawable(aGrayDrawable);

				} else

					viewHolder.anImageView.setImageDrawable(null);
			}
			layout.setTag(viewHolder);
		}

		return layout;
	}

	static class ViewHolder {
		protected ImageView anImageView;

	}
}
