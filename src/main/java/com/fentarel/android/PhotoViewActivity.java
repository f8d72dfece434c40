/*
 * Shows the images passed in the launching intent in a gallery, with the selected one full size
 * above a caption and buttons for comments and video. onResume checks the login, builds the
 * gallery from the parcelable array and installs a selection listener that decodes the chosen file
 * into the shared bitmap field, recycling the previous bitmap first. The comment and video buttons
 * read the selected descriptor from their tags and fetch data on a background thread while a
 * progress dialog shows. When the fetch ends, a Handler dismisses the dialog and opens the
 * comments popup or a video viewer. onDestroy sets the destroyed flag so a late comments result
 * opens no popup, and frees the bitmap and adapter.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.adapters.CommentsAdapter;
import com.fentarel.android.adapters.GallerySimpleAdapter;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Comment;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewActivity extends Activity {
	private GallerySimpleAdapter _galleryAdapter;
	private BitmapFactory.Options options;
	private ArrayList<Comment> _comments = null;
	protected ImageDescriptor _item;
	protected String _videoUrl;
	public static final String IMAGES_EXTRA = "images";
	private boolean destroyed = false;
	/**
	 * Created when the activity is built on the main thread, so its messages run there and may
	 * touch views. The dismiss is guarded because the dialog's window may already be gone when a
	 * late result arrives.
	 */
	private Handler _loadingCommentsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				_progressDialog.dismiss();
			} catch (Throwable t) {
				Log.d("Fentarel", "Dismiss dialog failed", t);
			}
			if (!destroyed)
				showPopup();
			super.handleMessage(msg);
			
		}
		
	};
	private Handler _loadingVideoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				_progressDialog.dismiss();
			} catch (Throwable t) {
				Log.d("Fentarel", "Dismiss dialog failed", t);
			}
			if (_videoUrl != null) {
				Intent viewVideoIntent = new Intent(Intent.ACTION_VIEW);
				viewVideoIntent.setDataAndType(Uri.parse(_videoUrl), "video/*");
				startActivity(viewVideoIntent);
			
				super.handleMessage(msg);
			}
			
		} 
	};
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		App.freeMemory();
	}
	
	
	@Override
	protected void onDestroy() {
		// Set before anything else so that a comments fetch still in flight sees it and skips
		// showPopup.
		destroyed = true;
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		if (Config.DEBUG_MODE){
			Log.e("Fentarel", "before ondestroy free memory - " +
					String.valueOf(Runtime.getRuntime().freeMemory() ) + this.getClass().toString());
		}
        if (_galleryAdapter != null) {
        	_galleryAdapter.clear();
        	_galleryAdapter = null;
        }
        
        
        // The bitmap is recycled explicitly rather than left to the collector, matching the
        // recycle-before-decode step in the selection listener.
        if (bm != null && !bm.isRecycled()){
        	bm.recycle();
        	bm = null;
        	System.gc();
        	if (Config.DEBUG_MODE){
        		Log.e("Fentarel", "after ondestroy free memory - " +
    					String.valueOf(Runtime.getRuntime().freeMemory() ) + this.getClass().toString());
        	}
        }
        _item = null;
        image = null;
        System.gc();
        super.onDestroy();
        
	}
	
	Bitmap bm;
	ImageView image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Config.DEBUG_MODE)
			Log.v("Fentarel", " PhotoViewActivity started ");
		super.onCreate(savedInstanceState);
		try{
			// The custom title must be requested before setContentView; if any of these steps
			// throws, the activity finishes.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.photo_view_activity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		}
		catch (Exception e){
			System.gc();
			finish();
		}
        options = new BitmapFactory.Options();
        // The options object is shared by every decode, so this 16 KB scratch buffer is reused for
        // each selected image.
        options.inTempStorage = new byte [16 * 1024];
        image = (ImageView)findViewById(R.id.imageViewer);
        
        Button buttonComents = (Button)findViewById(R.id.buttonComments);
        buttonComents.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
				// The tag is set by the gallery selection listener, so the button carries
				// whichever descriptor is currently shown.
				ImageDescriptor item = (ImageDescriptor) v.getTag();
				showComments(item);
			}
		});

        Button playVideoButton = (Button)findViewById(R.id.buttonPlayVideo);
        playVideoButton.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
				ImageDescriptor item = (ImageDescriptor) v.getTag();
				// Only positive ids are fetched; the listener also hides this button when videoId
				// is not above zero.
				if (item.videoId > 0) {
					showVideo(item.videoId);
				}
			}
		});
	}

	private ProgressDialog _progressDialog;
	
	private void showVideo(final long videoId) {
		// Any earlier dialog is dismissed so that only one is referenced by _progressDialog and
		// dismissed by the handlers.
		if (_progressDialog != null) {
			try {
				_progressDialog.dismiss();
			} catch (Throwable t) {
				Log.d("Fentarel", "Dismiss dialog failed", t);
			}
		}
		_progressDialog =
			ProgressDialog.show(this, null, getResources().getString(R.string.loading), true);
		_progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				ServiceLocator serviceLocator = ServiceLocator.getInstance();
				FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
				// Written on the worker thread and read by _loadingVideoHandler only after the
				// message below is sent.
				_videoUrl = fentarelClient.getVideoUrl((int) videoId);
				_loadingVideoHandler.sendEmptyMessage(0);
			}
		});
		thread.start();        		
	}

	private void showComments(final ImageDescriptor item){
		if (_progressDialog != null) {
			try {
				_progressDialog.dismiss();
			} catch (Throwable t) {
				Log.d("Fentarel", "Dismiss dialog failed", t);
			}
		}
		_progressDialog = 
			ProgressDialog.show(this, null, getResources().getString(R.string.loading), true);
		_progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				ServiceLocator serviceLocator = ServiceLocator.getInstance();
				FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
				// Cleared first so the popup never shows comments left over from a previous
				// descriptor.
				_comments = null;
				// type 1 is a breadcrumb, anything else a footprint image
				if (item.type == ImageDescriptor.TYPE_BREADCRUMB) {
					_comments = fentarelClient.getBreadcrumbComments(item.serverId);
				} else {
					_comments = fentarelClient.getFootprintImageComments(item.serverId);
				}
				// Kept so the popup's leave-comment button knows which server record to post to.
				_item = item;
				_loadingCommentsHandler.sendEmptyMessage(0);
			}
		});
		thread.start();        		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
		// Checked on every resume; a logged-out user leaves the activity before any gallery is
		// built.
		if (!fentarelClient.hasLoggedIn()){
			finish();
			return; 
		}
		
		Bundle extras = getIntent().getExtras();
		// Without the images extra there is nothing to show, so the else branch finishes the
		// activity.
		if (extras != null && extras.containsKey(IMAGES_EXTRA)) {
			Parcelable[] images = extras.getParcelableArray(IMAGES_EXTRA);
			ArrayList<ImageDescriptor> imageDescriptors = new ArrayList<ImageDescriptor>();
			for (Parcelable image : images) {
				imageDescriptors.add((ImageDescriptor)image);
			}
			
			Gallery gallery=(Gallery)findViewById(R.id.gallery);
			_galleryAdapter = new GallerySimpleAdapter(this, imageDescriptors);
			gallery.setAdapter(_galleryAdapter);
			
			gallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					ImageDescriptor item = (ImageDescriptor) parent.getItemAtPosition(position);
					if (Config.DEBUG_MODE){
						Log.e("Fentarel", "before select free memory - " +
		    					String.valueOf(Runtime.getRuntime().freeMemory() ) );
					}
					if (item.imagePath != null){
						try {
					        // The ImageView is cleared before recycling so it never draws a
					        // recycled bitmap, and the old pixels are freed before the new decode
					        // allocates.
					        if (bm != null && !bm.isRecycled()){
					        	image.setImageBitmap(null);
					        	bm.recycle();
					        	bm = null;
					        	System.gc();
					        	if (Config.DEBUG_MODE)
									Log.v("Fentarel", "Image from gallery recycled");
					        }
					        FileInputStream is = null;
							try {
								is = new FileInputStream( item.imagePath);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							try{
								bm = BitmapFactory.decodeStream( is, null, options );
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
									}
								}
							}
					        image.setImageBitmap( bm );
							if (Config.DEBUG_MODE){
								Log.e("Fentarel", "after select free memory - " +
				    					String.valueOf(Runtime.getRuntime().freeMemory() ) );
							}
						}
						catch (OutOfMemoryError e){
							System.gc();
						}
					}
					else{
						// Entries without a local file path show a placeholder drawable instead.
						image.setImageResource( R.drawable.no_video_large );
					}
					TextView captionTextView = (TextView)findViewById(R.id.captionTextView);
					// The caption uses the name when it is non-empty and falls back to the
					// description otherwise.
					if (item.name != null && item.name.length() != 0){
						captionTextView.setText( item.name);
					} else {
						captionTextView.setText( item.description);
					}
					Button playVideoButton = (Button)findViewById(R.id.buttonPlayVideo);
					playVideoButton.setVisibility(item.videoId > 0 ? View.VISIBLE : View.GONE);
					Button buttonComments = (Button)findViewById(R.id.buttonComments);
					buttonComments.setTag(item);
					image.setTag(item);
					playVideoButton.setTag(item);
					// Comments are looked up by serverId, so entries whose id is 0 get no comments
					// button.
					buttonComments.setVisibility(item.serverId == 0 ? View.GONE : View.VISIBLE);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} 
		else{
			finish();
		}
	}

    
    protected void showPopup(){
    	final Dialog dialog = new Dialog(this);
    	dialog.setTitle(R.string.comments);
    	dialog.setContentView(R.layout.comments_dialog);
    	ListView listView = (ListView)dialog.findViewById(R.id.commentsListView); 
    	// _comments holds whatever the last fetch returned and is passed to the adapter as is,
    	// even if the client returned null.
    	listView.setAdapter(new CommentsAdapter(this, _comments));
    	View leaveButton = dialog.findViewById(R.id.leaveCommentButton);
    	leaveButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				EditText edit = (EditText)dialog.findViewById(R.id.commentEdit);
				String comment = edit.getText().toString();
				// An empty entry saves nothing; in both cases the dialog closes.
				if (comment != null && comment.length() != 0){
					final String c = comment;
					// Captured now so that a later showComments replacing _item cannot change
					// which record this comment is saved to.
					final ImageDescriptor item = _item;
					// The save runs on its own thread, and its result is neither checked nor
					// shown, so the comment list is not refreshed afterwards.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							ServiceLocator serviceLocator = ServiceLocator.getInstance();
							FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
							if (item.type == ImageDescriptor.TYPE_BREADCRUMB) {
								fentarelClient.saveBreadcrumbComment(item.serverId, c);
							} else {
								fentarelClient.saveFootprintImageComment(item.serverId, c);
							}
						}
					});
					thread.start();
				}
				dialog.dismiss();
			}
		});
    	
    	dialog.show();
    	
    }
}
