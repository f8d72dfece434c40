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
            InputStream aStream = _context.getAssets().open("50.png");
            aGrayDrawable = new BitmapDrawable(aStream);
            aStream.close();
        } catch (IOException e) {
        }
        CategoryAdapter.ViewHolder viewHolder = new ViewHolder();
        View belt = convertView;
        if (null == belt) {
            LayoutInflater anInflater = _context.getLayoutInflater();
            belt = anInflater.inflate(R.layout.galleryitemlayout, null);
            viewHolder.anImageView = (ImageView) belt.findViewById(R.id.galleryitemimage);

            AbsListView.LayoutParams aParam = new AbsListView.LayoutParams(40, 40);
            belt.setLayoutParams(aParam);
            belt.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) belt.getTag();
        }
        if (getItem(position).getMediaImage() != null)
            viewHolder.anImageView.setBackgroundDrawable(new BitmapDrawable(getItem(position).getMediaImage()));
        if(getItem(position).selected)
            viewHolder.anImageView.setImageDrawable(null);
        else
        {
        if(getItem(position).isCategory)
             viewHolder.anImageView.setImageDrawable(aGrayDrawable);
        else
            viewHolder.anImageView.setImageDrawable(null);
        }


        return belt;
    }


    static class ViewHolder {
        protected ImageView anImageView;
    }
}
