/*
 * Shows three photo lists: public, network, and the logged-in user's own. Each list is filled by
 * background loads through the shared client. onCreate builds the custom-title layout, wires the
 * menu items that switch screens, starts the user's load, attaches scroll listeners and then
 * creates the two paged adapters. Each load runs on a daemon thread that calls getBreadcrumbs and
 * posts its type string, or "nonetwork", to aHandler. aHandler then appends the new page or
 * rebuilds the user list on the main thread. Static lists and the static progress dialog are
 * shared between these threads, the adapters and other screens.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.FileManager;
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

public class PhotoListActivity extends Activity implements
		PhotosCommandListener {

	/**
	 * The user's own list, taken from App's per-user cache or fetched. refreshList3 binds this
	 * list object directly to its adapter.
	 */
	public static ArrayList<Breadcrumb> breadcrumbs;
	/**
	 * Holds only the most recently fetched public page. refreshList1 appends exactly these items,
	 * while App.publicBreadcrumbs accumulates every page.
	 */
	public static ArrayList<Breadcrumb> newpublicBreadcrumbs;
	public static ArrayList<Breadcrumb> newnetworkBreadcrumbs;
	/**
	 * Start index of the next page to request. It advances by 10 as soon as a load is triggered,
	 * not when the load finishes.
	 */
	private int currentPositionPublic = 0;
	private int currentPositionNetwork = 0;
	private int lastinscreenpublic;
	private int lastinscreennetwork;

	private boolean mBusy = false;

	private BroadcastReceiver finishReceiver;

	FentarelClient client;

	public static ProgressDialog _progressDialog;
	private SavedBreadcrumbsAdapter adapter1;
	private SavedBreadcrumbsAdapter adapter2;
	private SavedBreadcrumbsAdapter adapter3;

	private ListView listview1;
	private ListView listview2;
	private ListView listview3;

	private Context _context;

	/**
	 * Runs on the thread that created the activity, so adapters are only touched there. "" (the
	 * user's own load) reaches refreshList3 because it is neither Network nor Public. So does
	 * "nonetwork", which shows the toast first and then usually lands on the 777 placeholder.
	 */
	public Handler aHandler = new Handler() {
		public void handleMessage(Message msg) {
			String aType = (String) msg.obj;

			if (aType.equalsIgnoreCase("nonetwork")) {
				Toast.makeText(
						PhotoListActivity.this,
						PhotoListActivity.this.getResources().getString(
								R.string.network_error), Toast.LENGTH_LONG)
						.show();
			}

			if (aType.equalsIgnoreCase("Public"))
				refreshList1();

			if (aType.equalsIgnoreCase("Network"))
				refreshList2();

			if (!(aType.equalsIgnoreCase("Network") || aType
					.equalsIgnoreCase("Public")))
				refreshList3();
		}
	};

	/**
	 * Any message dismisses the loading dialog. getView posts one per bound row, so the dialog
	 * closes once the first row renders.
	 */
	public Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {

			stopProgressDialog();
		}
	};

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		DatabaseDispatcher aDatabaseDispatcher = serviceLocator
				.getService(DatabaseDispatcher.class);
		client = ServiceLocator.getInstance()
				.getService(FentarelClient.class);

		// The custom title must be requested before setContentView. If any step throws, finish()
		// is called, but the rest of onCreate still runs.
		try {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.breadcrumbs_list_activity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.customtitlebar);

		} catch (Exception e) {
			System.gc();

			finish();

		}

		LinearLayout menuItemGuides = (LinearLayout) this
				.findViewById(R.id.menuitemguides);
		menuItemGuides.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openGuides();
			}
		});

		ImageView iv1 = (ImageView) this.findViewById(R.id.imagepostcards);
		iv1.setImageResource(R.drawable.menupostcardorange);

		TextView tv = (TextView) this.findViewById(R.id.textpostcards);
		tv.setTextColor(Color.WHITE);

		LinearLayout menuItemCreate = (LinearLayout) this
				.findViewById(R.id.menuitemcreate);
		menuItemCreate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openCreate();
			}
		});

		LinearLayout menuItemMe = (LinearLayout) this.findViewById(R.id.menuitemme);
		menuItemMe.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openMe();
			}
		});

		FileManager aFileManager = ServiceLocator.getInstance().getService(
				FileManager.class);

		// Loading...
		activateProgressDialog();

		// Starts the user's own load, then resets the shared public and network lists that later
		// scroll-triggered pages append to.
		initializeBreadcrumbArrays();

		// With both positions at 0, the first onScroll call satisfies the check against 0, so this
		// is what requests the first public and network pages.
		setScrollingPublic();
		setScrollingNetwork();
		setScrollingMe();

		// create the two adapters to bind the arraylists to from now on
		createAdapters();

		// Paired with unregisterReceiver in onDestroy.
		registerFinishReceiver();
	}

	/**
	 * Each menu target is started and this screen finished, so switching sections does not stack
	 * copies of it.
	 */
	private void openMe() {
		Intent i = new Intent();
		i.setClass(PhotoListActivity.this, PhotoListUserActivity.class);
		startActivity(i);
		finish();
	}

	private void openCreate() {
		Intent i = new Intent();
		i.setClass(PhotoListActivity.this, BreadcrumbsMapActivity.class);
		startActivity(i);
		finish();
	}

	private void openGuides() {
		Intent i = new Intent();
		i.setClass(PhotoListActivity.this, GuidesListActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopProgressDialog();
		_progressDialog = null;

		unregisterReceiver(finishReceiver);
	}

	/**
	 * Lets another screen close this one by broadcasting the FINISH action.
	 */
	private void registerFinishReceiver() {
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.fentarel.android.intent.action.FINISH"))
					finish();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fentarel.android.intent.action.FINISH");
		registerReceiver(finishReceiver, filter);
	}

	/**
	 * selection tells the viewer which list (1, 2 or 3) the tapped item came from.
	 */
	private void openImageViewer(int selection, Breadcrumb aBreadcrumb) {
		Intent i = new Intent();
		i.setClass(this, LargePhotoListActivity.class);
		i.putExtra("breadcrumbid", aBreadcrumb.breadcrumbId);
		i.putExtra("selection", selection);
		i.putExtra("userId", aBreadcrumb.userId);

		startActivity(i);
	}

	/**
	 * Shows the loading dialog before the viewer starts. param must be a Breadcrumb, and any
	 * failure is only logged.
	 */
	public void onCommand(int selection, int command, Object param) {
		try {

			activateProgressDialog();

			Breadcrumb aBreadcrumb = (Breadcrumb) param;

			openImageViewer(selection, aBreadcrumb);

		} catch (Throwable e) {
			Log.e("Fentarel", "Command error", e);
		}
	}

	/**
	 * Static so other screens can dismiss the shared dialog. Errors from dismissing, for example
	 * after its window is gone, are swallowed.
	 */
	public static void stopProgressDialog() {
		try {
			if (_progressDialog != null && _progressDialog.isShowing())
				_progressDialog.dismiss();
		} catch (Throwable e) {
			Log.d("Fentarel", "Dismiss dialog failed", e);
		}
	}

	/**
	 * Returns false in two cases: the network is unavailable, or the cached user list is empty. A
	 * missing service or logged user fetches nothing but still returns true. Example: type
	 * "Public" with 10 and 20 fetches that page, appends it to App.publicBreadcrumbs and sorts the
	 * whole list. adapter1 still receives the page in fetched order.
	 */
	private boolean getBreadcrumbs(String type, int startposition, int endposition) {

		boolean networkOK = true;
		ServiceLocator serviceLocator = ServiceLocator.getInstance();

		if (Utils.isNetworkAvailable(this)) {

			FentarelClient service = serviceLocator
					.getService(FentarelClient.class);

			User aUser = null;
			if (service != null)
				aUser = service.getLoggedUser();

			if (aUser != null && service != null) {

				if (type.equalsIgnoreCase("Public")) {

					newpublicBreadcrumbs = service.getBreadcrumbs(
							aUser.userId, type, startposition, endposition);

					App.publicBreadcrumbs.addAll(newpublicBreadcrumbs);

					// SORTING ARRAYLIST
					Collections.sort(App.publicBreadcrumbs);

				}

				if (type.equalsIgnoreCase("Network")) {

					newnetworkBreadcrumbs = service.getBreadcrumbs(
							aUser.userId, type, startposition, endposition);

					App.networkBreadcrumbs.addAll(newnetworkBreadcrumbs);

					// SORTING ARRAYLIST
					Collections.sort(App.networkBreadcrumbs);
				}

				// An empty type means the user's own photos, which are served from App's cache
				// when present.
				if (type.equalsIgnoreCase("")) {

					if (App.getUserBreadcrumbs(aUser.userId) == null) {

						breadcrumbs = service.getBreadcrumbs(aUser.userId,
								type, startposition, endposition);
						// Only non-empty results are cached, so an empty fetch is retried on the
						// next load.
						if (!breadcrumbs.isEmpty())
							App.putUserBreadcrumbs(breadcrumbs);

					} else {

						breadcrumbs = App.getUserBreadcrumbs(aUser.userId);
						// An empty cached list returns false, which aHandler reports the same way
						// as a missing network.
						if (breadcrumbs.isEmpty())
							return false;
					}

					// SORTING ARRAYLIST
					Collections.sort(breadcrumbs);
				}

			}

		} else {

			networkOK = false;

		}

		return networkOK;
	}

	private void initializeBreadcrumbArrays() {
		// the breadcrumbs belonging to the user
		getBreadcrumbsOnThread("", currentPositionPublic);

		App.publicBreadcrumbs = new ArrayList<Breadcrumb>();
		newpublicBreadcrumbs = new ArrayList<Breadcrumb>();

		App.networkBreadcrumbs = new ArrayList<Breadcrumb>();
		newnetworkBreadcrumbs = new ArrayList<Breadcrumb>();

	}

	/**
	 * The user's list is loaded once, so its scroll callbacks do nothing.
	 */
	private void setScrollingMe() {

		listview3 = (ListView) findViewById(R.id.list3);
		listview3.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView listView, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void setScrollingPublic() {

		listview1 = (ListView) findViewById(R.id.list1);
		listview1.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView listView, int scrollState) {

			}

			// Example: first 0, visible 8 gives 9 >= 0, so it loads 0–10 and the position becomes
			// 10. Later, first 3, visible 8 gives 12 >= 10, so it loads 10–20. Bumping the
			// position immediately stops repeated onScroll calls from re-requesting the same page.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastinscreenpublic = firstVisibleItem + visibleItemCount + 1;

				if (lastinscreenpublic >= currentPositionPublic) {

					getBreadcrumbsOnThread("Public", currentPositionPublic);

					currentPositionPublic = currentPositionPublic + 10; // next 10 photos loaded
				}
			}
		});
	}

	private void setScrollingNetwork() {

		listview2 = (ListView) findViewById(R.id.list2);
		listview2.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView listView, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastinscreennetwork = firstVisibleItem + visibleItemCount + 1;

				if (lastinscreennetwork >= currentPositionNetwork) {

					getBreadcrumbsOnThread("Network", currentPositionNetwork);

					currentPositionNetwork = currentPositionNetwork + 10; // next 10 photos loaded
				}
			}
		});
	}

	/**
	 * The daemon flag keeps the thread from holding the process open. Results go through aHandler
	 * because adapters must be changed on the main thread.
	 */
	private void getBreadcrumbsOnThread(final String type, final int currentPosition) {

		try {

			Thread thread = new Thread(new Runnable() {

				public void run() {
					// Always requests a window of 10 starting at the given position.
					boolean result = getBreadcrumbs(type, currentPosition, currentPosition + 10); // load 10 photos

					if (result) {
						Message aMessage = new Message();
						aMessage.obj = type;
						aHandler.sendMessage(aMessage);
					} else {

						Message aMessage = new Message();
						aMessage.obj = "nonetwork";
						aHandler.sendMessage(aMessage);
					}

				}
			});

			thread.setDaemon(true);
			thread.start();

		} catch (Throwable t) {
			t.getMessage();
		}

	}

	/**
	 * Both adapters start empty and grow only through refreshList1/2. The last argument identifies
	 * the list.
	 */
	public void createAdapters() {

		adapter1 = new SavedBreadcrumbsAdapter(PhotoListActivity.this, new ArrayList<Breadcrumb>(), PhotoListActivity.this, 1);

		listview1 = (ListView) findViewById(R.id.list1);
		listview1.setAdapter(adapter1);
		listview1.setDivider(null);

		adapter2 = new SavedBreadcrumbsAdapter(PhotoListActivity.this, new ArrayList<Breadcrumb>(), PhotoListActivity.this, 2);

		listview2 = (ListView) findViewById(R.id.list2);
		listview2.setAdapter(adapter2);
		listview2.setDivider(null);
	}

	/**
	 * ArrayAdapter.add notifies the list, so each appended item appears without a separate
	 * refresh.
	 */
	public void refreshList1() {

		for (Breadcrumb aBreadcrumb : newpublicBreadcrumbs) {
			adapter1.add(aBreadcrumb);
		}
	}

	public void refreshList2() {

		for (Breadcrumb aBreadcrumb : newnetworkBreadcrumbs) {
			adapter2.add(aBreadcrumb);
		}

		// If no network stuff found, add placeholders
		if (adapter2.isEmpty()) {
			Breadcrumb aBreadcrumb = new Breadcrumb();
			aBreadcrumb.imageId = 888; // placeholder id
			adapter2.add(aBreadcrumb);

			Breadcrumb aBreadcrumb2 = new Breadcrumb();
			aBreadcrumb2.imageId = 999; // placeholder id
			adapter2.add(aBreadcrumb2);
		}
	}

	/**
	 * A new adapter is built on every call and bound to the breadcrumbs list itself. When
	 * breadcrumbs is null, a fresh list is used.
	 */
	public void refreshList3() {

		adapter3 = new SavedBreadcrumbsAdapter(PhotoListActivity.this,
				breadcrumbs != null ? breadcrumbs : new ArrayList<Breadcrumb>(), PhotoListActivity.this, 3);

		// If nothing loaded, add a placeholder
		if (breadcrumbs == null || breadcrumbs.isEmpty()) {
			Breadcrumb aBreadcrumb = new Breadcrumb();
			aBreadcrumb.imageId = 777; // placeholder id
			adapter3.add(aBreadcrumb);

			listview3 = (ListView) findViewById(R.id.list3);
			listview3.setAdapter(adapter3);
			listview3.setDivider(null);
		} else {

			listview3 = (ListView) findViewById(R.id.list3);
			listview3.setAdapter(adapter3);
			listview3.setDivider(null);
		}
	}

	/**
	 * One row layout serves all three lists. selection is passed back through onCommand so the
	 * viewer knows the source list.
	 */
	public class SavedBreadcrumbsAdapter extends ArrayAdapter<Breadcrumb> {

		public static final int VIEWUSERIMAGES = 1;

		private int selection;
		private LayoutInflater _inflater;
		private PhotosCommandListener aListener;

		public SavedBreadcrumbsAdapter(Context context, ArrayList<Breadcrumb> aBreadcrumbs, PhotosCommandListener aListener,
				int selection) {
			super(context, R.layout.breadcrumb_row, aBreadcrumbs);

			this.aListener = aListener;

			this.selection = selection;

			this._inflater = LayoutInflater.from(context);

			// Sets the activity's _context, which the click toast uses. The latest adapter
			// constructed wins.
			_context = context;
		}

		/**
		 * Rows are reused through the ViewHolder tag. The click listener is re-set on every bind
		 * because the item at position i changes. Placeholders always load with the reload flag
		 * true, and real images with false.
		 */
		public View getView(final int i, View convertView, ViewGroup viewGroup) {

			final Breadcrumb breadcrumb = getItem(i);

			final ViewHolder viewholder;
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.breadcrumb_row, null);

				viewholder = new ViewHolder();
				viewholder.preview = (ImageView) convertView.findViewById(R.id.imageCell);
				viewholder.progressBar = (ProgressBar) convertView.findViewById(R.id.imageprogress);
				convertView.setTag(viewholder);

			} else {
				viewholder = (ViewHolder) convertView.getTag();

			}

			// open the image if it is loaded, otherwise (re)load it
			viewholder.preview.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// A real image opens the viewer only when BitmapManager already holds it.
					// Otherwise the load is retriggered and the user is told to wait.
					if (breadcrumb.imageId != 777 && breadcrumb.imageId != 888 && breadcrumb.imageId != 999) {

						if (BitmapManager.INSTANCE.hasImage(breadcrumb.imageId)) {

							aListener.onCommand(selection, VIEWUSERIMAGES, breadcrumb);

						} else {

							breadcrumb.getImageBitmap(viewholder.preview, viewholder.progressBar, false);
							Toast.makeText(_context, "Image loading, please wait", Toast.LENGTH_SHORT).show();

						}
					} else {

						// Placeholder, reload
						breadcrumb.getImageBitmap(viewholder.preview, viewholder.progressBar, true);
					}

				}
			});

			// Display a placeholder or load image

			viewholder.preview.setTag(breadcrumb.imageId);

			// Place holders and loading animation
			if ((breadcrumb.imageId != 777) && (breadcrumb.imageId != 888) && (breadcrumb.imageId != 999))

				breadcrumb.getImageBitmap(viewholder.preview, viewholder.progressBar, false);

			else
				breadcrumb.getImageBitmap(viewholder.preview, viewholder.progressBar, true); // PLACEHOLDER! RELOAD ALWAYS!

			// Each bound row requests a dialog dismissal.
			progressHandler.sendEmptyMessage(0);

			return convertView;
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView preview;
		ProgressBar progressBar;
	}

	/**
	 * Shows a new indeterminate dialog when none exists or the current one is hidden. The static
	 * field is replaced, so the previous reference is dropped.
	 */
	private void activateProgressDialog() {
		try {
			if (_progressDialog == null) {
				_progressDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.loading), true);
			} else if (_progressDialog != null && !_progressDialog.isShowing())
				_progressDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.loading), true);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

}
