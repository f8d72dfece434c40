/*
 * Builds a new ImageView for every position, sized 120 by 90 pixels and backed by the theme's
 * gallery item background, which the constructor reads once. A null bitmap in the list shows a
 * placeholder drawable instead.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Photo strip of a POI: one image per bitmap, the item being the bitmap itself
 */
public class PoiPhotoGalleryAdapter extends ArrayAdapter<Bitmap> {
    private Context _context;
    private int _galleryItemBackground;

    public PoiPhotoGalleryAdapter(Context context, ArrayList<Bitmap> items) {
        super(context, 0, items);

        _context = context;
        // Takes the item background from the first attribute of the Gallery styleable, or 0 when
        // the theme sets none. The TypedArray is recycled at once because only the resource id is
        // kept.
        TypedArray typedArray = _context.obtainStyledAttributes(R.styleable.Gallery);
        _galleryItemBackground = typedArray.getResourceId(0, 0);
        typedArray.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call allocates a new ImageView.
        ImageView imageView = new ImageView(_context);

        Bitmap bitmap = getItem(position);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // image could not be downloaded, set placeholder
            imageView.setImageResource(R.drawable.no_guide_image);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(120, 90));
        imageView.setBackgroundResource(_galleryItemBackground);
        return imageView;
    }
}
