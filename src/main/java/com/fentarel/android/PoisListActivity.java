/*
 * Shows the current guide's points of interest as a list the user can search and filter by
 * category, and lets the user play one and open its detail screen. Each resume calls refreshData,
 * which shows a loading dialog and starts a daemon thread running loadMapItems. That method copies
 * the guide's non-advertisement items into _mapItems and posts to _loadingHandler, which runs on
 * the main thread, narrows the list by search text and then by selected categories, and installs a
 * new MapItemsAdapter. Category taps rerun the same search-then-filter chain without reloading. A
 * broadcast receiver tracks the guide's download progress, and the seek bar sends seek positions
 * to the shared PlayerService.
 */
package com.fentarel.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fentarel.android.Views.CategoryToast;
import com.fentarel.android.adapters.CategoryAdapter;
import com.fentarel.android.adapters.MapCategoryGalleryAdapter;
import com.fentarel.android.adapters.MapItemsAdapter;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class PoisListActivity extends ListActivity implements ICommandListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Unfiltered items of the current guide, with advertisements left out. loadMapItems refills it
	 * on a background thread and onDestroy sets it to null, so every reader checks for null first.
	 */
	private ArrayList<MapItem> _mapItems = new ArrayList<MapItem>();
	private MapCategoryGalleryAdapter _galleryAdapter;
	private Guide currentGuide;
	private SeekBar seekbar;
	/**
	 * Set in onCreate and never cleared, unlike adapter, which onDestroy resets to null.
	 */
	public static PoisListActivity listActivity;
	public static MapItemsAdapter adapter;
	private CategoryAdapter categoryAdapter;
	/**
	 * Stays null until makeGallery runs, and makeGallery only runs when a current guide exists;
	 * onToggleFilterClick depends on this null check.
	 */
	private ListView categoryList = null;
	private String searchString = "";
	private EditText searchTextView;
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		App.freeMemory();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If inflating the layout throws OutOfMemoryError, the catch requests a garbage collection
		// and finishes the activity.
		try {
			super.onCreate(savedInstanceState);			
			// The receiver is registered once per creation, and onDestroy unregisters it, so the
			// two calls stay paired.
			registerProgressReceiver();
			// Android requires the custom title feature to be requested before setContentView and
			// its layout to be set with setFeatureInt afterwards, so these three calls must keep
			// this order.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			this.setContentView(R.layout.pois_list_activity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebarmap);

		}
		catch (java.lang.OutOfMemoryError outOfMemory){
			System.gc();
			finish();
		}
		registerForContextMenu(getListView());
		findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				onMapModeClick();
			}
		});

		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator.getService(PlayerService.class);
		// Captured once here; loadMapItems and playPoi read it again from PlayerService later.
		currentGuide = playerService.getCurrentGuide();
		PoisListActivity.listActivity = this;
		
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(this);

		findViewById(R.id.filterButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				onToggleFilterClick(v);
			}
		});
		
		final EditText searchMapItem = (EditText)findViewById(R.id.searchpoi);
		
		final Button cancelButton = (Button) findViewById(R.id.cancelButton);
		searchMapItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
		       InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	           mgr.showSoftInput(searchMapItem, InputMethodManager.SHOW_IMPLICIT);

				cancelButton.setVisibility(View.VISIBLE);

			}
		});
		
		// Hides the keyboard and itself, and shows the guide menu row again only in the Fentarel
		// configuration. refreshData runs before the text is cleared, but the list is filtered
		// later in _loadingHandler, on the main thread after this click returns, so that filtering
		// already sees the empty search text.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(searchMapItem.getWindowToken(), 0);

				cancelButton.setVisibility(View.GONE);
				LinearLayout menuitemsguides = (LinearLayout) findViewById(R.id.menuitemsguides);
				if(com.fentarel.android.Config.isFentarel()){
					menuitemsguides.setVisibility(View.VISIBLE);
				}
				refreshData();
				searchMapItem.setText("");

			}
		});
		
		searchTextView = (EditText)findViewById(R.id.searchpoi);
		ArrayList<MapItem> newFoundItems = new ArrayList<MapItem>();

		searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    // A null event means a soft-keyboard action. Requiring ACTION_DOWN for real key
			    // events keeps a single Enter press from refreshing twice, once on down and once
			    // on up.
			    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
			        	refreshData();
			        	handled = true;
			        }
			    }

			    return handled;
			}
		});

	}

	private String getSearchString()
	{
		// Reads the field live and also caches the value in searchString.
		searchString = searchTextView.getText().toString();
		return searchString;
	}
	
	/**
	 * Keeps the items for which MapItem.contains accepts the search text. As a side effect it also
	 * hides the soft keyboard, which happens on every load and every category tap.
	 */
	private ArrayList<MapItem> getFoundMapItems(String aSearchString)
	{		
		ArrayList<MapItem> foundMapItems = new ArrayList<MapItem>();

		for(MapItem eachMapItem : _mapItems)
		{

			if(eachMapItem.contains(aSearchString))
			{
				foundMapItems.add(eachMapItem);
			}

		}

		Button button = (Button) findViewById(R.id.cancelButton);
		EditText searchPoi = (EditText)findViewById(R.id.searchpoi);

		
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchPoi.getWindowToken(), 0);
		return foundMapItems;
	}


	/**
	 * Mirrors the persisted "filters" flag, which defaults to hidden. This requires categoryList
	 * to be non-null; onResume only calls it when categoryAdapter exists, and makeGallery creates
	 * both together.
	 */
	private void setFilterBar(){
		ServiceLocator locator = ServiceLocator.getInstance();

		PreferencesManager preferences = locator.getService(PreferencesManager.class);
		if (preferences.getBoolean("filters", false)){
			categoryList.setVisibility(View.VISIBLE);
		}else{
			categoryList.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the preference and the visibility together so the stored flag and the view always
	 * agree.
	 */
	public void onToggleFilterClick(View v) {
		if (categoryList == null) // no guide, no categories
			return;
		PreferencesManager preferences = ServiceLocator.getInstance().getService(
		PreferencesManager.class);
		if (preferences.getBoolean("filters", false)){
			preferences.setBoolean("filters", false);
			categoryList.setVisibility(View.GONE);
		} else{
			preferences.setBoolean("filters", true);
			categoryList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(progressReceiver);	
		adapter = null;
		// After clearing, the list is set to null, which makes loadMapItems skip filling and makes
		// _loadingHandler skip installing an adapter.
		if(_mapItems != null)
		{
		_mapItems.clear();
		_mapItems = null;
		}
	}

	@Override
	protected void onPostResume(){
		super.onPostResume();
		
		EditText searchPoi = (EditText)findViewById(R.id.searchpoi);

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchPoi.getWindowToken(), 0);

	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// The player wheel stays visible until onProgressChanged reports progress above zero.
		setPlayerProgressWheel(true);
		LinearLayout aLayout = (LinearLayout) findViewById(R.id.playerDetailsPane);
		if(aLayout != null)
			aLayout.setVisibility(View.GONE);
		
		ServiceLocator locator = ServiceLocator.getInstance();
		FentarelClient fentarelClient = locator.getService(FentarelClient.class);
		ProgressBar aProgressBar;

		// Without a logged-in client, nothing is loaded and the activity closes itself.
		if ((fentarelClient != null) && (fentarelClient.hasLoggedIn())){
			// Reloads on every resume, so returning from the detail screen shows current data.
			refreshData();  			
            if(currentGuide != null)
    			makeGallery();
			if(categoryAdapter != null) {
				categoryAdapter.notifyDataSetChanged();
				setFilterBar();
			}
			
			aProgressBar = (ProgressBar)findViewById(R.id.progressbarlist);
			// state 2: guide is still downloading
			if(currentGuide != null && currentGuide.state == Guide.STATE_DOWNLOADING)
				((ProgressBar)findViewById(R.id.progressbarlist)).setVisibility(View.VISIBLE);
			else
				aProgressBar.setVisibility(View.GONE);
		}
		else
		{
			finish();	
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// The item ids 110, 103, 104 and 177 must match the cases in onOptionsItemSelected;
		// outside the Fentarel configuration only 104 and 177 exist.
		if( com.fentarel.android.Config.isFentarel())
		{
	        menu.add(1, 110, 0, R.string.change_status).setIcon(R.drawable.status);
	        menu.add(1, 103, 0, R.string.postcards).setIcon(android.R.drawable.ic_menu_camera);
	        menu.add(1, 104, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
	        menu.add(1, 177, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		}
		else
		{
	        menu.add(1, 104, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
	        menu.add(1, 177, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);

		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( com.fentarel.android.Config.isFentarel())
		{
			switch (item.getItemId()) {
			case 110:
	        	Intent changeStatusIntent = new Intent();
	        	changeStatusIntent.setClass(this, ChangeStatusActivity.class);
	        	startActivity(changeStatusIntent);
	        	return true;
			case 103:
		        Intent breadcrumbsIntent = new Intent();
				breadcrumbsIntent.setClass(this, BreadcrumbsMapActivity.class);
				// CLEAR_TOP reuses an existing BreadcrumbsMapActivity in the back stack instead of
				// stacking another copy.
				breadcrumbsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(breadcrumbsIntent);
		        return true;
	        case 104:
	        	Intent preferenceIntent = new Intent();
	        	preferenceIntent.setClass(this, PreferenceActivity.class);
	        	startActivity(preferenceIntent);
	        	return true;
	        case 177:
	    	  	Intent helpIntent = new Intent();
	    	  	helpIntent.setClass(this, InfoActivity.class);
	    	  	helpIntent.putExtra(InfoActivity.ARTICLE_EXTRA, InfoActivity.ARTICLE_GUIDE_MAP);
	    	  	startActivity(helpIntent);	
	    	  	return true;
			}
		}
		else
		{
			switch (item.getItemId()) {
	        case 104:
	        	Intent preferenceIntent = new Intent();
	        	preferenceIntent.setClass(this, PreferenceActivity.class);
	        	startActivity(preferenceIntent);
	        	return true;
	        case 177:
	    	  	Intent helpIntent = new Intent();
	    	  	helpIntent.setClass(this, InfoActivity.class);
	    	  	helpIntent.putExtra(InfoActivity.ARTICLE_EXTRA, InfoActivity.ARTICLE_GUIDE_MAP);
	    	  	startActivity(helpIntent);	
	    	  	return true;
			}
		}
		
		// Returning false for unmatched ids lets the system handle the item.
		return false;
	}
	
	public void onCommand(int command) {
		onCommand(command, null);
	}
	
	/**
	 * Commands arrive from MapItemsAdapter and similar sources. Any Throwable is logged rather
	 * than passed back to the sender.
	 */
	public void onCommand(int command, Object param) {
    	try {
			switch (command) {
			case MapItemsAdapter.COMMAND_PLAYPOI:
				playPoi((MapItem) param);
				break;
			case GuidesListActivity.COMMAND_REFRESH:
				refreshData();				
				break;		
			default:
				break;
			}
		} 
		catch (Throwable e) {
			Log.e("Fentarel", "Command error", e);
		}
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always opens a confirmation dialog, and this method returns false. On "yes", an
		// open loading dialog is only dismissed. Otherwise the player is reset, the static zoom
		// and center of GuidesMapActivity are cleared, that activity is finished, and this one
		// finishes too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.finish_guide_exit_message))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (_progressDialog != null &&
							_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					} else {
					
				        ServiceLocator locator = ServiceLocator.getInstance();
				        PlayerService player = locator.getService(PlayerService.class);
				        player.reset();
				        if(GuidesMapActivity.mapActivity != null)
				        {
					        GuidesMapActivity.zoomLevel = 0;
					        GuidesMapActivity.centeredGeoPoint = null;
					        GuidesMapActivity.mapActivity.finish();
				        }
					    finish();
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Only one loading dialog is tracked. refreshData dismisses the previous one before showing a
	 * new one, and _loadingHandler dismisses it when loading ends.
	 */
	private ProgressDialog _progressDialog;
	
	private void refreshData() {
		Log.v("Fentarel", "refresh pois");
		try {
			if (_progressDialog != null) {				
				try {
					_progressDialog.dismiss();
				} catch (Throwable e) {
					Log.d("Fentarel", "Dismiss dialog failed", e);
				}
			}
			_progressDialog = ProgressDialog.show(this, null,
			getResources().getString(R.string.loading), true);
			_progressDialog.show();
			// Loading runs off the main thread, and the result comes back through _loadingHandler
			// because list adapters must be set on the main thread. As a daemon thread, it does
			// not keep the process alive.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					loadMapItems();
				}
			});
			thread.setDaemon(true);
			thread.start();
		} catch (Throwable e) {
			Log.d("Fentarel", "Refresh failed", e);
		}
	}
	
	private void playPoi(MapItem mapItem) {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator.getService(PlayerService.class);
		// Marks the item as playing, asks PlayerService to play it, and opens PoiDetailActivity
		// with the "wheelstate" extra set to true.
		currentGuide = playerService.getCurrentGuide();
		mapItem.setIsPlaying(true);
		playerService.playClipFromList(mapItem);
		Intent poiDetailIntent = new Intent();
		poiDetailIntent.putExtra("wheelstate", true);
		poiDetailIntent.setClass(this, PoiDetailActivity.class);
		startActivity(poiDetailIntent);	
	}
	
	private void loadMapItems() {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator.getService(PlayerService.class);
		currentGuide = playerService.getCurrentGuide();
		// onDestroy may drop the list meanwhile
		ArrayList<MapItem> items = _mapItems;
		if ((items != null) && 
				(!items.isEmpty())) {
			items.clear();
		}
		if(currentGuide != null) {
			ArrayList<MapItem> mapItems = currentGuide.mapItems;
			// Items are added to the local reference, so if onDestroy clears the field meanwhile,
			// the loop still works on the same list object.
			if ((items != null) && (mapItems != null)  && (mapItems.size() > 0)) {
				for (MapItem mapItem : mapItems) {	
					if (!mapItem.isAdvertisment) {
					items.add(mapItem);
					}
				}
			}
		}
		else
		{
			Log.e("Fentarel", "pois, guide doesnt exist");
		}
		
		// The message is sent even when there is no guide, so the loading dialog is still
		// dismissed.
		_loadingHandler.sendEmptyMessage(0);
	}
	
	/**
	 * The handler binds to the thread that constructs the activity, so handleMessage runs there
	 * and can touch views.
	 */
	private Handler _loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			if (_mapItems != null) {

				// Search is applied before the category filter. For example, A (matching, selected
				// category), B (matching, unselected) and C (not matching, selected) leave only A.
				ArrayList<MapItem> _filteredMapItems = filterMapItems(getFoundMapItems(getSearchString()));

				adapter = new MapItemsAdapter(PoisListActivity.this, _filteredMapItems, PoisListActivity.this);

				setListAdapter(adapter);
			} else {
				if (Config.DEBUG_MODE)
					Log.v("Fentarel", "no data for guide");
			}
			try {
				// Dismissal is guarded because the dialog or its window may already be gone.
				_progressDialog.dismiss();
			} catch (Throwable e) {
				Log.d("Fentarel", "Dismiss dialog failed", e);
			}

			super.handleMessage(msg);
        }
    };
	
	protected void onMapModeClick() {
    	finish();	
	}
	
	/**
	 * The list has the guide's categories plus one pseudo-category with id -1 at the front, so n
	 * categories give n+1 rows.
	 */
	private void makeGallery() {

		ArrayList<Category> aList = currentGuide.categories;

		Category aCategory1 = new Category(-1, "all/nothing", this);
		final ArrayList<Category> aCategoryArrayList = new ArrayList<Category>();
		aCategoryArrayList.add(aCategory1);


		for(Category eachCategory: aList) 
		{
			aCategoryArrayList.add(eachCategory);
		}


		categoryAdapter = new CategoryAdapter(this, aCategoryArrayList);

		categoryList = (ListView) findViewById(R.id.categoryList);
		categoryList.setAdapter(categoryAdapter);
		categoryList.setVerticalScrollBarEnabled(false);

		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				Category item = (Category) adapterView.getItemAtPosition(position);
				// toggle receives the whole list, and the selection state it changes is what
				// filterMapItems reads next.
				item.toggle(aCategoryArrayList);

				ArrayList<MapItem> _filteredMapItems = filterMapItems(getFoundMapItems(getSearchString()));

				adapter = new MapItemsAdapter(PoisListActivity.this, _filteredMapItems, PoisListActivity.this);

				setListAdapter(adapter);

				categoryAdapter.notifyDataSetChanged();		  

				// The tapped category's name is shown as an overlay and hidden again after 1000
				// ms.
				final CategoryToast aView = (CategoryToast) findViewById(R.id.categorytoast);
				TextView aTextView = (TextView) findViewById(R.id.toasttext);

				aTextView.setText(item.name);

				aView.setVisibility(View.VISIBLE);

				new Handler().postDelayed(new Runnable() {
					public void run() {
						aView.setVisibility(View.INVISIBLE);				
					}
				}, 1000);


			}
		});

		// Integer division happens before Math.round, so 5 rows select position 2 and 4 rows also
		// select position 2.
		int position = Math.round(aCategoryArrayList.size() / 2);
		categoryList.setSelection(position);


	}

	/**
	 * An item passes if its category is selected. While the static Category.isAudioOnly is true,
	 * it must also be audio, so a selected non-audio item passes only when that flag is false.
	 */
	private ArrayList<MapItem> filterMapItems(ArrayList<MapItem> items){
		final ArrayList<MapItem> _filteredMapItems = new ArrayList<MapItem>();

		for (MapItem eachItem: items) 
		{
			if(Category.isAudioOnly == false)
			{
				if(eachItem.getCategory().selected)
				{
					_filteredMapItems.add(eachItem);
				}
			}
			else
			{
				if((eachItem.getCategory().selected) && (eachItem.isAudio()))
					_filteredMapItems.add(eachItem);
			}
		}

		return _filteredMapItems;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The first positive progress means playback has started, so the loading wheel is hidden.
		if (progress > 0) {
			setPlayerProgressWheel(false);
		}		
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Progress is a percentage of the clip. With progress 40 and a duration of 200000 ms, the seek
	 * target is 40 × 200000 / 100 = 80000 ms. Multiplying first keeps integer division from
	 * cutting small results to zero.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.setSecondaryProgress(seekBar.getProgress());

		PlayerService player = ServiceLocator.getInstance().getService(PlayerService.class);
		MediaPlayer currentPlayer = player.mediaPlayer;
		player.seekTo(seekBar.getProgress() * currentPlayer.getDuration() / 100);
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics start and stop are paired with onStart and onStop.
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause() {
		// The download bar is hidden while paused; onResume decides again whether to show it.
		super.onPause();
		((ProgressBar)findViewById(R.id.progressbarlist)).setVisibility(View.GONE);

	}
	
	BroadcastReceiver progressReceiver;
	
	private void registerProgressReceiver()
	{
		// Handles "UPDATEPROGRESS" broadcasts that carry "progress" and "guideid" extras, and
		// reacts only when guideid matches the current guide's serverTripId.
		progressReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
		         String action = intent.getAction();
		         if (action.equals("UPDATEPROGRESS")) {
		          Bundle extras = intent.getExtras();
		          if (extras != null) {
		        	  int progress = ((Integer)extras.get("progress")).intValue();
		        	  int guideid = ((Integer)extras.get("guideid")).intValue();

		        	  if(currentGuide != null)
		        	  {

		        		  if(guideid == currentGuide.serverTripId)
		        		  {
			        		  ProgressBar aProgressBar = ((ProgressBar)findViewById(R.id.progressbarlist));

			        		  aProgressBar.setProgress(progress);

			        		  // Values below 98 count as still downloading, so 97 keeps the bar
			        		  // visible. At 98 or more, the bar is hidden and the guide is marked
			        		  // as downloaded.
			        		  if(progress < 98)
			        		  {
			        			  aProgressBar.setVisibility(View.VISIBLE);
			        		  }
			        		  else
			        		  {
			        			  // download finished: mark the guide as downloaded
			        			  aProgressBar.setVisibility(View.GONE);
			        			  currentGuide.state = Guide.STATE_DOWNLOADED;
			        		  }
		        		  }
		        	  }

		          }
		         }
		        }
		 };
		 IntentFilter intentFilter = new IntentFilter();
		 intentFilter.addAction("UPDATEPROGRESS");
		 registerReceiver(progressReceiver, intentFilter);
	}	
	
	private void setPlayerProgressWheel(boolean show){
        ProgressBar aProgressWheel = (ProgressBar) findViewById(R.id.playerprogress);
        if(show){
        	aProgressWheel.setVisibility(View.VISIBLE);
        } else {
        	aProgressWheel.setVisibility(View.GONE);
        }
	}
}
