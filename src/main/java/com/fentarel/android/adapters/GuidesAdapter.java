/*
 * Binds a list of Guide entries to reusable guide_row views, caching each row's child views in a
 * ViewHolder kept as the view's tag. Header entries show only a header block with the entry name.
 * Other entries get a preview image loaded through ResourceDownloader, a status label chosen from
 * the guide's state, and Get, Delete, Play and Stop buttons shown or hidden by that state. Button
 * and row clicks pass a COMMAND_* code and the Guide to the ICommandListener. Every row, header or
 * not, then registers its progress bar, progress text and stop button with ResourceDownloader
 * under the guide's trip id.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.Config;
import com.fentarel.android.core.DrawableManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Guide;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class GuidesAdapter extends ArrayAdapter<Guide> {
	/**
	 * The same list handed to the ArrayAdapter superclass, so getItem(i) reads from it.
	 */
	public ArrayList<Guide> _guides;
	private LayoutInflater _inflater;
	private Context _context;
	private ICommandListener _listener;
	/**
	 * Child views are looked up once, when a row is inflated, and then reused on every later bind
	 * of that recycled row.
	 */
	static class ViewHolder {
		LinearLayout row;
		TextView name;
		TextView size;
		ImageView nearby;
		ImageView preview;
		TextView price;
		RelativeLayout headphonesizepriceline;
		TextView clipCount;
		TextView wait;
		TextView progress;
		TextView headerBlockText;
		ProgressBar progressBar;
		Button deleteButton;
		Button playButton;
		Button getButton;
		public Button stopButton;
		TextView updateDot;
		LinearLayout headerBlock;
		LinearLayout guideBlock;
		View separator;

	}

	/**
	 * Decode options with a 16 * 1024 = 16384 byte temporary buffer.
	 */
	private BitmapFactory.Options options;
	public GuidesAdapter(Context context, ArrayList<Guide> aGuides, ICommandListener aListener) {
		super(context, R.layout.guide_row, aGuides);
		_guides = aGuides;
		_context = context;
		_inflater = LayoutInflater.from(context);
		_listener = aListener;
		// Format template read once here and filled per row with the guide's map item count.
		_clipString = context.getResources().getString(R.string.clip_count);
		
		options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
	}
	
	
	/**
	 * Command codes sent to ICommandListener.onCommand together with the guide the row shows.
	 */
	public static final int COMMAND_DOWNLOAD = 1;
	public static final int COMMAND_DELETE = 2;
	public static final int COMMAND_PLAY = 3;
	public static final int COMMAND_STOP=4;

	
	private String _clipString; 
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int i, View aConvertView, ViewGroup aParent) {
		ViewHolder holder;
		
		ServiceLocator sl = ServiceLocator.getInstance();
		// Looked up on every bind; supplies the near and not_near drawables further down.
		final DrawableManager dm = sl.getService(DrawableManager.class);
		if (aConvertView == null) {
			{
				try {
					aConvertView = _inflater.inflate(R.layout.guide_row, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// creates a ViewHolder and stores references to the
				// children views
				// we want to bind data to
				
				holder = new ViewHolder();

				holder.row = (LinearLayout) aConvertView.findViewById(R.id.guiderow);
				holder.name = (TextView) aConvertView.findViewById(R.id.captionCell);
				holder.clipCount = (TextView) aConvertView.findViewById(R.id.clipCountCell);
				holder.size = (TextView) aConvertView.findViewById(R.id.sizeCell);
				holder.progress = (TextView) aConvertView.findViewById(R.id.progressCell);
				holder.headphonesizepriceline = (RelativeLayout) aConvertView
						.findViewById(R.id.headphonesizepriceline);
				holder.nearby = (ImageView) aConvertView.findViewById(R.id.nearbyimage);
				holder.preview = (ImageView) aConvertView.findViewById(R.id.imageCell);
				holder.price = (TextView) aConvertView.findViewById(R.id.price);
				holder.getButton = (Button) aConvertView.findViewById(R.id.getButton);
				holder.deleteButton = (Button) aConvertView.findViewById(R.id.deleteButton);
				holder.playButton = (Button) aConvertView.findViewById(R.id.playButton);
				holder.stopButton = (Button) aConvertView.findViewById(R.id.stopDownloadButton);
				holder.progressBar = (ProgressBar) aConvertView.findViewById(R.id.downloadingProgressBar);
				holder.wait = (TextView) aConvertView.findViewById(R.id.waitMessage);

				// The tag holds the holder object itself, so the lookups that follow are still
				// seen by later binds that read it back with getTag.
				aConvertView.setTag(holder);
				holder.guideBlock = (LinearLayout) aConvertView.findViewById(R.id.guideBlock);
				holder.headerBlock = (LinearLayout) aConvertView.findViewById(R.id.headerBlock);
				holder.headerBlockText = (TextView) aConvertView.findViewById(R.id.headerBlockText);
				holder.updateDot = (TextView) aConvertView.findViewById(R.id.updatedot);
				holder.separator = aConvertView.findViewById(R.id.separator);

			}
		} else {
			// reuse a previously inflated view
			holder = (ViewHolder) aConvertView.getTag();
		}

		// bind data to the view elements

		final Guide g = getItem(i);
		
		// The separator is hidden for every row, header or guide.
		holder.separator.setVisibility(View.GONE);
		if(g.state == Guide.STATE_UPDATED)
		{
			holder.updateDot.setVisibility(View.VISIBLE);	
		}
		else
		{
			holder.updateDot.setVisibility(View.GONE);
		}
		// Header and guide entries share one row layout, so each bind must set both blocks'
		// visibility or a recycled row keeps the other kind's look.
		if (g.isHeader) {
			holder.headerBlock.setVisibility(View.VISIBLE);
			holder.guideBlock.setVisibility(View.GONE);
			holder.headerBlockText.setText(g.name);

		} else {
			holder.headerBlock.setVisibility(View.GONE);
			holder.guideBlock.setVisibility(View.VISIBLE);

			long imageResource = g.imageId;
			// The icon is requested by media id at a fixed 60x60 format from the configured
			// server.
			final String imgUrl = Config.SERVER_URL + "NewImg.ashx?mediaId=" + imageResource
					+ "&format=ticon60x60";
			// The tag and the loadBitmap key share the "tripId/imageId" form; for trip 12 and
			// image 345 both are "12/345".
			holder.preview.setTag(String.valueOf(g.serverTripId) + "/" + String.valueOf(imageResource));

			ResourceDownloader.INSTANCE.loadBitmap(String.valueOf(g.serverTripId) + "/"
					+ String.valueOf(imageResource), imgUrl, holder.preview);

			holder.name.setText(g.name);
			// A price below 0.001 counts as free: 0.0 shows "MORE DETAILS" while 2.99 shows
			// "$2.99".
			if (g.price < 0.001)
				holder.price.setText("MORE DETAILS");	
			else
				holder.price.setText("$" + String.valueOf(g.price));

			// The state checks below run in order and each overwrites the label, so state wins
			// over price; a downloaded guide priced 2.99 ends with "OPEN".
			if (g.state == 7) {
				holder.price.setText("PRESS TO DOWNLOAD");
			}
			if (g.state == Guide.STATE_DOWNLOADED
					|| g.state == Guide.STATE_UPDATED)
				holder.price.setText("OPEN");
			if(g.state == Guide.STATE_ERROR)
				holder.price.setText("OPEN TO PREVIEW\nRESTART APP TO\nRESUME DOWNLOAD");
				
			if(g.state == Guide.STATE_DOWNLOADING)
				holder.price.setText("OPEN TO PREVIEW");
			
	
			holder.clipCount.setText(String.format(_clipString, g.mapItemsCount));

			// The size and price line appears only for the numeric states listed here.
			if(g.state == 7 ||g.state == 8  || g.state == 3 || g.state == 0 || g.state == 4  || g.state == 2) 
				holder.headphonesizepriceline.setVisibility(View.VISIBLE);
			else
				holder.headphonesizepriceline.setVisibility(View.GONE);

			// Get appears only for STATE_NONE; a click with no network shows a toast and sends no
			// command.
			holder.getButton.setVisibility((g.state == Guide.STATE_NONE) ? View.VISIBLE : View.GONE);
			// The anonymous listeners can only capture a final local, and holder is assigned in
			// two branches, so a final copy is taken.
			final ViewHolder newHolder = holder;
			holder.getButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(Utils.isNetworkAvailable(_context)){
					_listener.onCommand(COMMAND_DOWNLOAD, g);
					// After the download command the label turns to a blue "PLEASE WAIT..." until
					// the row is bound again.
					newHolder.price.setText("PLEASE WAIT...");
					newHolder.price.setTextColor(Color.BLUE);}
					else{
					Toast.makeText(_context, "Network error occured. Please check internet connection. The guide initialization requires an active internet connection", Toast.LENGTH_LONG).show();
					}
				}
			});
			// Delete appears for downloaded, updated and error guides.
			holder.deleteButton.setVisibility((g.state == Guide.STATE_DOWNLOADED || g.state == Guide.STATE_UPDATED  || g.state == Guide.STATE_ERROR) ? View.VISIBLE
					: View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_listener.onCommand(COMMAND_DELETE, g);
				}
			});
			holder.size.setVisibility(View.GONE);
			if (g.isNear())
				holder.nearby.setImageDrawable(dm.getDrawable(R.drawable.near));
			else
				holder.nearby.setImageDrawable(dm.getDrawable(R.drawable.not_near));

			// Play is also offered while downloading and after an error.
			holder.playButton.setVisibility((g.state == Guide.STATE_DOWNLOADED || g.state == Guide.STATE_UPDATED
					|| g.state == Guide.STATE_DOWNLOADING || g.state == Guide.STATE_ERROR) ?  View.VISIBLE : View.GONE);
			holder.playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_listener.onCommand(COMMAND_PLAY, g);
				}
			});
			
			holder.stopButton.setVisibility(g.state == Guide.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
			// For state 7 the whole row acts as the download trigger.
			if (g.state == 7)
				holder.row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						_listener.onCommand(COMMAND_DOWNLOAD, g);
						newHolder.price.setText("PLEASE WAIT...");
						newHolder.price.setTextColor(Color.BLUE);
					}
				});
			else
				holder.row.setOnClickListener(null);

			holder.stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_listener.onCommand(COMMAND_STOP, g);
				}
			});

			holder.progressBar.setVisibility(g.state == Guide.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
			holder.progress.setVisibility(g.state == Guide.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
			// "Downloading" is written only when the text is empty, so text already present in a
			// recycled row is left as it is.
			if (g.state == Guide.STATE_DOWNLOADING && holder.progress.getText().length() == 0)
				holder.progress.setText("Downloading");
			// The wait message shows only for STATE_DECRYPTING.
			holder.wait.setVisibility(g.state == Guide.STATE_DECRYPTING ? View.VISIBLE : View.GONE);

		}
		
		// The trip id is cast from long to int to key the registered controls.
		ResourceDownloader.INSTANCE.addProgressControl((int) g.serverTripId, holder.progressBar, holder.progress, holder.stopButton);
		
		return aConvertView;
	}

	
}
