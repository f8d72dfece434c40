/*
 * Shows a scrolling list of large breadcrumb photos taken from one of the App's breadcrumb
 * collections, chosen by the "selection" extra, and scrolls to a requested breadcrumb. The inner
 * adapter builds each row and sends taps and lookups to onCommand as an integer command with the
 * row's breadcrumb as parameter. onCommand opens the owner's photo list, reverse-geocodes the
 * place, loads comments or opens the full-screen photo. Network work runs on plain threads, and
 * Handlers created on the UI thread bring results back. The static currentBreadcrumb is read by
 * LargePhotoViewActivity in its onCreate, so it must be set before that screen starts.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.adapters.CommentsAdapter;
import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class LargePhotoListActivity extends Activity implements  ICommandListener{
	private ListView listview;
	/**
	 * Read by LargePhotoViewActivity and by the comment-save thread; set here in onCreate from
	 * App.currentBreadcrumb and again by the SHOWCOMMENTS and SHOWLARGEPHOTO commands.
	 */
	public static Breadcrumb currentBreadcrumb;
	private LargePhotosAdapter adapter;
	private ProgressDialog _progressDialog;
	/**
	 * Written by the worker thread in showComments and read by popupComments after the handler
	 * message arrives on the UI thread.
	 */
	private ArrayList<Comment> _comments = null;
	/**
	 * Set in onDestroy so a comments message that arrives after the screen is gone does not open a
	 * dialog on it.
	 */
	private boolean destroyed = false;
	/**
	 * True while the list is touch-scrolled or flung and false once it is idle; only the scroll
	 * listener in setScrolling writes it.
	 */
	private boolean mBusy = false;
	private HashMap<Long,User> users= new HashMap<Long,User>();

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler _loadingCommentsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any throwable from dismiss is only logged, so the popup step below still runs.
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

		// Seconds since the epoch, used only in the timing log line.
		String startTimeStr = Long.toString(System.currentTimeMillis()/1000);
		Log.d("Fentarel", "startLargePhotoActivity1:"+startTimeStr);

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// 1 takes public breadcrumbs, 2 network breadcrumbs, and 3 and 4 the breadcrumbs of
		// userId; any other value leaves dbBreadcrumbs null.
		int selection = extras.getInt("selection");
		long breadcrumbid=extras.getLong("breadcrumbid");
		// A newly added breadcrumb handed over through App; selection 4 appends it, and it is the
		// scroll target when no breadcrumbid is given.
		currentBreadcrumb = App.currentBreadcrumb;
		long userId = extras.getLong("userId");

		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		DatabaseDispatcher dbDispatcher = serviceLocator.getService(DatabaseDispatcher.class);

		try {
			// requestWindowFeature must run before setContentView and setFeatureInt after it; any
			// exception here runs a garbage collection and closes the screen.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.largephotolistactivity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		} catch (Exception e) {
			System.gc();
			finish();
		}
		// The list is built only when the network is available; otherwise a toast is shown and the
		// screen closes.
		if (Utils.isNetworkAvailable(this)) {
			FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
			ArrayList<Breadcrumb> dbBreadcrumbs = null;

			if(selection == 1){
				dbBreadcrumbs = App.getPublicBreadcrumbs();
			}
			if(selection == 2){
				dbBreadcrumbs = App.getNetworkBreadcrumbs();
			}
			if(selection == 3){
				dbBreadcrumbs = App.getUserBreadcrumbs(userId);
			}
			if(selection == 4){
				// Uses the cached user breadcrumbs if present, else fetches them from the server
				// and caches them in App; without a client or with userId 0 there is nothing to
				// fetch.
				dbBreadcrumbs = App.getUserBreadcrumbs(userId);
				if(dbBreadcrumbs == null){
					if(fentarelClient != null && userId != 0){
						dbBreadcrumbs = fentarelClient.getBreadcrumbs(userId, "", 0, 10);
						App.putUserBreadcrumbs(dbBreadcrumbs);
					}
					else{
						Toast.makeText(LargePhotoListActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
						finish();
						dbBreadcrumbs = new ArrayList<Breadcrumb>(); // nothing to show: the screen closes
					}
				}

				Breadcrumb dummyBread = null;

				// Only the first breadcrumb with imageId 1 is dropped; it is removed after the
				// loop because removing inside a for-each would throw
				// ConcurrentModificationException.
				for (Breadcrumb dummybreadcrumb : dbBreadcrumbs) {
					if(dummybreadcrumb.imageId == 1){
						dummyBread = dummybreadcrumb;
						break;
					}
				}
				if(dummyBread!=null){
					dbBreadcrumbs.remove(dummyBread);
				}


				if (currentBreadcrumb!= null) { // new breadcrumb to add
					dbBreadcrumbs.add(currentBreadcrumb);
					// Clearing the App copy means a later opening of this screen does not append
					// the same breadcrumb again.
					App.currentBreadcrumb =null;
				}

				// Relies on Breadcrumb's natural ordering, so the appended breadcrumb ends up in
				// sorted position rather than at the end.
				Collections.sort(dbBreadcrumbs);
			}

			listview = (ListView) findViewById(R.id.largephotolist);

			adapter = new LargePhotosAdapter(this,dbBreadcrumbs,this);

			listview.setAdapter(adapter);
			// Scrolls to the row whose breadcrumbId matches the extra; with no match the list
			// stays at the top.
			if(breadcrumbid !=0){
				for (Breadcrumb eachBreadcrumb : dbBreadcrumbs) {
					if(breadcrumbid == eachBreadcrumb.breadcrumbId){
						listview.setSelection(adapter.getPosition(eachBreadcrumb));
						break;
					}
				}

			}
			else{
				// ArrayAdapter.getPosition returns -1 when currentBreadcrumb is not in the list.
				listview.setSelection(adapter.getPosition(currentBreadcrumb));
			}
			listview.setDivider(null);
		}
		else {
			Toast.makeText(LargePhotoListActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
			finish();
		}
		// Both static calls run on every path through onCreate, including the ones that finish the
		// screen.
		PhotoListActivity.stopProgressDialog();
		PhotoListUserActivity.stopProgressDialog();

	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Row adapter over the breadcrumb list; the four constants are the command codes passed to
	 * aListener.onCommand and switched on in onCommand.
	 */
	private class LargePhotosAdapter extends ArrayAdapter<Breadcrumb>{

		/** Remember our context so we can use it when constructing views. */
		private Context aContext;
		private ICommandListener aListener;
		public static final int VIEWUSER=1;
		public static final int REVERSEGEOCODELOCATION=2;
		public static final int SHOWCOMMENTS=3;
		public static final int SHOWLARGEPHOTO=4;
		private LayoutInflater _inflater;

		public LargePhotosAdapter(Context context, ArrayList<Breadcrumb> breadcrumbs, ICommandListener aListener) {
			super(context,R.layout.largephotolist_row, breadcrumbs);
			aContext = context;
			this.aListener = aListener;
			this._inflater = LayoutInflater.from(context);
		}

		/**
		 * Reuses the ViewHolder stored in the row's tag, then binds the comment count, three click
		 * listeners, the place, the owner and the large photo for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Breadcrumb breadcrumb = getItem(position);
			ViewHolder holder;
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.largephotolist_row, null);

				holder = new ViewHolder();
				
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.userphoto = (ImageView) convertView.findViewById(R.id.userphoto);
				holder.imageprogress = (ProgressBar)	convertView.findViewById(R.id.imageprogress);
				holder.userimageprogress =( ProgressBar)convertView.findViewById(R.id.userimageprogress);
				holder.nametext = (TextView) convertView.findViewById(R.id.nametext);
				holder.placetext = (TextView) convertView.findViewById(R.id.placetext);
				holder.placeicon = (ImageView) convertView.findViewById(R.id.placeicon);
				holder.commentbutton=(RelativeLayout) convertView.findViewById(R.id.commentbutton);
				holder.usersection=(RelativeLayout) convertView.findViewById(R.id.usersection);
				holder.commentcountnr=(TextView) convertView.findViewById(R.id.commentcountnr);

				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ServiceLocator serviceLocator = ServiceLocator.getInstance();
			FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);

		
			holder.commentcountnr.setText(String.valueOf(breadcrumb.commentCount));
		
			// Listeners are replaced on every bind so a recycled row acts on its current
			// breadcrumb, not the one it showed before.
			holder.commentbutton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					aListener.onCommand(SHOWCOMMENTS,breadcrumb);
				}
			});	
			
			holder.photo.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The full view opens only when the large bitmap is cached under imageId plus
					// LARGE_OFFSET, the same key the photo tag uses below; otherwise a toast is
					// shown.
					if(BitmapManager.INSTANCE.hasImage(breadcrumb.imageId+BitmapManager.LARGE_OFFSET)){
						aListener.onCommand(SHOWLARGEPHOTO,breadcrumb);
					}
					else{
						Toast.makeText(aContext, "Image loading,please wait", Toast.LENGTH_SHORT).show();
					}
					
				}
			});	

			holder.usersection.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					aListener.onCommand(VIEWUSER,breadcrumb);
				}
			});	

			// Geocoding fills cityCountry on a thread and then redraws the list; while the lookup
			// fails, the value stays empty and every bind starts a new one.
			if ("".equals(breadcrumb.cityCountry)) // not looked up yet
				aListener.onCommand(REVERSEGEOCODELOCATION,breadcrumb);	
			
			holder.placeicon.setImageResource(R.drawable.placeicon);

			User user = breadcrumb.getUser();
			if(user != null){
				holder.nametext.setText(user.userName);

				// Place text is shown only when it has more than two characters; otherwise it is
				// cleared so a recycled row shows no stale place.
				if( breadcrumb.location != null && breadcrumb.cityCountry.length()>2){
					holder.placetext.setText(breadcrumb.cityCountry);
				}
				else{
					holder.placetext.setText("");
				}
				holder.userphoto.setTag(user.imageId);
				breadcrumb.getUserBitmap(holder.userphoto,holder.userimageprogress);
			}
			else{
				// The owner is fetched on a thread and attached to the breadcrumb; that handler
				// does not redraw the row, so the name appears on a later bind.
				assignUserOnThread(breadcrumb);
			}

		
			holder.photo.setTag(breadcrumb.imageId+BitmapManager.LARGE_OFFSET);
			breadcrumb.getLargeImageBitmap(holder.photo, holder.imageprogress);

			return convertView;
		}


	}

	/**
	 * Installs a scroll listener that rebinds the visible rows once scrolling stops; child i maps
	 * to adapter item firstVisible + i, so first visible 5 with 3 children gives items 5, 6 and 7.
	 */
	private void setScrolling() {

		 listview = (ListView) findViewById(R.id.largephotolist);
		 
		 listview.setOnScrollListener(new OnScrollListener() {
		 
		 public void onScrollStateChanged(AbsListView view, int scrollState) {
		 
		 switch (scrollState)

		 {

		 case OnScrollListener.SCROLL_STATE_IDLE:

		 

		 int number= view.getFirstVisiblePosition();

		 int count= view.getChildCount();

		 

		 for(int i=0;i <count;i++){

			 final LinearLayout convertView = (LinearLayout)view.getChildAt(i);
	 
			 if(convertView != null){

				 ViewHolder aViewHolder = (ViewHolder)convertView.getTag();

				 if(aViewHolder != null){ // only do it if it has been rendered by the view
					 
					
					 TextView aPlaceText = aViewHolder.placetext;
					 Breadcrumb aBreadcrumb = adapter.getItem(number+i);
					 // Starts a geocode thread for every visible row on each stop, even when
					 // cityCountry is already filled.
					 reverseGeocodeUserLocation(aBreadcrumb);		
				 
					 final User aUser = aBreadcrumb.getUser();
					 if(aUser != null && aBreadcrumb.cityCountry.length()>2){
						 aPlaceText.setText(aBreadcrumb.cityCountry);	
						 
					 }
					 
				 
				 TextView aNameText = aViewHolder.nametext;
				 if(aUser!=null){
					 aNameText.setText(aUser.userName);
					 
				 }
	
					 
					 ImageView aUserPhoto = aViewHolder.userphoto;
					 ProgressBar aUserProgressBar = aViewHolder.userimageprogress;
					 Breadcrumb aUserBreadcrumb = adapter.getItem(number+i);
					 if(aUser !=null ){
						 // A cached owner bitmap is set directly; otherwise the breadcrumb loads
						 // it into the view.
						 if(!BitmapManager.INSTANCE.hasImage(aUser.imageId)){
							 aUserBreadcrumb.getUserBitmap(aUserPhoto,aUserProgressBar);
						 }
						 else{
							 aUserPhoto.setImageBitmap(BitmapManager.INSTANCE.getBitmapFromCache(aUser.imageId));
						 }
					 }
							
					

					 
					 
					 ImageView aPhoto = aViewHolder.photo;
					 ProgressBar aProgressBar = aViewHolder.imageprogress;
					 Breadcrumb aBreadcrumb1 = adapter.getItem(number+i);
					 // If the large bitmap is not cached, the tag is set to imageId without the
					 // offset, loading starts, the progress bar shows and a placeholder is drawn:
					 // photobg when width exceeds height, photoportraitbg otherwise.
					 if(!BitmapManager.INSTANCE.hasImage(aBreadcrumb1.imageId+BitmapManager.LARGE_OFFSET)){
						 aPhoto.setTag(aBreadcrumb1.imageId);
						 aBreadcrumb1.getLargeImageBitmap(aPhoto,aProgressBar);
						 aProgressBar.setVisibility(View.VISIBLE);
						 if(aBreadcrumb1.width>aBreadcrumb1.height)
						 {
							 aPhoto.setImageResource(R.drawable.photobg);
						 }
						 else{
							 aPhoto.setImageResource(R.drawable.photoportraitbg);
						 }
					
					 }
					 else{
						 // Cached case: the progress bar is hidden and the placeholder is drawn
						 // first, then replaced by the cached bitmap.
						 aProgressBar.setVisibility(View.INVISIBLE);
						 if(aBreadcrumb1.width>aBreadcrumb1.height)
						 {
							 aPhoto.setImageResource(R.drawable.photobg);
						 }
						 else{
							 aPhoto.setImageResource(R.drawable.photoportraitbg);
						 }
						 aPhoto.setImageBitmap(BitmapManager.INSTANCE.getBitmapFromCache(aBreadcrumb1.imageId+BitmapManager.LARGE_OFFSET));
					 }
					 

				 	 
				 	 
				 }

			 }

		 }

		 mBusy = false;

		 break;

		 // Touch scroll falls through to fling, so both states set mBusy.
		 case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

		 case OnScrollListener.SCROLL_STATE_FLING:

		 mBusy = true;

		 break;

		 default:

		 break;

		 }

		 }

		 

		 public void onScroll(AbsListView view, int firstVisibleItem,

		 int visibleItemCount, int totalItemCount) {

		 

		 };

		 });
	}


	/**
	 * Stored as the row view's tag so getView and the scroll listener can reach a row's child
	 * views without looking them up again.
	 */
	private class ViewHolder { // holds views for the row

		ImageView photo;
		ImageView userphoto;
		TextView placetext;
		TextView nametext;
		RelativeLayout usersection;
		TextView commentcountnr;
		RelativeLayout commentbutton;
		ImageView placeicon;
		ProgressBar imageprogress;
		ProgressBar userimageprogress;
		
	}
	/**
	 * Passes the breadcrumb's userId as the "userid" extra and closes this screen.
	 */
	private void openPhotoListForUser(Breadcrumb aBreadcrumb) {
		Intent anIntent = new Intent();
		anIntent.setClass(this, PhotoListUserActivity.class);
		anIntent.putExtra("userid",aBreadcrumb.userId);
		startActivity(anIntent);
		finish();
	}
	public void onCommand(int command) {
		
	}
	
	/**
	 * Any throwable, including a ClassCastException when param is not a Breadcrumb, is logged and
	 * swallowed; the comments and photo commands store the breadcrumb in the static field before
	 * acting on it.
	 */
	public void onCommand(int command, Object param) {
		try {
		switch(command)
		{
			case LargePhotosAdapter.VIEWUSER:openPhotoListForUser((Breadcrumb)param);break;
			case LargePhotosAdapter.REVERSEGEOCODELOCATION:reverseGeocodeUserLocation((Breadcrumb)param);break;
			case LargePhotosAdapter.SHOWCOMMENTS:currentBreadcrumb = (Breadcrumb)param;showComments(currentBreadcrumb);break;
			case LargePhotosAdapter.SHOWLARGEPHOTO:currentBreadcrumb = (Breadcrumb)param; showLargePhoto();break;
		}
		}catch(Throwable t)
		{
			Log.e("Fentarel", "Command error", t);
		}
		
	}

	/**
	 * Sends no extras; the target screen reads the static currentBreadcrumb.
	 */
	private void showLargePhoto() {
		Intent anIntent = new Intent();
		anIntent.setClass(this, LargePhotoViewActivity.class);
		startActivity(anIntent);
		
	}

	/**
	 * Replaces any earlier loading dialog, fetches comments on a worker thread, and lets the
	 * handler dismiss the dialog and open the comments popup on the UI thread.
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
	 * Lists the loaded comments; the button saves non-empty text for currentBreadcrumb on a
	 * background thread and closes the dialog in both cases, without reloading the list.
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

							fentarelClient.saveBreadcrumbComment(currentBreadcrumb.breadcrumbId,comment);
							
							
						}
					});
					t.start();
				}
				dialog.dismiss();
			}
		});
		// Lets the keyboard resize the dialog rather than cover the comment field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
		
	}
	private void putUser(long aLong, User aUser) {
		users.put(aLong,aUser);
		
	}

	private User getUser(long aLong) {
		return  users.get(aLong);
		
	}

	/**
	 * Looks up only the first address for the position on a worker thread: a null locality gives
	 * the country alone, otherwise "Locality, Country". E6 values are divided by 1E6, so 52370216
	 * becomes 52.370216 degrees. An IOException leaves cityCountry unchanged, and the list is
	 * redrawn only on success.
	 */
	public void reverseGeocodeUserLocation(final Breadcrumb aBreadcrumb){
		final Breadcrumb breadcrumb = aBreadcrumb;
		// Built by the calling thread, which must have a Looper; getView and the scroll listener
		// both call in on the UI thread.
		final Handler geocodehandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
			adapter.notifyDataSetChanged();
			}
			};

		if(aBreadcrumb!= null){
			Thread savingThread=new Thread(new Runnable() {
			public void run() {
				try {

					
					GeoPoint position = breadcrumb.getPosition();

					if(position !=null){
						Geocoder gc=new Geocoder(LargePhotoListActivity.this);
						List <Address>adresses=gc.getFromLocation(position.getLatitudeE6()/1E6,position.getLongitudeE6()/1E6,1);

						if((adresses!=null) && (adresses.size()>0))
						{
							if(adresses.get(0).getLocality()==null){
								breadcrumb.cityCountry=adresses.get(0).getCountryName();
							}
							else{
								breadcrumb.cityCountry=adresses.get(0).getLocality()+", "+adresses.get(0).getCountryName();
							}

							geocodehandler.sendEmptyMessage(0);
						}
					}
				} catch (IOException e) {
					// failed to get the address
				}



			}
			});
			savingThread.start();

		}
	}
	/**
	 * Fetches the breadcrumb's owner on a worker thread when the network is available and hands it
	 * to a UI-thread handler that stores it on the breadcrumb; without network nothing happens.
	 */
	public void assignUserOnThread(final Breadcrumb breadcrumb) {
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				User aUser = (User)msg.obj;
				breadcrumb.setUser(aUser);
				
			}
		};

		Thread thread = new Thread()
		{
			Message message ;
			@Override
			public void run()
			{
				
				if(Utils.isNetworkAvailable(LargePhotoListActivity.this)){
					ServiceLocator serviceLocator = ServiceLocator.getInstance();
					FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);
					long currentId = breadcrumb.userId;
					User aUser = fentarelClient.getUser(currentId);
					this.message = handler.obtainMessage(1,aUser);
					handler.sendMessage(message);

				
				}

			}

		};
		thread.start();
	}
}
