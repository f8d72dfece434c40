/*
 * Binds MapItem entries to poi_row views for the guide that PlayerService reports as current. Each
 * row shows the item name, its description with HTML removed and cut to 100 characters, a playing
 * or not-playing icon, and a preview image fetched through ResourceDownloader under a
 * "tripId/imageId" key. The row's play button passes COMMAND_PLAYPOI and the item to the
 * ICommandListener. A private helper decodes a bitmap straight from a file path.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.HtmlTextUtils;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.tonga.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MapItemsAdapter extends ArrayAdapter<MapItem> {
	static class ViewHolder {
		TextView name;
		TextView description;
		Button playpoi;
		ImageView playingImage;
		ImageView preview;

	}

	private LayoutInflater _inflater;

	private ICommandListener _listener;

	/**
	 * The only command code, sent with the MapItem whose play button was pressed.
	 */
	public static final int COMMAND_PLAYPOI = 1;

	public MapItemsAdapter(Context context, ArrayList<MapItem> aMapItems, ICommandListener aListener) {
		super(context, R.layout.poi_row, aMapItems);

		_inflater = LayoutInflater.from(context);
		_listener = aListener;

		options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
	}

	@Override
	public View getView(int i, View aConvertView, ViewGroup aParent) {
		ViewHolder holder;
		ServiceLocator sl = ServiceLocator.getInstance();
		
		final PlayerService ps = sl.getService(PlayerService.class);
		DrawableManager dm = sl.getService(DrawableManager.class);
		dm.getDrawable(R.drawable.playing);

		// May be null; in that case no preview is requested and a recycled row keeps whatever
		// image it last had.
		Guide g = ps.getCurrentGuide();

		final MapItem mapItem = getItem(i);

		if (aConvertView == null) {

			aConvertView = _inflater.inflate(R.layout.poi_row, null);

			holder = new ViewHolder();

			holder.name = (TextView) aConvertView.findViewById(R.id.poiName);
			holder.description = (TextView) aConvertView.findViewById(R.id.poiDescription);
			holder.playpoi = (Button) aConvertView.findViewById(R.id.playButton);
			holder.playingImage = (ImageView) aConvertView.findViewById(R.id.playingimage);
			holder.preview = (ImageView) aConvertView.findViewById(R.id.clipImage);

			aConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) aConvertView.getTag();
		}

		// A new listener is set on every bind so the click reports this position's item, not the
		// item a recycled row showed before.
		holder.playpoi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_listener.onCommand(COMMAND_PLAYPOI, mapItem);
			}
		});

		if (mapItem.isClipPlaying())
			holder.playingImage.setImageDrawable(dm.getDrawable(R.drawable.playing));
		else
			holder.playingImage.setImageDrawable(dm.getDrawable(R.drawable.not_playing));
			
		holder.name.setText(mapItem.name);
		String s = mapItem.description;
		if (s!=null) {
			s = HtmlTextUtils.htmlStrip(s);
			// A stripped text of 150 characters becomes its first 100 characters plus "...", 103
			// in all; text of 100 characters or fewer is shown whole.
			if (s.length() > 100) 
				s = s.substring(0, 100) + "...";
			
			holder.description.setText(s);
			
			
		} else
			holder.description.setText("");

		String imageId = mapItem.getImageId();
		if (g != null) {
			// The Guide builds the image URL from the item's image id, and the same id forms the
			// cache key with the trip id.
			String url = g.getUrl(imageId);
			holder.preview.setTag(String.valueOf(g.serverTripId) + "/" + imageId);

			ResourceDownloader.INSTANCE.loadBitmap(String.valueOf(g.serverTripId) + "/" + imageId, url,
					holder.preview);
		}
			 
		return aConvertView;

	}

	/**
	 * Opens the file and decodes it through its file descriptor; returns null when the file is
	 * missing or the decode throws, and closes the stream in the finally block.
	 */
	private Bitmap showImage(String file) {
		FileInputStream fs = null;
		Bitmap bm = null;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();

		
		bfOptions.inDither = false;

		// Purgeable and input-shareable flags let the platform drop and later re-decode the pixel
		// data instead of keeping it in memory.
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		bfOptions.inTempStorage = new byte[32 * 1024];

		File f = new File(file);

		try {
			fs = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (fs != null)
			try {
				bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

	

		return bm;

	}

	private BitmapFactory.Options options;

	

}
