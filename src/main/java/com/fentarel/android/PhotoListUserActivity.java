/*
 * Shows one user's profile page: a header with photo, name, place, follower and following counts
 * and a follow toggle, and below it that user's breadcrumbs spread over three list columns.
 * onCreate resolves the page user through getPageUser, opens the loading dialog and starts
 * refreshData. refreshData fills the static column lists on a daemon thread and then posts to
 * aHandler. aHandler, on the UI thread, builds the three adapters and redraws the header, or
 * finishes the activity when there is no network. The loading dialog is a static field shared by
 * every instance: activateProgressDialog opens it, and each handler and onDestroy close it through
 * stopProgressDialog. Tapping a loaded thumbnail reaches onCommand, which opens the large photo
 * viewer.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.PhotosCommandListener;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity is itself the PhotosCommandListener handed to each column adapter, so thumbnail
 * taps come back to onCommand.
 */
public class PhotoListUserActivity extends Activity implements PhotosCommandListener {
	private ListView listview1,listview2,listview3;
	private SavedBreadcrumbsAdapter adapter1,adapter2,adapter3;

	/**
	 * Static, so the dialog outlives a single instance; onDestroy clears it so the next instance
	 * starts with none.
	 */
	public static ProgressDialog _progressDialog;
	/**
	 * breadcrumbs holds the full sorted list, and breadcrumbs1 to breadcrumbs3 hold the three
	 * columns. They are written by refreshBreadcrumbs on the worker thread and read by
	 * refreshList1 to refreshList3 only after aHandler receives its message.
	 */
	public static ArrayList<Breadcrumb> breadcrumbs,breadcrumbs1,breadcrumbs2,breadcrumbs3;
	User user;
	FentarelClient client;

	/**
	 * Created on the main thread with the activity, so messages sent from refreshData's worker
	 * thread are handled here on the UI thread.
	 */
	public Handler aHandler = new Handler() {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			// msg.obj is the String set by refreshData; any value other than "nonetwork" is
			// treated as a successful load.
			if (((String) msg.obj).equalsIgnoreCase("nonetwork")) {
				Toast.makeText(PhotoListUserActivity.this,
						PhotoListUserActivity.this.getResources().getString(
								R.string.network_error), Toast.LENGTH_LONG).show();
				// The activity finishes after the toast, but the dialog is still stopped below.
				finish();

			} else{
				refreshList1();
				refreshList2();
				refreshList3();
				refreshUserBlock();

			}
			// Runs on both branches, so the dialog opened in onCreate closes whether or not
			// loading worked.
			stopProgressDialog();

		}

	};
	/**
	 * Redraws only the header, which loads the user photo again through getImageBitmap, and closes
	 * the dialog.
	 */
	public Handler imageHandler = new Handler() {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			refreshUserBlock();
			stopProgressDialog();
		}

	};
	/**
	 * Each SavedBreadcrumbsAdapter.getView call sends an empty message here, so the loading dialog
	 * closes as soon as the first row is bound.
	 */
	public Handler progressHandler = new Handler() {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			stopProgressDialog();
		}

	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The services come from the ServiceLocator singleton; client is also reassigned in
		// getPageUser and onResume.
		final ServiceLocator aLocator = ServiceLocator.getInstance();
		final DatabaseDispatcher dispatcher = aLocator
		.getService(DatabaseDispatcher.class);
		client = aLocator.getService(FentarelClient.class);

		try {
			// Android requires requestWindowFeature before setContentView and setFeatureInt after
			// it for the custom title bar to take effect.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.photlistuseractivity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebarme);

		} catch(Exception e) {
			System.gc();
			finish();
		}

		//toggle buttons
		LinearLayout followersButton = (LinearLayout) findViewById(R.id.followers);
		followersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFollowers();
			}
		});
		LinearLayout followingButton = (LinearLayout) findViewById(R.id.following);
		followingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFollows();
			}
		});

		LinearLayout menuItemGuides = (LinearLayout) findViewById(R.id.menuitemguides);
		menuItemGuides.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openGuides();

			}
		});

		LinearLayout menuItemPostcards = (LinearLayout) findViewById(R.id.menuitempostcards);
		menuItemPostcards.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPostcards();
			}
		});

		LinearLayout menuItemCreate = (LinearLayout) findViewById(R.id.menuitemcreate);
		menuItemCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCreate();
			}
		});

		LinearLayout menuItemMe = (LinearLayout) findViewById(R.id.menuitemme);
		menuItemMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMe();
			}
		});

		ImageView settings = (ImageView) this.findViewById(R.id.settingsbutton);
		settings.setVisibility(View.VISIBLE);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent aPrefIntent = new Intent();
				aPrefIntent.setClass(PhotoListUserActivity.this,
						SettingsActivity.class);
				PhotoListUserActivity.this.startActivity(aPrefIntent);
			}
		});


		// followunfollow
		final RelativeLayout followunfollow = (RelativeLayout) findViewById(R.id.followunfollow);
		followunfollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFollowunfollow();


			}
		});

		// getPageUser also assigns the user field itself.
		user = getPageUser();

		// Without a user or a client the page keeps its bare layout: no header data, no dialog and
		// no load.
		if ((user == null) || (client == null)) {
			return;
		}

		// Viewing another user's profile: show the follow toggle
		if (user.userId != client.getLoggedUser().userId) {
			// For another user's page the bottom menu highlights the postcards item; for the
			// logged user's own page it highlights the me item and greys out postcards.
			followunfollow.setVisibility(View.VISIBLE);
			ImageView iv1 = (ImageView) this.findViewById(R.id.imagepostcards);
			iv1.setImageResource(R.drawable.menupostcardorange);
			TextView textview = (TextView) this.findViewById(R.id.textpostcards);
			textview.setTextColor(Color.WHITE);
		}else{
			ImageView iv2 = (ImageView) this.findViewById(R.id.imageme);
			iv2.setImageResource(R.drawable.menumeorange);
			TextView textview = (TextView) this.findViewById(R.id.textme);
			textview.setTextColor(Color.WHITE);
			ImageView iv1 = (ImageView) this.findViewById(R.id.imagepostcards);
			iv1.setImageResource(R.drawable.menupostcardsgray);
			TextView textview2 = (TextView) this.findViewById(R.id.textpostcards);
			textview2.setTextColor(Color.GRAY);
		}

		// The second activateProgressDialog call below opens nothing new while this dialog is
		// still showing.
		activateProgressDialog();
		// This only makes the header photo's progress bar visible; the photo itself is requested
		// later by refreshUserBlock.
		getUserImageOnThread();

		activateProgressDialog();
		refreshData();

	}

	/**
	 * Copies every header field from the user field into the views and does nothing while user is
	 * null. It is called from aHandler, imageHandler, toggleFollowunfollow and onResume.
	 */
	private void refreshUserBlock() {
		ImageView imageView = (ImageView) findViewById(R.id.userphoto);
		ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.imageprogress);
		if (user != null) {
			// The image id goes into the view's tag before the bitmap request, as the adapter does
			// with each thumbnail.
			imageView.setTag(user.imageId);
			user.getImageBitmap(imageView, aProgressBar, false);

			TextView following = (TextView) findViewById(R.id.followingquantity);
			following.setText(String.valueOf(user.followsCount));

			TextView followers = (TextView) findViewById(R.id.followersquantity);
			followers.setText(String.valueOf(user.followersCount));

			TextView nametext = (TextView) findViewById(R.id.nametext);
			nametext.setText(user.getFullName());

			RelativeLayout followingon = (RelativeLayout) findViewById(R.id.followingon);
			RelativeLayout followingoff = (RelativeLayout) findViewById(R.id.followingoff);
			// followingon and followingoff are two alternative states, and exactly one of them is
			// made visible.
			if (user.isFollowed){
				followingon.setVisibility(View.VISIBLE);
				followingoff.setVisibility(View.INVISIBLE);
			}
			else {
				followingon.setVisibility(View.INVISIBLE);
				followingoff.setVisibility(View.VISIBLE);
			}

			TextView placetext = (TextView) findViewById(R.id.placetext);
			placetext.setText(user.currentLocation);

		}
	}



	/**
	 * Sends the follow or unfollow through the client and updates the local copy instead of
	 * fetching the user again. Example: followersCount 5 and not followed; one tap follows and
	 * gives 6; a second tap unfollows and gives 5.
	 */
	private void toggleFollowunfollow(){
		RelativeLayout followingon = (RelativeLayout) findViewById(R.id.followingon);
		RelativeLayout followingoff = (RelativeLayout) findViewById(R.id.followingoff);
		if (user.isFollowed){
			this.client.unfollow(user);
			user.isFollowed = false;
			followingon.setVisibility(View.INVISIBLE);
			followingoff.setVisibility(View.VISIBLE);
		}
		else{
			this.client.follow(user);
			user.isFollowed = true;
			followingon.setVisibility(View.VISIBLE);
			followingoff.setVisibility(View.INVISIBLE);

		}
		// The sign comes from the state just set, so this must stay after the branch above.
		user.followersCount += user.isFollowed ? 1 : -1;
		refreshUserBlock();
		// Broadcasts the FINISH action through the application context; its receivers lie outside
		// this class.
		this.getApplicationContext().sendBroadcast(
				new Intent(
						"com.fentarel.android.intent.action.FINISH"));
	}

	/**
	 * Resolves the page user from the intent. With a "userid" extra it takes the server copy,
	 * saving it to the database, or falls back to the stored copy when the server returns null.
	 * With no extras it takes the logged user, again preferring the server copy.
	 */
	private User getPageUser() {

		final Bundle aBundle = this.getIntent().getExtras();

		final ServiceLocator aLocator = ServiceLocator.getInstance();
		final DatabaseDispatcher dispatcher = aLocator
		.getService(DatabaseDispatcher.class);
		client = aLocator.getService(FentarelClient.class);

		// Extras without a "userid" key leave user as it was, which is null on the first call.
		if (aBundle != null) {
			if (aBundle.containsKey("userid")) {
				// the server's copy first: the follow state and the counts change
				user = client.getUser(aBundle
						.getLong("userid"));
				if (user == null) {
					user = dispatcher.getEntityById(User.class,
							aBundle.getLong("userid"));
				} else {
					dispatcher.save(user);
				}

			}
		} else {
			// No extras at all means the page shows the logged user's own profile.
			if (client != null) {
				// the server's copy of the logged user: his counts and place change
				user = client.getUser(client.getLoggedUser().userId);
				if (user == null)
					user = client.getLoggedUser();
			}
		}
		return user;
	}

	/**
	 * The menu actions here and in openGuides, openMe and openPostcards finish this activity after
	 * starting the next one, so switching sections does not stack pages; openFollowers and
	 * openFollows keep it on the back stack.
	 */
	private void openCreate() {
		Intent anIntent = new Intent();
		anIntent.setClass(this, BreadcrumbsMapActivity.class);
		startActivity(anIntent);
		finish();
	}

	private void openFollowers() {
		// Does nothing when the count is zero, so an empty followers list is never opened.
		if(user.followersCount > 0){
			Intent anIntent = new Intent();
			anIntent.setClass(this, FollowersActivity.class);
			anIntent.putExtra("userId", user.userId);
			startActivity(anIntent);
		}
	}

	private void openFollows() {
		if(user.followsCount > 0){
			Intent anIntent = new Intent();
			anIntent.setClass(this, FollowActivity.class);
			anIntent.putExtra("userId", user.userId);
			startActivity(anIntent);
		}
	}

	private void openGuides() {
		Intent anIntent = new Intent();
		anIntent.setClass(this, GuidesListActivity.class);
		startActivity(anIntent);
		finish();
	}

	private void openMe() {
		Intent anIntent = new Intent();
		// Started without extras, so the new instance shows the logged user.
		anIntent.setClass(this, PhotoListUserActivity.class);
		startActivity(anIntent);
		finish();
	}

	private void openPostcards() {
		Intent anIntent = new Intent();
		anIntent.setClass(this, PhotoListActivity.class);
		startActivity(anIntent);
		finish();
	}

	@Override
	protected void onResume() {
		// getPageUser assigns the user field itself, so its return value is not needed here.
		if (user==null){
			getPageUser();
		}

		// The header is redrawn on each resume from the current user object.
		this.refreshUserBlock();

		super.onResume();
		final ServiceLocator aLocator = ServiceLocator.getInstance();
		final DatabaseDispatcher dispatcher = aLocator
		.getService(DatabaseDispatcher.class);
		client = aLocator.getService(FentarelClient.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed and the static reference cleared, so the next
		// activateProgressDialog call creates a fresh dialog.
		stopProgressDialog();
		_progressDialog = null;
	}



	/**
	 * Runs refreshBreadcrumbs on a separate thread because it may call the server, and reports the
	 * outcome to aHandler as "ok" or "nonetwork". The daemon flag keeps the thread from holding
	 * the process alive.
	 */
	private void refreshData(){
		try {
			Thread aThread = new Thread(new Runnable() {

				@Override
				public void run() {
					boolean execute = refreshBreadcrumbs(0,10);

					// refreshBreadcrumbs returns false only when no network is available.
					if (execute) {

						Message aMessage = new Message();
						aMessage.obj = "ok";
						aHandler.sendMessage(aMessage);

					} else {
						Message aMessage = new Message();
						aMessage.obj = "nonetwork";
						aHandler.sendMessage(aMessage);

					}

				}

			});
			aThread.setDaemon(true);
			aThread.start();
		} catch (Throwable e) {
			e.getMessage();
		}
	}


	/**
	 * Opens the large photo viewer with the tapped breadcrumb's id and its owner's user id as
	 * extras.
	 */
	private void openImageViewer(int selection, Breadcrumb aBreadcrumb) {
		Intent anIntent = new Intent();
		anIntent.setClass(this, LargePhotoListActivity.class);
		anIntent.putExtra("breadcrumbid",
				aBreadcrumb.breadcrumbId);
		anIntent.putExtra("selection",
				4);
		anIntent.putExtra("userId",aBreadcrumb.userId);
		startActivity(anIntent);

	}

	/**
	 * param must be a Breadcrumb; the adapter always passes the tapped row's breadcrumb. The
	 * dialog is opened before the viewer starts, and any failure is only logged.
	 */
	public void onCommand(int selection, int command, Object param) {
		try {
			activateProgressDialog();
			this.openImageViewer(selection, ((Breadcrumb) param));
		} catch (final Throwable e) {
			Log.e("Fentarel", "Command error", e);
		}

	}

	/**
	 * Static, so it works with no instance at hand; it does nothing when there is no dialog or it
	 * is hidden, and a failing dismiss is only logged.
	 */
	public static void stopProgressDialog() {
		try {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		} catch (final Throwable e) {
			Log.d("Fentarel", "Dismiss dialog failed", e);
		}
	}

	/**
	 * Recreates the three column lists on every call; without network it returns false and leaves
	 * them empty. The full list comes from the App cache keyed by user id, or from the server on a
	 * cache miss.
	 */
	private boolean refreshBreadcrumbs(int from, int to) {
		breadcrumbs1 = new ArrayList<Breadcrumb>();
		breadcrumbs2 = new ArrayList<Breadcrumb>();
		breadcrumbs3 = new ArrayList<Breadcrumb>();

		final ServiceLocator aLocator = ServiceLocator.getInstance();
		boolean hasResult = false;
		if (Utils.isNetworkAvailable(this)) {
			final FentarelClient aClient = aLocator
			.getService(FentarelClient.class);
			// Falls back to the logged user when no page user was resolved.
			if (user == null) {
				user = aClient.getLoggedUser();
			}
			ArrayList<Breadcrumb> tempBreadcrumb = App
			.getUserBreadcrumbs(user.userId);
			// Only a cache miss fetches from the server and stores the result, so from and to
			// apply only then.
			if (tempBreadcrumb == null) {
				breadcrumbs = aClient.getBreadcrumbs(user.userId, "", from,
						to);
				App.putUserBreadcrumbs(breadcrumbs);
			} else {
				breadcrumbs = tempBreadcrumb;
			}



			// Sorts the list object held in breadcrumbs in place by Breadcrumb's natural ordering.
			Collections.sort(breadcrumbs);
			// Spread the breadcrumbs round-robin over the three columns
			int count=0;
			// Round robin: with 7 sorted items, column one gets items 0, 3 and 6, column two gets
			// 1 and 4, and column three gets 2 and 5.
			for (Breadcrumb bc : breadcrumbs) {
				if (count==0)
				{
					breadcrumbs1.add(bc);
				}
				if (count==1)
				{
					breadcrumbs2.add(bc);
				}
				if (count==2)
				{
					breadcrumbs3.add(bc);
				}
				count++;

				if (count==3)
					count=0;
			}

			hasResult = true;
		}
		return hasResult;
	}

	public void getUserImageOnThread() {
		ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.imageprogress);
		aProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds a row's thumbnail and progress bar, stored as the row view's tag so recycled rows skip
	 * the lookups.
	 */
	private class ViewHolder {
		ImageView preview;
		ProgressBar progressBar;
	}

	/**
	 * One instance backs each column; all three share the same listener and selection value.
	 */
	public class SavedBreadcrumbsAdapter extends
	ArrayAdapter<Breadcrumb> {

		/**
		 * Passed both as each adapter's selection and as the command value sent to onCommand.
		 */
		public static final int VIEWUSERIMAGES = 1;

		private PhotosCommandListener aListener;
		private Context _context;
		private int selection;
		private LayoutInflater _inflater;

		public SavedBreadcrumbsAdapter(final Context context,
				final ArrayList<Breadcrumb> breadcrumbs,
				final PhotosCommandListener listener, final int selection) {
			super(context, R.layout.breadcrumb_row, breadcrumbs);
			this.aListener = listener;
			this.selection = selection;

			this._inflater = LayoutInflater.from(context);
			this._context = context;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			// a ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row
			final Breadcrumb breadcrumb = getItem(i);
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the view supplied
			// by ListView is null.
			if (view == null) {
				view = _inflater.inflate(R.layout.breadcrumb_row, null);

				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.preview = (ImageView) view.findViewById(R.id.imageCell);
				holder.progressBar = (ProgressBar) view
				.findViewById(R.id.imageprogress);

				view.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the ImageView
				// and the ProgressBar.
				holder = (ViewHolder) view.getTag();
			}

			// The same progress bar as holder.progressBar, captured as a final local for the click
			// listener below.
			final ProgressBar progressbar = (ProgressBar) view
			.findViewById(R.id.imageprogress);

			// The listener is replaced on every bind so that a recycled row captures its current
			// breadcrumb, not the one it showed before.
			holder.preview.setOnClickListener(new View.OnClickListener() {

				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				public void onClick(final View view) {
					// Tap feedback: the spinner shows for 2000 ms and then hides, whether or not
					// the viewer opens.
					progressbar.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						public void run() {
							progressbar.setVisibility(View.INVISIBLE);
						}

					}, 2000);

					// if the image is loaded do action...
					if (BitmapManager.INSTANCE.hasImage(breadcrumb.imageId)) {
						SavedBreadcrumbsAdapter.this.aListener
						.onCommand(
								SavedBreadcrumbsAdapter.this.selection,
								SavedBreadcrumbsAdapter.VIEWUSERIMAGES,
								breadcrumb);
					} else {
						Toast.makeText(_context,
								"Image loading,please wait",
								Toast.LENGTH_SHORT).show();
					}

				}

			});

			// Tags the thumbnail with the breadcrumb's image id before the bitmap request,
			// matching how refreshUserBlock tags the header photo.
			holder.preview.setTag(Long.valueOf(breadcrumb.imageId));
			breadcrumb.getImageBitmap(holder.preview, holder.progressBar,
					false);
			// Each bind asks progressHandler to close the loading dialog.
			progressHandler.sendEmptyMessage(0);

			return view;
		}
	}

	/**
	 * Sets up the list view and associated data change notification interface.
	 */
	private void refreshList1() {
		// A new adapter is built over the current static column list each time, replacing the
		// previous one.
		adapter1 = new SavedBreadcrumbsAdapter(this,breadcrumbs1, this,SavedBreadcrumbsAdapter.VIEWUSERIMAGES);
		listview1 = (ListView) findViewById(R.id.list1);
		listview1.setAdapter(adapter1);
		listview1.setDivider(null);
	}
	/**
	 * Sets up the list view and associated data change notification interface.
	 */
	private void refreshList2() {
		adapter2 = new SavedBreadcrumbsAdapter(this,breadcrumbs2, this,SavedBreadcrumbsAdapter.VIEWUSERIMAGES);
		listview2 = (ListView) findViewById(R.id.list2);
		listview2.setAdapter(adapter2);
		listview2.setDivider(null);
	}

	/**
	 * Sets up the list view and associated data change notification interface.
	 */
	private void refreshList3() {
		adapter3 = new SavedBreadcrumbsAdapter(this,breadcrumbs3, this,SavedBreadcrumbsAdapter.VIEWUSERIMAGES);
		listview3 = (ListView) findViewById(R.id.list3);
		listview3.setAdapter(adapter3);
		listview3.setDivider(null);

	}

	/**
	 * Display progress dialog.
	 */
	private void activateProgressDialog() {

		// A new indeterminate dialog with the loading text is shown only when none exists or the
		// current one is hidden, so repeated calls keep a single dialog on screen.
		try {
			if (_progressDialog == null) {
				_progressDialog = ProgressDialog.show(this, null, this
						.getResources().getString(R.string.loading), true);
			} else if (_progressDialog != null) {
				if (!_progressDialog.isShowing()) {
					_progressDialog = ProgressDialog.show(this, null, this
							.getResources().getString(R.string.loading), true);
				}
			}
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ties columns two and three to column one. Touches on column one are forwarded to the other
	 * two and return false, so column one still handles them itself. On each scroll, the top of
	 * column one's first visible child, measured through getChildVisibleRect, becomes the offset
	 * of the first visible rows in the other columns.
	 */
	private void syncLists(){

		listview1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent ev) {
				listview2.dispatchTouchEvent(ev);
				listview3.dispatchTouchEvent(ev);

				return false;
			}
		});

		listview1.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(listview1.getChildAt(0) != null)
				{
					Rect location = new Rect();        
					listview1.getChildVisibleRect(listview1.getChildAt(0), location, null);
					listview2.setSelectionFromTop(listview2.getFirstVisiblePosition(),location.top);
					listview3.setSelectionFromTop(listview3.getFirstVisiblePosition(),location.top);
				}
			}
		});
	}
}
