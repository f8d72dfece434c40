/*
 * Builds a fixed 70x70 gallery cell for each ImageDescriptor, decoding the image's thumbnail file
 * at reduced size or falling back to a placeholder. A fresh ImageView is made on each call, so
 * convertView is not reused.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.guide.tonga.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GallerySimpleAdapter extends ArrayAdapter<ImageDescriptor> {
    private Context _context;
    private int _galleryItemBackground;
    private BitmapFactory.Options options = new BitmapFactory.Options();

    public GallerySimpleAdapter(Context context, ArrayList<ImageDescriptor> items) {
        super(context, 0, items);

        // One 16 KB decode buffer and the sample size are shared by every decode that uses this
        // options object.
        options.inTempStorage = new byte[16 * 1024];
        // Asks for subsampling by 3 per side, so a 300x300 thumb would decode near 100x100; the
        // decoder may round the factor down to a power of two.
        options.inSampleSize = 3;

        _context = context;
        TypedArray typedArray = _context.obtainStyledAttributes(R.styleable.Gallery);
        // The background is the resource at index 0 of the Gallery styleable, or 0 when none is
        // set.
        _galleryItemBackground = typedArray.getResourceId(0, 0);
        typedArray.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(_context);

        ImageDescriptor descriptor = getItem(position);
        if (descriptor.imagePath != null) {
            // Use thumb image instead of the full image
            FileInputStream is = null;
            // When the thumb is missing, the exception is printed and is stays null; the finally
            // block closes the stream only if it was opened.
            try {
                is = new FileInputStream(new File(descriptor.imagePath + ".thumb"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                imageView.setImageBitmap(BitmapFactory.decodeStream(is, null, options));
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // image not available via local storage, set placeholder
            imageView.setImageResource(R.drawable.no_video_small);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(70, 70));
        imageView.setBackgroundResource(_galleryItemBackground);
        return imageView;
    }
}
