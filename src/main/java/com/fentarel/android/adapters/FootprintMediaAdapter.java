/*
 * Binds footprint images to rows that show a caption, a date, a thumbnail read from local storage
 * and a video marker. It keeps its own reference to the item list so that clearImages can later
 * recycle each loaded bitmap and drop that reference.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.Config;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Footprint images and videos adapter
 */
public class FootprintMediaAdapter extends ArrayAdapter<FootprintImage> {

    private LayoutInflater _inflater;
    /**
     * This is the same list given to the superclass, and clearImages sets it to null.
     */
    private ArrayList<FootprintImage> footprints;

    public FootprintMediaAdapter(Context context, ArrayList<FootprintImage> footprints) {
        super(context, R.layout.footprint_media_row, footprints);

        _inflater = LayoutInflater.from(context);
        this.footprints = footprints;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.footprint_media_row, null);
            holder = new ViewHolder();
            holder.caption = (TextView) convertView.findViewById(R.id.captionCell);
            holder.date = (TextView) convertView.findViewById(R.id.dateCell);
            holder.image = (ImageView) convertView.findViewById(R.id.imageCell);
            holder.videoButton = (ImageView) convertView.findViewById(R.id.videoButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FootprintImage footprintImage = getItem(i);

        holder.caption.setText(footprintImage.description);
        // Show thumb image rather than full image
        if (footprintImage.filePath != null) {
            // The thumbnail sits beside the full file with ".thumb" appended, so "a.jpg" becomes
            // "a.jpg.thumb".
            holder.image.setImageURI(Uri.parse(footprintImage.filePath+".thumb"));
        } else {
            // image not available via local storage, set placeholder
            holder.image.setImageResource(R.drawable.no_video_small);
        }
        // Any positive videoId marks the item as a video; zero or below hides the marker.
        holder.videoButton.setVisibility(footprintImage.videoId > 0 ? View.VISIBLE : View.GONE);
        holder.date.setText(Utils.getDateString(footprintImage.takenOn));

        return convertView;
    }

    public void clearImages() {
        // Returns at once when there is nothing to free, including on a second call after the list
        // has been set to null.
        if (footprints == null || footprints.isEmpty()) return;
        for (FootprintImage fi : footprints) {
            // Checking isRecycled first keeps a bitmap from being recycled twice.
            if (fi.image == null || fi.image.getBitmap().isRecycled())
                continue; // ignore empty or already recycled images
            fi.image.getBitmap().recycle();
            if (Config.DEBUG_MODE) Log.i("Fentarel","image recycled");
            fi.image = null;
        }
        // Only this reference is dropped; System.gc then requests a collection.
        footprints = null;
        System.gc();
    }

    static class ViewHolder {
        TextView caption;
        ImageView image;
        ImageView videoButton;
        TextView date;
    }
}
