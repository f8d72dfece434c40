/*
 * Shows the current guide's map items on an osmdroid map: pois grouped into numbered clusters,
 * area overlays, the user's location, a category filter list and a preview balloon for one poi.
 * onCreate builds the map view and wires its buttons only when the client has logged in. onResume
 * reads the player service's current guide, builds the category list, zooms and positions the map,
 * and calls updateOverlays, which rebuilds every overlay from the selected categories. Static
 * fields such as zoomLevel, centeredGeoPoint and currentGeoPoint keep map state across instances;
 * onPause saves them and confirming the back dialog resets them. Location updates recentre the map
 * and go on to the player service, and a broadcast receiver tracks the guide's download progress.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fentarel.android.Views.CategoryToast;
import com.fentarel.android.adapters.CategoryAdapter;
import com.fentarel.android.adapters.MapCategoryGalleryAdapter;
import com.fentarel.android.core.HtmlTextUtils;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.LocationEventListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.SearchCriteria;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.overlays.AreaOverlay;
import com.fentarel.android.overlays.PoiOverlay;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;
import com.fentarel.android.trfs.PoiGroup;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

/**
 * This is the central location where most interaction with the user happens.<br/>
 * A map is shown with pois and such depending where in the guide you are<br/>
 * The GPS shows the users location <br/>
 */
public class GuidesMapActivity extends Activity implements MapListener,
		LocationEventListener, ICommandListener, SeekBar.OnSeekBarChangeListener {
	LocationProvider locationProvider;
	LocationProvider locationProvider1;
	private Button filterButton;
	private ListView categoryList = null;
	private Button offlineonlineButton;

	// number of pending hide requests for the zoom controls
	private int _hideCounter = 0;

	/**
	 * Read from the "offline maps" preference; when true, onResume stops the map from fetching
	 * tiles over the data connection.
	 */
	private boolean offlineMaps;
	// hides the zoom controls once the last pending request has expired
	private Handler _hideZoomControlsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message posted by showZoomButtons lowers the count, so only the message from
			// the latest touch reaches zero. Example: touches at 0 s and 1.5 s raise the count to
			// 2; the message at 2 s lowers it to 1, and the one at 3.5 s lowers it to 0 and hides
			// the controls.
			_hideCounter--;
			if (_hideCounter == 0) {
				findViewById(R.id.zoomControls).setVisibility(View.GONE);
			}
		}
	};
	protected Address _address;
	/**
	 * Zero means no zoom has been set yet, and onResume then fits the zoom to the guide's bounding
	 * box. A nonzero value is restored together with centeredGeoPoint.
	 */
	public static int zoomLevel = 0;

	private final Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (errorDialog != null && errorDialog.isShowing())
					errorDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	ProgressDialog errorDialog;

	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so it refers to the live instance or
	 * is null.
	 */
	public static GuidesMapActivity mapActivity = null;

	/**
	 * The poi whose balloon is shown or was shown last; its isBubble flag records whether the
	 * balloon is currently up.
	 */
	public Poi _currentPoi;
	private ArrayList<MapItem> _mapItems;
	private ArrayList<MapItem> _hearestItems;

	private BitmapFactory.Options options;
	/**
	 * Map centre saved in onPause; onResume restores it when zoomLevel is nonzero.
	 */
	public static GeoPoint centeredGeoPoint;
	/**
	 * Last known user position from onLocationChanged; the compass button centres on it.
	 */
	public static GeoPoint currentGeoPoint;
	private MapView _mapView;
	private MapController _mapController;
	public MyLocationOverlay _myLoc;
	private Location currentLocation;

	/**
	 * Taken from the MODE_EXTRA intent extra in onResume. updateOverlays builds overlays only in
	 * MODE_GUIDE, and onCommand ignores VIEW_POI_COMMAND in MODE_NEAREST.
	 */
	private int _mode = MODE_GUIDE;
	public static final int MODE_NEAREST = 0;
	public static final int MODE_GUIDE = 1;
	public static final int MODE_ADVERT = 3;
	public static final String MODE_EXTRA = "mode";

	private LinearLayout noteBaloon;
	private LinearLayout bubblefoot;
	public static boolean isMapOpen = false;
	/**
	 * Command id that onCommand handles by playing the Poi passed as its parameter.
	 */
	public static final int VIEW_POI_COMMAND = 10;
	private static final int FILTER_REQUEST_CODE = 322;

	private ProgressDialog _progressDialog;
	BroadcastReceiver progressReceiver;
	public static final int AMOUNT_OF_POINTS = 50;
	ImageView image;
	private MapCategoryGalleryAdapter _galleryAdapter;
	private SearchCriteria _criteria;
	private boolean bubbleAdded;

	public Guide _currentGuide;

	private CategoryAdapter categoryAdapter;
	protected ArrayList<Guide> _mapItemGuides;
	List<Overlay> overlays;

	/**
	 * Items the clusters and overlays are built from; updateOverlays replaces them with the
	 * current guide's items when the list is empty or its first item belongs to a different guide
	 * path.
	 */
	private ArrayList<MapItem> mapItems;
	/**
	 * Every view created by addClusterView is appended here.
	 */
	public ArrayList<LinearLayout> clusterViews = new ArrayList<LinearLayout>();

	private SeekBar seekbar;

	/**
	 * Hides the player progress wheel as soon as the bar shows any progress above zero; onResume
	 * and VIEW_POI_COMMAND make the wheel visible again.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (progress > 0) {
			this.setPlayerProgressWheel(false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// The secondary progress marks the position where the user released the bar.
		seekBar.setSecondaryProgress(seekBar.getProgress());

		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService player = locator.getService(PlayerService.class);

		MediaPlayer currentPlayer = player.mediaPlayer;
		// The bar runs from 0 to 100 and is scaled to milliseconds of the clip. Example: progress
		// 25 on a 200000 ms clip seeks to 25 * 200000 / 100 = 50000. Multiplying before dividing
		// avoids losing the fraction.
		player.seekTo(seekBar.getProgress() * currentPlayer.getDuration() / 100);
	}

	/**
	 * Regroups the items for the current zoom level and removes every child view of the map, the
	 * balloon included. The balloon is then added back, anchored at its poi, when the current poi
	 * still has a bubble and its group is not active. This branch expects the poi's poiGroup to be
	 * set.
	 */
	public void refreshClustersAndBaloon() {
		if (mapItems != null && !mapItems.isEmpty()) {
			PoiGroup.groupPois(mapItems, true, _mapView.getZoomLevel(), 2000);
			_mapView.removeAllViews();
			if (_currentPoi != null && _currentPoi.isBubble
					&& !_currentPoi.poiGroup.isActive) {
				showBaloon(_currentPoi, false);
			}
		}
	}

	/**
	 * Grouping depends on the zoom level, so every zoom change regroups the items and redraws the
	 * balloon.
	 */
	@Override
	public boolean onZoom(final ZoomEvent event) {
		refreshClustersAndBaloon();
		return true;
	}

	@Override
	public boolean onScroll(ScrollEvent paramScrollEvent) {
		// Scrolling leaves the grouping unchanged, so nothing is redone here.
		return true;
	}

	/**
	 * Draws nothing. Its tap handlers return true, which marks single and double taps as handled
	 * at this layer of the overlay list.
	 */
	public class TestOverlay extends Overlay {
		public TestOverlay(Context context) {
			super(context);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {

		}

		@Override
		public boolean onDoubleTap(MotionEvent e, final MapView mapView) {
			onSingleTapUp(e, mapView);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e, final MapView mapView) {
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		if (Config.DEBUG_MODE) {
			Log.e("Fentarel",
					"before onDestroy free memory - "
							+ String.valueOf(Runtime.getRuntime().freeMemory())
							+ this.getClass().toString());
		}

		// Clearing the overlays and the tile cache releases their bitmaps before the activity goes
		// away.
		if ((_mapView != null && _mapView.getOverlays() != null)
				&& (_mapView.getOverlays().size() > 0)) {

			_mapView.getOverlays().clear();

		}
		if (_mapView != null && _mapView.getTileProvider() != null) {
			_mapView.getTileProvider().clearTileCache();
		}

		super.onDestroy();

		// onCreate registers the receiver before its login check, so it is registered even when
		// onCreate finished the activity early, and this call always has a matching registration.
		unregisterReceiver(progressReceiver);
		if (Config.DEBUG_MODE) {
			Log.e("Fentarel",
					"after onDestroy free memory - "
							+ String.valueOf(Runtime.getRuntime().freeMemory())
							+ this.getClass().toString());
		}

		// Resetting both statics lets the next instance start with no balloon and no stale
		// activity reference.
		mapActivity = null;
		PoiOverlay.bubbleAdded = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		App.freeMemory();
		if (Config.DEBUG_MODE) {
			Log.e("Fentarel",
					"onLowMemory - "
							+ String.valueOf(Runtime.getRuntime().freeMemory())
							+ this.getClass().toString());
		}
		// Every overlay is dropped, including the location overlay; the next updateOverlays call
		// rebuilds the list.
		_mapView.getOverlays().clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerProgressReceiver();

		try {
			// Android requires window features to be requested before setContentView, so the
			// custom title is requested first and its layout is set afterwards.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setContentView(R.layout.guides_map_activity);

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.customtitlebarmap);
		} catch (Exception e) {
			finish();
			System.gc();
		}

		ServiceLocator locator = ServiceLocator.getInstance();

		FentarelClient client = locator.getService(FentarelClient.class);

		// Without a logged-in client none of the map setup below runs and the activity finishes.
		if (client != null && client.hasLoggedIn()) {

			options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];

			FrameLayout root = (FrameLayout) findViewById(R.id.rootLayout);
			// The second argument is the tile size in pixels for osmdroid.
			_mapView = new MapView(this, 256);

			PreferencesManager mgr = locator
					.getService(PreferencesManager.class);
			// Only read here; onResume applies it to the data connection.
			offlineMaps = mgr.getBoolean("offline maps", false);
			_mapView.setTileSource(TileSourceFactory.MAPNIK);
			_mapView.setMultiTouchControls(true);

			_mapView.setMapListener(this);

			_mapView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					try {
						showZoomButtons();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Returning false leaves the touch to the map view, so panning and pinch zoom
					// still work while the zoom buttons appear.
					return false;

				}
			});

			CategoryToast toast = (CategoryToast) findViewById(R.id.categorytoast);

			root.addView(_mapView);

			_mapController = _mapView.getController();

			mapActivity = this;
			// Live list of the map view's overlays; anything added to it is drawn on the map.
			overlays = _mapView.getOverlays();

			findViewById(R.id.compass).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCompassClick();
				}
			});
			findViewById(R.id.zoomInButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								zoomInClick();
							} catch (Exception e) {

							}
						}
					});
			findViewById(R.id.zoomOutButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								zoomOutClick();
							} catch (Exception e) {

							}
						}
					});
			findViewById(R.id.listButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onListModeClick();
						}
					});

			findViewById(R.id.filterButton).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onToggleFilterClick(v);
						}
					});

			// The location overlay goes in first here. updateOverlays clears the list and adds it
			// back last, so it is drawn above the pois.
			_myLoc = new MyLocationOverlay(this, _mapView);
			overlays.add(_myLoc);
			if (Config.DEBUG_MODE) {
				Log.e("Fentarel",
						"after onCreate - "
								+ String.valueOf(Runtime.getRuntime()
										.freeMemory())
								+ this.getClass().toString());
			}

			seekbar = (SeekBar) findViewById(R.id.seekbar);
			seekbar.setOnSeekBarChangeListener(this);

			PlayerService playerService = locator
					.getService(PlayerService.class);
			// Any playing clip is stopped whenever the map activity is created.
			playerService.stop();

		} else {
			finish();
		}
	}

	/**
	 * load the current guide and position the map
	 */
	@Override
	protected void onResume() {
		// This runs before the guide is loaded; on the first resume mapItems is still null and the
		// call does nothing.
		refreshClustersAndBaloon();
		isMapOpen = true;
		mapActivity = this;

		super.onResume();
		this.setPlayerProgressWheel(true); // is set to false when you move the
											// progress wheel

		_myLoc.enableMyLocation();

		ServiceLocator locator = ServiceLocator.getInstance();
		FentarelClient client = locator.getService(FentarelClient.class);

		if (!client.hasLoggedIn()) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			// The mode keeps its previous value unless the launching intent carries MODE_EXTRA.
			if (extras != null && extras.containsKey(MODE_EXTRA)) {
				_mode = extras.getInt(MODE_EXTRA);
			}
			PlayerService playerService = locator
					.getService(PlayerService.class);
			_currentGuide = playerService.getCurrentGuide();

			ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.progressbarmap);
			// The download bar is shown only while the current guide is still downloading; the
			// progress receiver then updates or hides it.
			if (_currentGuide != null && _currentGuide.state == Guide.STATE_DOWNLOADING) {
				((ProgressBar) findViewById(R.id.progressbarmap))
						.setVisibility(View.VISIBLE);
			} else {

				aProgressBar.setVisibility(View.GONE);
			}

			PreferencesManager mgr = locator
					.getService(PreferencesManager.class);
			offlineMaps = mgr.getBoolean("offline maps", false);
			if (offlineMaps) {
				_mapView.setUseDataConnection(false);
			} else
				_mapView.setUseDataConnection(true);

			PositionService aPositionService = locator
					.getService(PositionService.class);

			// Registers for location updates on every resume, so onLocationChanged can recentre
			// the map.
			aPositionService.addListener(this);
			aPositionService.setCurrentContext(this);
			Boolean centeredOnTrack = false;

			if (_currentGuide != null) {
				_mapItems = _currentGuide.mapItems;
				makeGallery();
				MapItem aMapItem = playerService.getCurrentTrack();

				// When a poi track is playing, the zoom is restored or set to 8 and the map
				// scrolls to the poi's pixel position shifted 50 pixels up. The balloon then opens
				// centred, but only if the poi's group is not active.
				if (playerService.isPlaying()
						&& aMapItem.getClass() != Area.class) {
					Point aPoint = new Point();

					if (zoomLevel != 0)
						_mapController.setZoom(zoomLevel);
					else {

						_mapController.setZoom(8);
					}
					MapView.Projection aProjection = _mapView
							.getProjection();
					aProjection.toPixels(
							((Poi) (playerService.getCurrentTrack())).position,
							aPoint);

					_mapView.scrollTo(aPoint.x, aPoint.y - 50);
					centeredOnTrack = true;

					clearBaloon();
					_currentPoi = (Poi) aMapItem;
					_currentPoi.isBubble = true;
					if (_currentPoi != null && _currentPoi.poiGroup != null
							&& !_currentPoi.poiGroup.isActive) {
						showBaloon(((Poi) (playerService.getCurrentTrack())),
								true);
					}

				} else {
					clearBaloon();
				}
				// The filter list only exists after makeGallery above, so its visibility is set
				// afterwards.
				setFilterBar();
				updateOverlays();
			}
			if (categoryAdapter != null)
				categoryAdapter.notifyDataSetChanged();

			// If no track was centred, a saved zoom restores both the zoom and the saved centre.
			// Otherwise the map is fitted to the guide's bounding box, which also stores a nonzero
			// zoomLevel.
			if (!centeredOnTrack) {

				if (zoomLevel != 0) {
					_mapController.setZoom(zoomLevel);
					setCenter(centeredGeoPoint);

					// otherwise the zoom level is set according to the
					// bounding box of the guide
				} else if (_currentGuide != null) {
					setZoomAndcenterToGuideBox(_currentGuide);

				}
			}
		}

	}

	/**
	 * For each category of the player's current guide, fetches the category image by its id and
	 * keeps a 30x30 scaled copy. It needs a current guide and runs on every updateOverlays call.
	 */
	private void loadCategoryImages() {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator
				.getService(PlayerService.class);
		_currentGuide = playerService.getCurrentGuide();

		for (Category eachCategory : _currentGuide.categories) {

			String filename = eachCategory.getImageId();

			String url = _currentGuide.getUrl(filename);

			eachCategory.mediaImage = ResourceDownloader.INSTANCE.getBitmap(
					filename, url);
			if (eachCategory.mediaImage != null) {
				eachCategory.smallMediaImage = Bitmap.createScaledBitmap(
						eachCategory.mediaImage, 30, 30, true);
			}

		}
	}

	public void updateOverlays() {
		loadCategoryImages();

		if (_mode == MODE_GUIDE) {
			// Clearing removes the location overlay as well; it is added back at the end.
			_mapView.getOverlays().clear();
			if (_currentGuide != null
					&& (mapItems == null || mapItems.size() == 0 || !mapItems
							.get(0).guide.getGuidePath().equals(
									_currentGuide.getGuidePath()))) {
				mapItems = _currentGuide.mapItems;

			}
			if (Config.DEBUG_MODE) {
				Log.v("Fentarel", "MODE_GUIDE");
			}
			
			
			if (_currentGuide != null && mapItems != null
					&& mapItems.size() > 0) {
				// Grouping runs before the poi overlays are created, so they start from the
				// current clusters.
				PoiGroup.groupPois(mapItems, true, _mapView.getZoomLevel(),
						2000);
				int i = 1;
				// Areas are added first, so pois added later are drawn over them. Non-advert areas
				// are flagged as location depending.
				for (final MapItem mapItem : mapItems) {
					if (mapItem.getClass() == Area.class
							&& !mapItem.isAdvertisment) {
						Log.v("Fentarel", "loc depending");
						mapItem.locationDepending = true;
						overlays.add(new AreaOverlay((Area) mapItem, this,
								getApplicationContext()));
						i++;
					}
				}

				_mapView.getOverlays().add(
						new TestOverlay(getApplicationContext()));

				if (Config.DEBUG_MODE) {
					Log.v("Fentarel", "MODE_GUIDE");
				}
				if (mapItems != null) {
					for (final MapItem mapItem : mapItems) {
						// Some pois have no category - checking for this
						if (mapItem != null && mapItem.getCategory() != null) {

							// In audio-only mode a poi must also be audio to get an overlay;
							// otherwise every non-advert poi in a selected category gets one. The
							// exact getClass comparison leaves out subclasses of Poi.
							if (Category.isAudioOnly) {

								if (mapItem.getClass() == Poi.class
										&& !mapItem.isAdvertisment
										&& mapItem.getCategory().selected
										&& mapItem.isAudio()) {

									PoiOverlay anOverlay = new PoiOverlay(
											(Poi) mapItem, this,
											getApplicationContext());
									overlays.add(anOverlay);
								}

							} else {

								if (mapItem.getClass() == Poi.class
										&& !mapItem.isAdvertisment
										&& mapItem.getCategory().selected) {

									PoiOverlay anOverlay = new PoiOverlay(
											(Poi) mapItem, this,
											getApplicationContext());

									overlays.add(anOverlay);
								}

							}

						}

					}
				}
			}
			// Added last, so the user's position is drawn above all other overlays.
			overlays.add(_myLoc);
			_myLoc.enableMyLocation();

			_mapView.postInvalidate();
			if (Config.DEBUG_MODE) {
				Log.e("Fentarel",
						"after updateOverlays - "
								+ String.valueOf(Runtime.getRuntime()
										.freeMemory())
								+ this.getClass().toString());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.progressbarmap);
		// Hidden on pause; onResume shows it again if the guide is still downloading.
		aProgressBar.setVisibility(View.GONE);

		_myLoc.disableMyLocation();

		ServiceLocator locator = ServiceLocator.getInstance();

		// A zero level is kept, so the next resume fits the guide box again instead of restoring a
		// level.
		if (zoomLevel != 0)
			zoomLevel = _mapView.getZoomLevel();
		
		centeredGeoPoint = (GeoPoint) _mapView.getMapCenter();

		// Once the guide is downloaded or updated, the "beforeFirstReturnFromDownloadedGuide"
		// preference is set to false.
		if (_currentGuide != null
				&& (_currentGuide.state == Guide.STATE_DOWNLOADED || _currentGuide.state == Guide.STATE_UPDATED)) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putBoolean("beforeFirstReturnFromDownloadedGuide", false);
			edit.commit();
		}

	}

	@Override
	public void onStart() {

		super.onStart();

		// Paired with activityStop in onStop so the analytics session covers the visible period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 177 is the help entry that onOptionsItemSelected handles.
		menu.add(1, 177, Menu.NONE, R.string.help).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {

		case 177: {
			Intent helpIntent = new Intent();

			helpIntent.setClass(this, InfoActivity.class);
			helpIntent
					.putExtra(InfoActivity.ARTICLE_EXTRA, InfoActivity.ARTICLE_GUIDE_MAP);
			startActivity(helpIntent);
			retValue = true;
			break;
		}
		default:
			retValue = false;
			break;
		}

		return retValue;
	}

	/**
	 * Shows the zoom controls and starts a daemon thread that, after 2 seconds, sends a message to
	 * the handler. That handler was created with the activity, so the hide runs on the UI thread;
	 * _hideCounter makes sure only the latest request hides them.
	 */
	protected void showZoomButtons() {
		findViewById(R.id.zoomControls).setVisibility(View.VISIBLE);
		_hideCounter++;
		Thread zoomControlsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				_hideZoomControlsHandler.sendEmptyMessage(0);
			}
		});
		zoomControlsThread.setDaemon(true);
		zoomControlsThread.start();
	}

	/**
	 * Centres on the last known position, or shows a toast if none has been received yet.
	 */
	public void onCompassClick() {
		if (currentGeoPoint != null)
			setCenter(currentGeoPoint);
		else
			Toast.makeText(this, R.string.cant_find_current_location,
					Toast.LENGTH_SHORT).show();
	}

	public void onListModeClick() {
		Intent intent = new Intent();
		intent.setClass(this, PoisListActivity.class);
		// With CLEAR_TOP, an existing PoisListActivity in the task is brought forward and the
		// activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * Applies the stored "filters" preference; categoryList must already exist, which makeGallery
	 * ensures.
	 */
	private void setFilterBar() {
		PreferencesManager pm = ServiceLocator.getInstance().getService(
				PreferencesManager.class);
		boolean visibility = pm.getBoolean("filters", false);
		if (visibility) {
			categoryList.setVisibility(View.VISIBLE);
		} else
			categoryList.setVisibility(View.GONE);
	}

	/**
	 * Flips the "filters" preference and the list's visibility together, so the setting survives
	 * the next resume.
	 */
	public void onToggleFilterClick(View v) {
		if (categoryList == null) // no guide, no categories
			return;
		PreferencesManager pm = ServiceLocator.getInstance().getService(
				PreferencesManager.class);

		if (pm.getBoolean("filters", false)) {
			pm.setBoolean("filters", false);

			categoryList.setVisibility(View.GONE);
		} else {
			pm.setBoolean("filters", true);
			categoryList.setVisibility(View.VISIBLE);
		}

	}

	private void setMapZoom(int zoomLevel) {
		_mapController.setZoom(zoomLevel);
		ServiceLocator locator = ServiceLocator.getInstance();
		PreferencesManager pm = locator
				.getService(PreferencesManager.class);
		pm.setInt("zoomlevel", zoomLevel);

	}

	/**
	 * Coarse and fine criteria differ only in accuracy; both allow cost and accept high power use.
	 */
	public static Criteria createCoarseCriteria() {

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}

	public static Criteria createFineCriteria() {

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}

	public void zoomInClick() {
		try {
			// Zoom in stops at level 16, the same cap that setZoomAndcenterToGuideBox uses. A
			// failed zoom triggers gc and a log entry, and the buttons are shown again either way.
			if (_mapView.getZoomLevel() < 16) {
				_mapView.getController().zoomIn();
			}
		} catch (Exception e) {
			System.gc();
			Log.e("Fentarel", "Crash on zoom");
		}

		showZoomButtons();

	}
	
	/**
	 * Back to zero, so the next onResume fits the map to the guide box.
	 */
	public static synchronized void resetZoom() {
		zoomLevel = 0;
	}

	/**
	 * Spans are in microdegrees. Zoom is 20 minus the truncated natural log of the latitude span,
	 * plus 2 when above 5, capped at 16. Example: span 100000 gives ln 11.51, so 20 - 11 = 9, plus
	 * 2 = 11. Span 1000 gives ln 6.9, so 14 + 2 = 16. The longitude span is used only for the
	 * centre.
	 */
	public void setZoomAndcenterToGuideBox(Guide aGuide) {
		GeoPoint[] aGeoPointArray = aGuide.getBoundingBox();
		final GeoPoint  boxSw = aGeoPointArray[0];
		final GeoPoint boxNe = aGeoPointArray[1];
		MapController controller = _mapView.getController();
		
		final int latitudeSpan = Math.max(boxNe.getLatitudeE6(),
				boxSw.getLatitudeE6())
				- Math.min(boxNe.getLatitudeE6(), boxSw.getLatitudeE6());
		final int longitudeSpan = Math.max(boxNe.getLongitudeE6(),
				boxSw.getLongitudeE6())
				- Math.min(boxNe.getLongitudeE6(), boxSw.getLongitudeE6());
		Double ln = Math.log(Math.abs(latitudeSpan));
		Integer aZoomLevel = 20 - ln.intValue();
		if (aZoomLevel > 5) {
			aZoomLevel = aZoomLevel + 2;
		}
		if (aZoomLevel > 16) {
			aZoomLevel = 16;
		}
		controller.setZoom(aZoomLevel);
		// Storing the computed level makes later resumes restore it instead of fitting again.
		zoomLevel = aZoomLevel;
		// The centre is the south-west corner plus half of each span, and the animation is posted
		// 200 ms after the zoom change.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				GeoPoint aGeoPoint = new GeoPoint(boxSw
						.getLatitudeE6()
						+ (latitudeSpan / 2), boxSw
						.getLongitudeE6()
						+ (longitudeSpan / 2));

				_mapController.animateTo(aGeoPoint);

			}
		}, 200);

	}

	public void zoomOutClick() {
		try {
			// Zoom out has no lower bound here, unlike zoom in.
			_mapView.getController().zoomOut();
		} catch (Exception e) {
			System.gc();
			Log.e("Fentarel", "Crash on zoom");
		}

		showZoomButtons();
	}

	/**
	 * Animates to the point 200 ms later, only while the player has a current guide.
	 */
	private void setCenter(final GeoPoint aGeoPoint) {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator
				.getService(PlayerService.class);
		Guide currentGuide = playerService.getCurrentGuide();
		if (currentGuide != null && aGeoPoint != null) {

			new Handler().postDelayed(new Runnable() {
				public void run() {
					_mapController.animateTo(aGeoPoint);
				}
			}, 200);
		}
	}

	private void setCenterIfInGuideNoDelay(GeoPoint aGeoPoint) {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator
				.getService(PlayerService.class);
		Guide currentGuide = playerService.getCurrentGuide();
		if (currentGuide != null && aGeoPoint != null) {
			if (currentGuide.boxContains(aGeoPoint)) {
				_mapController.setCenter(aGeoPoint);

			}
		}
	}

	/**
	 * Moves without animation and only when the point lies inside the guide's box, so the map does
	 * not follow the user outside the guide area.
	 */
	private void setCenterIfInGuide(final GeoPoint aGeoPoint) {
		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator
				.getService(PlayerService.class);
		Guide currentGuide = playerService.getCurrentGuide();
		if (currentGuide != null && aGeoPoint != null) {
			if (currentGuide.boxContains(aGeoPoint)) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						_mapController.setCenter(aGeoPoint);
					}
				}, 200);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null location keeps the previous currentGeoPoint, which is still passed to the player
		// below.
		if (location != null) {
			currentGeoPoint = Utils.convertLocation2GeoPoint(location);
		}
		ServiceLocator locator = ServiceLocator.getInstance();
		if (locator.getService(PreferencesManager.class) != null) {
			// Auto-centring follows the "center_on_map" preference, which defaults to true.
			// Nothing here runs if no PreferencesManager is registered.
			boolean autoscrollMap = locator.getService(PreferencesManager.class)
					.getBoolean("center_on_map", true);
			if (currentGeoPoint != null && autoscrollMap) {

				setCenterIfInGuide(currentGeoPoint);
			}
			_mapView.postInvalidate();

			PlayerService player = locator
					.getService(PlayerService.class);

			if (currentGeoPoint != null) {
				// The player gets each known position, for example so it can react to the user's
				// location.
				player.locationPointChanged(currentGeoPoint);
			}
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}



	@Override
	public void onCommand(int command) {
		onCommand(command, null);

	}

	@Override
	public void onCommand(int command, Object param) {

		ServiceLocator locator;
		PlayerService playerService;

		switch (command) {
		// Outside nearest mode, shows the progress wheel and plays the poi passed as the
		// parameter, which must be a Poi. Other commands only trigger a redraw.
		case (VIEW_POI_COMMAND): {

			if (_mode != MODE_NEAREST) {

				locator = ServiceLocator.getInstance(); // gets the player
														// service
				playerService = locator
						.getService(PlayerService.class);

				setPlayerProgressWheel(true);
				playerService.playClipFromList((Poi) param);
			}
			break;
		}

		}

		_mapView.postInvalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue = false;

		// Back never goes to super, so the activity only closes through the dialog's yes button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.finish_guide_exit_message))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if ((_progressDialog != null)
											&& (_progressDialog.isShowing())) {
										_progressDialog.dismiss();
									} else if (_mode == MODE_GUIDE) {
										
										
										centeredGeoPoint = null;
										currentLocation = null;
										currentGeoPoint = null;
										zoomLevel=0;
										GuidesMapActivity.resetZoom();
										ServiceLocator locator = ServiceLocator
												.getInstance();
										PlayerService player = locator
												.getService(PlayerService.class);
										player.reset();
										isMapOpen = false;
										finish();

									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILTER_REQUEST_CODE && data != null) {
			_criteria = data
					.getParcelableExtra("filter result");
		}
		// The map is redrawn after any result, not only a filter result.
		_mapView.postInvalidate();

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Builds the filter list: a synthetic category with id -1 comes first, then the guide's
	 * categories. The whole list is passed to toggle, so any entry can act on the others.
	 */
	private void makeGallery() {
		final ArrayList<Category> aList = _currentGuide.categories;
		Category aCategory1 = new Category(-1, "all/nothing", this);
		final ArrayList<Category> aCategoryArrayList = new ArrayList<Category>();
		aCategoryArrayList.add(aCategory1);
		for (final Category eachCategory : aList) {
			aCategoryArrayList.add(eachCategory);

		}

		categoryAdapter = new CategoryAdapter(this, aCategoryArrayList);
		categoryList = (ListView) findViewById(R.id.categoryList);

		categoryList.setAdapter(categoryAdapter);

		categoryList.setVerticalScrollBarEnabled(false);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView,
					View view, int position, long id) {

				Category item = (Category) adapterView
						.getItemAtPosition(position);
				item.toggle(aCategoryArrayList);
				// If the poi whose balloon is showing belongs to a category that is now
				// deselected, the balloon closes and playback stops.
				if (_currentPoi != null
						&& !_currentPoi.getCategory().selected
						&& _currentPoi.isBubble) {
					clearBaloon();
					PlayerService playerService = ServiceLocator
							.getInstance().getService(PlayerService.class);
					playerService.stop();
				}
				// Regroup, refresh the list and rebuild the overlays, then show the category name
				// for one second.
				refreshClustersAndBaloon();
				categoryAdapter.notifyDataSetChanged();
				updateOverlays();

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

		// Starts the list scrolled to the middle entry; integer division gives position 3 for 7
		// entries, so the round has no effect.
		categoryList.setSelection(Math.round(aCategoryArrayList.size() / 2));

	}

	/**
	 * Inflated on first use and reused afterwards.
	 */
	public LinearLayout getbubblefoot() {

		if (bubblefoot == null) {

			bubblefoot = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.bubblefoot, null);
			return bubblefoot;
		}
		return bubblefoot;
	}

	public void addClusterView(final PoiGroup aPoiGroup, int clustercount) {

		// A 40x40 pixel view, centred on the group's centre position, shows the group's size.
		final LinearLayout aClusterView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.cluster, null);

		TextView aTextview = (TextView) aClusterView
				.findViewById(R.id.clustercount);

		aClusterView
				.setLayoutParams(new MapView.LayoutParams(40, 40,
						aPoiGroup.getCentrePosition(),
						MapView.LayoutParams.CENTER, 0, 0));
		aTextview.setText(String.valueOf(clustercount));
		aPoiGroup.clusterView = aClusterView; // needed to be able to move it to
												// the front!!
		_mapView.addView(aClusterView);
		clusterViews.add(aClusterView);
		// The balloon is brought to front after each cluster is added, so clusters never cover it.
		getBaloon().bringToFront();

		aClusterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping a cluster zooms in one level and centres on the group, which splits it
				// at the new zoom.
				_mapController.setZoom(_mapView.getZoomLevel() + 1);

				setCenter(aPoiGroup.getCentrePosition());

			}
		});

		aPoiGroup.isAdded = true;
	}

	/**
	 * the baloon is there to preview the poi's name, description and to enter
	 * the poi and playing it if its an audio.
	 */
	public LinearLayout getBaloon() {
		// Inflated and wired once; later calls return the same view.
		if (noteBaloon == null) {
			noteBaloon = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.bubble, null);

			noteBaloon.findViewById(R.id.green_arrow).setOnClickListener(
					new View.OnClickListener() {
					
				@Override
						public void onClick(View v) {
							ServiceLocator locator = ServiceLocator.getInstance();
							PlayerService playerService = locator
									.getService(PlayerService.class);
							// A poi that is not audio goes through playClipFromList, while an
							// audio poi is only made the current track before its detail screen
							// opens.
							if (!_currentPoi.isAudio()) {
								playerService.playClipFromList(_currentPoi);
							} else {
								playerService.setCurrentTrack(_currentPoi);
							}
							
							Intent poiDetailIntent = new Intent();
							poiDetailIntent.setClass(GuidesMapActivity.this,
									PoiDetailActivity.class);
							GuidesMapActivity.this.startActivity(poiDetailIntent);
							
						
						}
					});

			noteBaloon.setPadding(2, 2, 2, 2);

			ImageView arrowView = (ImageView) noteBaloon
					.findViewById(R.id.green_arrow);
			arrowView.setImageResource(R.drawable.green_arrow);
			arrowView.setPadding(2, 2, 2, 2);

			TextView aTitleView = (TextView) this.noteBaloon
					.findViewById(R.id.title);

			aTitleView.setBackgroundColor(Color.TRANSPARENT);
			TextView aDescriptionView = (TextView) this.noteBaloon
					.findViewById(R.id.description);
			aDescriptionView.setBackgroundColor(Color.TRANSPARENT);

			return noteBaloon;

		}

		return noteBaloon;

	}

	/**
	 * Removes both views from the map and hides them, then clears the poi's bubble flag so
	 * refreshClustersAndBaloon does not bring it back.
	 */
	public void clearBaloon() {
		if (noteBaloon != null) {
			_mapView.removeView(noteBaloon);
			_mapView.removeView(bubblefoot);
			noteBaloon.setVisibility(View.INVISIBLE);
			getbubblefoot().setVisibility(View.INVISIBLE);
		}
		if (_currentPoi != null) {
			_currentPoi.isBubble = false;
		}
	}

	/**
	 * Removing and re-adding makes the balloon the last child, so it sits above the clusters.
	 */
	public void refreshNoteBaloon() {

		_mapView.removeView(noteBaloon);
		_mapView.addView(noteBaloon);
		_mapView.invalidate();

	}

	/**
	 * Shows the baloon for the given poi. When centredBaloon is set the baloon
	 * is placed at the horizontal centre of the map, unless that is too far
	 * away from the poi.
	 */
	public void showBaloon(Poi aPoi, boolean centredBaloon) {

		_currentPoi = aPoi;
		aPoi.isBubble = true;

		GeoPoint aGeoPoint = aPoi.position;
		// When centred, the balloon is anchored at the poi's latitude and the map centre's
		// longitude.
		IGeoPoint mapCenter = _mapView.getMapCenter();
		GeoPoint aGeoPoint1 = new GeoPoint(aGeoPoint.getLatitudeE6(),
				mapCenter.getLongitudeE6());
		if (!centredBaloon) {
			aGeoPoint1 = aGeoPoint;
		}
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		Point aTempPoint1 = new Point();
		MapView.Projection aProjection = _mapView
				.getProjection();
		aProjection.toPixels(aGeoPoint1, aTempPoint1);
		Point aTempPoint2 = new Point();
		aProjection.toPixels(aGeoPoint, aTempPoint2);
		Rect screenRect = aProjection.getScreenRect();
		// The centred anchor is dropped when it lies more than 5/12 of the screen width from the
		// poi. Example: on a 1200 px wide map the limit is 500 px, so a poi 600 px from the centre
		// gets its balloon anchored on itself.
		if (Math.abs(aTempPoint2.x - aTempPoint1.x) > 5 * (screenRect.width()) / 12) {
			aGeoPoint1 = aGeoPoint;

		}

		noteBaloon = getBaloon();

		// Views are removed before being added again, because Android refuses to add a view that
		// already has a parent.
		_mapView.removeView(noteBaloon);
		_mapView.removeView(bubblefoot);
		noteBaloon.setVisibility(View.VISIBLE);
		// The balloon spans the screen width minus 10 pixels and sits 55 pixels above its anchor.
		// The 25x25 foot always stays on the poi, 35 pixels up, so it points at the poi even when
		// the balloon is centred.
		noteBaloon
				.setLayoutParams(new MapView.LayoutParams(width - 10, 50,
						aGeoPoint1, MapView.LayoutParams.BOTTOM_CENTER, 0, -55));

		LinearLayout bubblefoot = getbubblefoot();
		bubblefoot.setVisibility(View.VISIBLE);

		bubblefoot
				.setLayoutParams(new MapView.LayoutParams(25, 25, aGeoPoint,
						MapView.LayoutParams.BOTTOM_CENTER, 0, -35));

		ServiceLocator locator = ServiceLocator.getInstance();
		PlayerService playerService = locator
				.getService(PlayerService.class);
		Guide currentGuide = playerService._currentGuide;

		String queryString = String.format("%s/%s.img",
				currentGuide.getGuidePath(), aPoi.imageId);
		String url = null;
		ImageView aView = (ImageView) noteBaloon
				.findViewById(R.id.clipImage);
		Resources resources = getResources();
		// A placeholder image is shown first, then the real image is loaded under the key guide
		// id/image id, which is also stored as the view's tag.
		Drawable aDrawable = resources.getDrawable(resources.getIdentifier(
				"no_guide_image", "drawable", getPackageName()));
		aView.setImageDrawable(aDrawable);
		url = currentGuide.getUrl(aPoi.getImageId());

		String imageKey = String.valueOf(currentGuide.serverTripId) + "/"
				+ aPoi.getImageId();
		aView.setTag(imageKey);
		ResourceDownloader.INSTANCE.loadBitmap(imageKey, url, aView);

		String aString = aPoi.name;

		aString = HtmlTextUtils.htmlStrip(aString);
		// Example: a 30-character title is cut to 22 characters plus "...", 25 in all; the
		// description is cut at 30.
		if (aString.length() > 22) {
			aString = aString.substring(0, 22) + "...";
		}
		TextView clipName = (TextView) noteBaloon.findViewById(R.id.title);
		clipName.setText(aString);

		aString = aPoi.description;
		aString = HtmlTextUtils.htmlStrip(aString);
		if (aString.length() > 30) {
			aString = aString.substring(0, 30) + "...";
		}
		TextView aTextView = (TextView) noteBaloon
				.findViewById(R.id.description);

		aTextView.setText(aString);

		_mapView.addView(noteBaloon);
		_mapView.addView(bubblefoot);

	}

	private void registerProgressReceiver() {

		// Handles "UPDATEPROGRESS" broadcasts carrying integer "progress" and "guideid" extras and
		// ignores those for other guides. Below 98 the bar is shown; at 98 or more the guide is
		// marked downloaded and the bar is hidden, so 97 stays visible and 98 finishes.
		progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals("UPDATEPROGRESS")) {
					Bundle bundle = intent.getExtras();

					if (bundle != null) {

						int progress = (Integer) bundle.get("progress");
						int guideid = (Integer) bundle.get("guideid");

						if (_currentGuide != null
								&& guideid == _currentGuide.serverTripId) {
							ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.progressbarmap);
							aProgressBar.setProgress(progress);

							if (progress < 98) {
								aProgressBar.setVisibility(View.VISIBLE);
							} else {
								_currentGuide.state = Guide.STATE_DOWNLOADED;
								aProgressBar.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("UPDATEPROGRESS");
		registerReceiver(progressReceiver, filter);
	}

	/**
	 * Shows or hides the player's progress wheel; the seek bar hides it once progress appears.
	 */
	private void setPlayerProgressWheel(boolean show) {
		ProgressBar aProgressWheel = (ProgressBar) findViewById(R.id.playerprogress);

		if (show) {
			aProgressWheel.setVisibility(View.VISIBLE);
		} else {
			aProgressWheel.setVisibility(View.GONE);
		}
	}

}
