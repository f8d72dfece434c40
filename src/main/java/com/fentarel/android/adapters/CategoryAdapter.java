/*
 * Turns Category items into 40x40 gallery cells. Each cell's background is the item's media image,
 * and an asset overlay marks categories that are not selected. Views are reused through a
 * ViewHolder kept in the view's tag.
 */
package com.fentarel.android.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fentarel.android.model.Category;
import com.fentarel.guide.tonga.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<Category> {
    private Activity _context;
    private int _galleryItemBackground;

    public CategoryAdapter(Activity context, ArrayList<Category> items) {
        super(context, 0, items);
        _context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BitmapDrawable aGrayDrawable = null;
        try {
            // The overlay asset is read again on every getView call; if opening fails,
            // aGrayDrawable stays null and category cells get no overlay.
            InputStream aStream = _context.getAssets().open("50.png");
            aGrayDrawable = new BitmapDrawable(aStream);
            aStream.close();
        } catch (IOException e) {
        }
        CategoryAdapter.ViewHolder viewHolder = new ViewHolder();
        View layout = convertView;
        if (null == layout) {
            LayoutInflater anInflater = _context.getLayoutInflater();
            layout = anInflater.inflate(R.layout.galleryitemlayout, null);
            viewHolder.anImageView = (ImageView) layout.findViewById(R.id.galleryitemimage);

            // The 40 by 40 pixel size is set only when the view is first inflated, and a recycled
            // view keeps these params.
            AbsListView.LayoutParams aParam = new AbsListView.LayoutParams(40, 40);
            layout.setLayoutParams(aParam);
            layout.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) layout.getTag();
        }
        if (getItem(position).getMediaImage() != null)
            viewHolder.anImageView.setBackgroundDrawable(new BitmapDrawable(getItem(position).getMediaImage()));
        // Selected items and non-category items show no overlay, so only unselected categories get
        // it.
        if(getItem(position).selected)
            viewHolder.anImageView.setImageDrawable(null);
        else
        {
        if(getItem(position).isCategory)
             viewHolder.anImageView.setImageDrawable(aGrayDrawable);
        else
            viewHolder.anImageView.setImageDrawable(null);
        }


        return layout;
    }


    /**
     * Cached in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected ImageView anImageView;
    }
}
