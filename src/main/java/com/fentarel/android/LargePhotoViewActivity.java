/*
 * Shows full-screen the cached large photo of the breadcrumb stored in
 * LargePhotoListActivity.currentBreadcrumb. The photo is read from the bitmap cache under imageId
 * plus LARGE_OFFSET. Tapping the photo shows or hides two bars together. One button opens a map
 * screen. The other loads comments on a worker thread, then a UI-thread handler dismisses the
 * loading dialog and opens a popup where a new comment can be saved.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fentarel.android.adapters.CommentsAdapter;
import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class LargePhotoViewActivity extends Activity {
	private Breadcrumb currentbreadcrumb;
	private ProgressDialog _progressDialog;
	/**
	 * Tracks whether the two bars are shown; it starts false, so the first tap makes them visible.
	 */
	boolean istitleSet=false;
	private ArrayList<Comment> _comments = null;
	private boolean destroyed = false;
	
	/**
	 * Field-initialised on the UI thread, so dismissing the dialog and building the popup happen
	 * there.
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
				popupComments();
			
			super.handleMessage(msg);
		}
		
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.largephotoviewactivity);

		ImageView anImageView = (ImageView)findViewById(R.id.largephoto);
		// The static field must be set before this screen starts; a null value fails on the next
		// line.
		currentbreadcrumb = LargePhotoListActivity.currentBreadcrumb;
		anImageView.setImageBitmap(BitmapManager.INSTANCE.getBitmapFromCache(currentbreadcrumb.imageId+BitmapManager.LARGE_OFFSET));

		anImageView.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				toggleTitle();
			}

		});

		ImageView aCommentsButton = (ImageView)findViewById(R.id.commentsbutton);
		
		aCommentsButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				showComments(currentbreadcrumb);
				
			}

		});
		
		ImageView aMapButton = (ImageView)findViewById(R.id.postcardmapbutton);
		
		aMapButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				showMap();
				
			}

		});	
		
		
		
		
		
	}

	@Override
	protected void onDestroy() {
		// Set first so a comments message arriving after destruction does not open a popup.
		destroyed = true;
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Each tap flips both bars between VISIBLE and GONE and inverts istitleSet.
	 */
	private void toggleTitle() {
		RelativeLayout topbar = (RelativeLayout)findViewById(R.id.mapbuttonbar);
		RelativeLayout bottombar = (RelativeLayout)findViewById(R.id.custom_title_layout);
		if(!istitleSet){
			bottombar.setVisibility(View.VISIBLE);
			topbar.setVisibility(View.VISIBLE);
			istitleSet=true;
			
		}
		else{
			bottombar.setVisibility(View.GONE);
			topbar.setVisibility(View.GONE);
			istitleSet=false;
		}
		
	}

	/**
	 * Sends no extras to the map screen.
	 */
	private void showMap() {
		Intent anIntent = new Intent();
		anIntent.setClass(this, PostcardMapActivity.class);
		startActivity(anIntent);
		
	}

	/**
	 * Replaces any earlier loading dialog, then the worker thread stores the fetched comments and
	 * posts an empty message to the handler.
	 */
	private void showComments(Breadcrumb aBreadcrumb) {
		if (_progressDialog != null) {
		try {
			_progressDialog.dismiss();
		} catch (Throwable t) {
			Log.d("Fentarel", "Dismiss dialog failed", t);
		}
	}
	_progressDialog = ProgressDialog.show(this,
		null, getResources().getString(R.string.loading), true);
		_progressDialog.show();

		Thread t = new Thread(new Runnable() {

		public void run() {
			ServiceLocator serviceLocator = ServiceLocator.getInstance();
			FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
			_comments = fentarelClient.getBreadcrumbComments(aBreadcrumb.breadcrumbId);
			_loadingCommentsHandler.sendEmptyMessage(0);
		}
	});
	t.start();

}
	/**
	 * Saving uses the currentbreadcrumb field copied in onCreate; the dialog closes whether or not
	 * text was entered, and the list is not reloaded.
	 */
	protected void popupComments() {

		final Dialog dialog = new Dialog(this);

		dialog.setTitle(R.string.comments);
		dialog.setContentView(R.layout.comments_dialog);

		
		ListView listView = (ListView)dialog.findViewById(R.id.commentsListView);
		listView.setAdapter(new CommentsAdapter(this,_comments));

		dialog.findViewById(R.id.leaveCommentButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edit = (EditText)dialog.findViewById(R.id.commentEdit);
				final String comment = edit.getText().toString();
				if (comment != null && comment.length() != 0) {
					Thread t = new Thread(new Runnable() {

						public void run() {
							ServiceLocator serviceLocator = ServiceLocator.getInstance();
							FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);

							fentarelClient.saveBreadcrumbComment(currentbreadcrumb.breadcrumbId,comment);
							
							
						}
					});
					t.start();
				}
				dialog.dismiss();
			}
		});
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
		
	}
	
	
}
