/*
 * Shows a point of interest's name, description and image, along with the names of the guides
 * passed in, and has buttons that either hide the pane or forward a download request. setData
 * fills in the text and takes the image from the FileManager cache when it holds the image, or
 * else shows a placeholder. The play button sends DOWNLOAD_GUIDE_COMMAND to the listener given
 * through setListener. If no listener has been set, the click is dropped.
 */
package com.fentarel.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.Poi;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public final class PoiDetailsView extends FrameLayout {
	/**
	 * Command code this view sends to its listener when play is pressed.
	 */
	public final static int DOWNLOAD_GUIDE_COMMAND = 210;

	public PoiDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.poi_details, null);
		addView(view);

		findViewById(R.id.stateButton1).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						onStateButtonClick();

					}
				});
		findViewById(R.id.stateButton2).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						onStateButtonClick();

					}
				});
		findViewById(R.id.playButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onPlayButtonClick();

			}
		});

	}

	protected void onPlayButtonClick() {

		if (_listener != null)
			_listener.onCommand(DOWNLOAD_GUIDE_COMMAND);
	}

	/**
	 * Both state buttons hide this whole view rather than switching anything inside it.
	 */
	protected void onStateButtonClick() {

		setVisibility(GONE);
	}

	public void setData(Poi point, ArrayList<Guide> guides) {
		// The name and description are separated by a newline. Each guide name is followed by a
		// newline, so the list ends with one, and an empty list gives empty text.
		String text = "";
		text += point.name + "\n";
		text += point.description;
		String gr = "";
		for (Guide gd : guides) {
			gr += gd.name + "\n";
		}
		((TextView) findViewById(R.id.poiName)).setText(text);
		((TextView) findViewById(R.id.guides)).setText(gr);
		ServiceLocator sl = ServiceLocator.getInstance();
		FileManager manager = sl.getService(FileManager.class);
		// The cache is looked up by the point's image id; if the image is not cached, the
		// placeholder is used.
		if (manager.isBitmapCached(point.imageId)) {
			Bitmap bmp = manager.restoreFromCache(point.imageId);
			((ImageView) findViewById(R.id.clipImage)).setImageBitmap(bmp);
		} else
			((ImageView) findViewById(R.id.clipImage))
					.setImageResource(R.drawable.no_guide_image);
	}

	private ICommandListener _listener;

	public void setListener(ICommandListener listener) {
		_listener = listener;
	}
}
