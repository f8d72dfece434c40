/*
 * Shows photo breadcrumbs on an osmdroid map and runs the steps that create a new one. onCreate
 * builds the MapView inside the root frame, wires the buttons, and reads the intent extras to pick
 * a mode: the user's current position, the user's saved breadcrumbs, or another user's
 * breadcrumbs. updateMode and updateOverlays rebuild the map overlays for that mode. Saved and
 * friend breadcrumbs are queried on a worker thread and handed back to the UI thread through
 * _loadingHandler. Creating a breadcrumb chains activities through onActivityResult: camera or
 * gallery, then BreadcrumbCreationActivity, then PhotoEditActivity, and finally the record is
 * saved, uploaded and shown in LargePhotoListActivity.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.LocationEventListener;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.User;
import com.fentarel.android.net.DownloadManager;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.net.UploadManager;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.overlays.CurrentBreadcrumbOverlay;
import com.fentarel.android.overlays.SavedBreadcrumbOverlay;
import com.fentarel.guide.tonga.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Receives position fixes as a LocationEventListener and numbered commands through onCommand.
 * Every service it uses is fetched from ServiceLocator at the point of use rather than held in
 * fields.
 */
public class BreadcrumbsMapActivity extends Activity implements LocationEventListener, ICommandListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. A new breadcrumb goes
     * from PICK or TAKE to EDIT_BREADCRUMB_REQUEST and then to NEW_BREADCRUMB_REQUEST.
     */
    private final static int NEW_BREADCRUMB_REQUEST = 17;
    /**
     * File name on external storage that the camera writes into. The TAKE_PICTURE_REQUEST branch
     * of onActivityResult builds this same path from a literal string, so both must change
     * together.
     */
    public static final String IMAGE_NAME = "testBreacrumb.jpg";
    private final static int TAKE_PICTURE_REQUEST = 18;
    private final static int PICK_PICTURE_REQUEST = 19;
    private final static int EDIT_BREADCRUMB_REQUEST = 22;
    private final static int VIEW_LARGE_PHOTO = 23;
    public final static String BREADCRUMD_ID_EXTRA = "breadcrumbId";
    public final static String USER_ID_EXTRA = "userId";

    /**
     * Command codes handled by onCommand, next to GuidesListActivity.COMMAND_REFRESH, which the
     * same switch also handles.
     */
    public static final int VIEW_BREADCRUMB_IMAGE_COMMAND = 1;
    public static final int CREATE_BREADCRUMB_COMMAND = 0;
    /**
     * The most recent UpdatePositionTask started by onFlushClick. It is kept so that a press while
     * it is still RUNNING does not start a second one.
     */
    private UpdatePositionTask udpateTask;
    public static final String MODE_EXTRA = "mode";
    /**
     * Mode values. MODE_FRIEND is set only when the intent carries USER_ID_EXTRA. Values other
     * than these three fall through to the non-current branches in updateOverlays and updateMode.
     */
    public static final int MODE_CURRENT = 0;
    public static final int MODE_SAVED = 1;
    public static final int MODE_FRIEND = 3;
    /**
     * Chooses which overlays updateOverlays builds and which controls updateMode shows. It is
     * written by the radio buttons, the intent extras and the restored instance state.
     */
    private int _mode = MODE_CURRENT;

    private MapView _mapView;
    private ProgressDialog _progressDialog;
    private MapController _mapController;
    /**
     * Mirrors the "offline maps" preference, whose default is true. It is re-read in onCreate and
     * in onResume.
     */
    private boolean offlineMaps;
    private Button offlineonlineButton;
    /**
     * Static, so one value is shared by every instance and outlives a recreated activity. -1 means
     * unset; updateProgress then falls back to the logged-in user's id.
     */
    private static long _userId = -1;
    /**
     * Static, so the create-breadcrumb chooser opens only on the first onResume in this process,
     * not once per new activity instance.
     */
    private static boolean firstResume = true;

    public static final String PATH_EXTRA = "image path";
    /**
     * Number of hide messages still pending. The zoom controls disappear only when the last one
     * arrives; see _hideZoomControlsHandler.
     */
    private int _hideCounter = 0;
    /**
     * Written by the loader thread in updateOverlays and read on the UI thread by _loadingHandler
     * after the thread sends its message.
     */
    protected ArrayList<Breadcrumb> _breadcrumbs;
    /**
     * Camera output target, passed as EXTRA_OUTPUT when a photo is taken.
     */
    private File file = new File(Environment.getExternalStorageDirectory(),
            IMAGE_NAME);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If requesting the custom title or setting the layout throws, the activity requests a
        // garbage collection and asks to finish.
        try {
            // The window feature must be requested before setContentView, and setFeatureInt can
            // apply the title layout only after the content is set. That is why the three calls
            // come in this order.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

            // setting the main map layout of the project
            setContentView(R.layout.breadcrumbs_map_activity);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.customtitlebar);
        } catch (Exception e) {
            System.gc();
            finish();
        }

        ServiceLocator locator = ServiceLocator.getInstance();
        DatabaseDispatcher dbDispatcher = locator
                .getService(DatabaseDispatcher.class);
        FentarelClient client = locator.getService(FentarelClient.class);

        // The map and all the controls are built only for a logged-in client; otherwise the
        // activity finishes with nothing set up, and _mapView stays null.
        if (client != null && client.hasLoggedIn()) {
            FrameLayout root = (FrameLayout) findViewById(R.id.rootLayout);
            // The map view is created in code with 256-pixel tiles and attached to the root frame
            // further down, after it is configured.
            _mapView = new MapView(this, 256);

            PreferencesManager preferences = locator
                    .getService(PreferencesManager.class);
            offlineMaps = preferences.getBoolean("offline maps", true);

            offlineonlineButton = (Button) findViewById(R.id.offlineonlineButton);
            // With offline maps on, the map is not allowed to download tiles, and the button
            // offers the opposite action. For example, true gives no data connection and the label
            // "Go Online".
            if (offlineMaps) {
                _mapView.setUseDataConnection(false);
                offlineonlineButton.setText("Go Online");
            } else {
                _mapView.setUseDataConnection(true);
                offlineonlineButton.setText("Go Offline");
            }

            _mapView.setTileSource(TileSourceFactory.MAPNIK);
            _mapView.setMultiTouchControls(true);

            // The listener returns false, so the map still receives the gesture for panning and
            // pinching. Only the finger-up event is used, to show the zoom controls and restart
            // their hide timer.
            _mapView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showZoomButtons();
                    }
                    return false;
                }
            });

            root.addView(_mapView);

            _mapController = _mapView.getController();
            // Starting zoom is 4. onLocationChanged raises any zoom below 5 to 16, so the first
            // fix zooms in from this level.
            _mapController.setZoom(4);

            findViewById(R.id.compass).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onCompassClick();
                        }
                    });

            findViewById(R.id.offlineonlineButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onToggleOfflineOnlineClick(v);
                        }
                    });

            findViewById(R.id.flushButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onFlushClick();
                        }
                    });

            findViewById(R.id.zoomInButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            zoomInClick();
                        }
                    });

            findViewById(R.id.zoomOutButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            zoomOutClick();
                        }
                    });

            findViewById(R.id.listButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListModeClick();
                        }
                    });

            // the radio buttons switch between the current and the saved postcards
            View.OnClickListener aModeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The saved radio gives MODE_SAVED and any other clicked view, here the
                    // current radio, gives MODE_CURRENT. updateMode then redraws for the new mode.
                    _mode = v.getId() == R.id.savedRadio ? MODE_SAVED : MODE_CURRENT;
                    updateMode();
                }
            };
            findViewById(R.id.currentRadio).setOnClickListener(aModeListener);
            findViewById(R.id.savedRadio).setOnClickListener(aModeListener);

            LocationManager aPositionManager = locator
                    .getService(LocationManager.class);
            Location aLocation = aPositionManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Only in debug mode, the last GPS fix is fed through onLocationChanged so the map
            // centres on it straight away.
            if (Config.DEBUG_MODE && (aLocation != null)) {
                onLocationChanged(aLocation);
            }

            // Extras choose the mode. MODE_EXTRA sets it directly, while USER_ID_EXTRA overrides
            // it to MODE_FRIEND, puts that user's name in the title, hides both radios and may
            // centre on one breadcrumb. Without USER_ID_EXTRA, _userId becomes the logged-in
            // user's id.
            Bundle anExtras = getIntent().getExtras();
            if (anExtras != null) {
                if (anExtras.containsKey(MODE_EXTRA)) {
                    _mode = anExtras.getInt(MODE_EXTRA);
                }
                if (anExtras.containsKey(USER_ID_EXTRA)) {
                    _userId = anExtras.getInt(USER_ID_EXTRA);
                    _mode = MODE_FRIEND;

                    User aUser = dbDispatcher
                            .getEntityById(User.class, _userId);

                    // The title is the user's full name followed by 's and the postcards string
                    // resource.
                    this.setTitle(String.format("%s's %s", aUser.getFullName(),
                            getResources().getString(R.string.postcards)));

                    findViewById(R.id.currentRadio).setVisibility(View.GONE);
                    findViewById(R.id.savedRadio).setVisibility(View.GONE);

                    if (anExtras.containsKey(BREADCRUMD_ID_EXTRA)) {
                        int breamcrumdId = anExtras.getInt(BREADCRUMD_ID_EXTRA);
                        anExtras.remove(BREADCRUMD_ID_EXTRA);
                        // Centres and zooms the map on the breadcrumb whose server id was passed
                        // in the intent.
                        gotoBreadcrumb(breamcrumdId);
                    }
                } else {
                    _userId = (int) client.getLoggedUser().userId;
                }

                // updateMode runs here only when extras exist. Without extras, the overlays are
                // first built by updateOverlays in onResume.
                updateMode();
            } else {
                _userId = (int) client.getLoggedUser().userId;
            }

            LinearLayout aGuideButtons = (LinearLayout) findViewById(R.id.menuitemguides);
            aGuideButtons.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGuides();
                }
            });

            // Highlights the create item of the bottom menu with the orange icon and white text,
            // marking this screen as the active tab.
            ImageView create = (ImageView) findViewById(R.id.imagecreate);
            create.setImageResource(R.drawable.menucreateorange);

            TextView tvCreate = (TextView) findViewById(R.id.textcreate);
            tvCreate.setTextColor(Color.WHITE);

            LinearLayout aPostCardButtons = (LinearLayout) findViewById(R.id.menuitempostcards);
            aPostCardButtons.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPostcards();
                }
            });

            LinearLayout aMeButtons = (LinearLayout) findViewById(R.id.menuitemme);
            aMeButtons.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openMe();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * The three bottom-menu handlers each start their activity and then finish this one, so Back
     * does not return to the map.
     */
    private void openMe() {
        Intent anIntent = new Intent();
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

    private void openGuides() {
        Intent anIntent = new Intent();
        anIntent.setClass(this, GuidesListActivity.class);
        startActivity(anIntent);
        finish();
    }

    /**
     * Finds the breadcrumb with a where clause on its breadcrumbId column. The zoom goes to 16 at
     * once, and the pan is posted 200 ms later on this thread's looper. A missing record or a
     * record without a position only shows a toast.
     */
    public void gotoBreadcrumb(long breamcrumdId) {
        final DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance()
                .getService(DatabaseDispatcher.class);
        Breadcrumb aCrumb = dbDispatcher.getEntity(Breadcrumb.class,
                "breadcrumbId=" + breamcrumdId);
        if (aCrumb == null) {
            Toast.makeText(this, R.string.cant_find_current_location,
                    Toast.LENGTH_SHORT).show();
        } else {
            final GeoPoint currentLocation = aCrumb.getPosition();
            if (currentLocation != null) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        _mapController.animateTo(currentLocation);
                    }
                }, 200);

                _mapController.setZoom(16);
            } else {
                Toast.makeText(this, R.string.cant_find_current_location,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Restores the mode and user id written by onSaveInstanceState and redraws with updateMode. If
     * the client has logged out in the meantime, the activity finishes instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FentarelClient client = ServiceLocator.getInstance().getService(
                FentarelClient.class);
        if (client != null && client.hasLoggedIn()) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(MODE_EXTRA)) {
                    _mode = savedInstanceState.getInt(MODE_EXTRA);
                }

                if (savedInstanceState.containsKey(USER_ID_EXTRA)) {
                    // Read with getLong to match the putLong in onSaveInstanceState, unlike the
                    // getInt used for the intent extra in onCreate.
                    _userId = savedInstanceState.getLong(USER_ID_EXTRA);
                }

                updateMode();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MODE_EXTRA, _mode);
        outState.putLong(USER_ID_EXTRA, _userId);
    }

    /**
     * Each resume checks the login again, re-applies the offline-maps preference so a change made
     * in settings takes effect, registers for position and download callbacks, and rebuilds the
     * sync balloon and overlays.
     */
    @Override
    protected void onResume() {
        super.onResume();

        _mapView.postInvalidate();
        ServiceLocator locator = ServiceLocator.getInstance();
        FentarelClient client = locator.getService(FentarelClient.class);

        if (!client.hasLoggedIn()) {
            finish();
        } else {
            PreferencesManager preferences = locator
                    .getService(PreferencesManager.class);
            offlineMaps = preferences.getBoolean("offline maps", true);
            if (offlineMaps) {
                _mapView.setUseDataConnection(false);
                offlineonlineButton.setText("Go Online");
            } else {
                _mapView.setUseDataConnection(true);
                offlineonlineButton.setText("Go Offline");
            }

            PositionService aPositionService = locator
                    .getService(PositionService.class);
            // The listener added here is removed in onPause through disableLocation, so position
            // updates reach this activity only while it is resumed.
            aPositionService.addListener(this);
            DownloadManager downloadManager = locator
                    .getService(DownloadManager.class);

            // Registers this activity as the download manager's callback. Commands coming back
            // through onCommand, such as COMMAND_REFRESH, depend on this.
            downloadManager.assignCallback(this);
            updateProgress();
            updateOverlays();

            // The flush button is visible only when the update_position preference equals 3. Any
            // other value, including the default 0, hides it.
            boolean autoUpdateLocation = ServiceLocator
                    .getInstance()
                    .getService(PreferencesManager.class)
                    .getInt("update_position", 0) != 3;
            findViewById(R.id.flushButton).setVisibility(autoUpdateLocation
                    ? View.GONE : View.VISIBLE);

            // Centres on the current position at every resume, or shows the cannot-find-location
            // toast when there is none yet.
            onCompassClick();

            // The create-breadcrumb chooser appears on the first resume only; the static flag then
            // stays false for the rest of the process.
            if (firstResume) {
                createBreadcrumb();
                firstResume = false;
            }
        }
    }

    /**
     * Shows the sync balloon while the download manager holds the task for this user. The task id
     * is "Breadcrumbs-" plus the id; for example, _userId 42 gives "Breadcrumbs-42". With _userId
     * still -1, the logged-in user's id field is used instead.
     */
    protected void updateProgress() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        DownloadManager downloadManager = serviceLocator
                .getService(DownloadManager.class);
        FentarelClient fentarelClient = serviceLocator
                .getService(FentarelClient.class);
        long userId = fentarelClient.getLoggedUser().id;
        if (_userId >= 0) {
            userId = _userId;
        }

        String taskId = String.format("Breadcrumbs-%s", userId);
        boolean hasSync = downloadManager.hasTask(taskId);
        findViewById(R.id.syncBaloon).setVisibility(
                hasSync ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every overlay from scratch. Current mode gets one CurrentBreadcrumbOverlay, and the
     * GPS balloon appears when there is no last GPS fix. The other modes show a loading dialog and
     * query breadcrumbs off the UI thread.
     */
    private void updateOverlays() {
        if (_mapView != null) {
            _mapView.getOverlays().clear();
            _mapView.invalidate();
            findViewById(R.id.gpsBaloon).setVisibility(View.GONE);

            if (_mode == MODE_CURRENT) {
                _mapView.getOverlays().add(new CurrentBreadcrumbOverlay(this));
                ServiceLocator serviceLocator = ServiceLocator.getInstance();
                LocationManager locationManager = serviceLocator
                        .getService(LocationManager.class);
                if (locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                    findViewById(R.id.gpsBaloon).setVisibility(View.VISIBLE);
                }
            } else {
                // Any earlier loading dialog is dismissed before a new one is shown, so only one
                // is tracked in _progressDialog. Failures from dismiss and show are only logged.
                if (_progressDialog != null) {
                    try {
                        _progressDialog.dismiss();
                    } catch (Throwable th) {
                        Log.d("Fentarel", "Dismiss dialog failed", th);
                    }
                }

                try {
                    _progressDialog = ProgressDialog.show(this, null,
                            getResources().getString(R.string.loading), true);
                } catch (Throwable th) {
                    Log.d("Fentarel", "Show dialog failed", th);
                }

                // The database query runs on a plain thread so the UI thread is not blocked. It
                // reads _mode when it runs: MODE_SAVED queries the logged-in user's id, and the
                // other modes query _userId, with the clause "userId=" plus that id.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ServiceLocator serviceLocator = ServiceLocator
                                .getInstance();
                        FentarelClient fentarelClient = serviceLocator
                                .getService(FentarelClient.class);
                        DatabaseDispatcher dbDispatcher = serviceLocator
                                .getService(DatabaseDispatcher.class);

                        long userId = _mode == MODE_SAVED ? fentarelClient
                                .getLoggedUser().id : _userId;
                        _breadcrumbs = dbDispatcher.getEntities(
                                Breadcrumb.class,
                                String.format("userId=%s", userId));
                        // _loadingHandler was created on the UI thread when the field was
                        // initialised, so this message makes handleMessage, and its view changes,
                        // run on the main thread.
                        _loadingHandler.sendEmptyMessage(0);
                    }
                });

                thread.start();
            }

            _mapView.postInvalidate();
        }
    }

    /**
     * Undoes the addListener call made in onResume.
     */
    protected void disableLocation() {
        ServiceLocator aServiceLocator = ServiceLocator.getInstance();
        PositionService aPositionService = aServiceLocator
                .getService(PositionService.class);
        aPositionService.removeListener(this);
    }

    /**
     * Stops position updates and dismisses the loading dialog if it is showing before the activity
     * leaves the foreground, then requests a garbage collection.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableLocation();
        if ((_progressDialog != null) && _progressDialog.isShowing()) {
            try {
                _progressDialog.dismiss();
            } catch (Throwable th) {
                Log.d("Fentarel", "Dismiss dialog failed", th);
            }
        }
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 101, 104 and 177 are the values matched in onOptionsItemSelected.
        menu.add(Menu.FIRST, 101, Menu.NONE, R.string.guides)
                .setIcon(R.drawable.guides);
        menu.add(Menu.FIRST, 104, Menu.NONE, R.string.settings).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(Menu.FIRST, 177, Menu.NONE, R.string.help).setIcon(
                android.R.drawable.ic_menu_help);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Unknown ids return false so the framework can handle the item itself; the three known
        // ids return true.
        switch (item.getItemId()) {
        case 104:
            Intent anIntent = new Intent();
            anIntent.setClass(BreadcrumbsMapActivity.this, PreferenceActivity.class);
            startActivity(anIntent);
        break;

        case 101:
            anIntent = new Intent();
            anIntent.setClass(BreadcrumbsMapActivity.this, GuidesListActivity.class);
            // CLEAR_TOP: if the guides activity is already in the task, the activities above it
            // are removed instead of stacking a new one on top.
            anIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(anIntent);
        break;

        case 177:
            anIntent = new Intent();
            anIntent.setClass(BreadcrumbsMapActivity.this, InfoActivity.class);
            anIntent.putExtra("articleId", 2);
            startActivity(anIntent);
        break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Hides the zoom controls only when every pending message has arrived. For example, touches at
     * 0 s and 1 s raise the counter to 2. The message at 2 s leaves 1, so the controls stay
     * visible, and the message at 3 s reaches 0 and hides them.
     */
    private Handler _hideZoomControlsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            _hideCounter--;
            if (_hideCounter == 0) {
                findViewById(R.id.zoomControls).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Every call shows the controls, adds one to _hideCounter and starts a thread that posts one
     * hide message two seconds later. The latest touch therefore decides when the controls
     * disappear.
     */
    protected void showZoomButtons() {
        findViewById(R.id.zoomControls).setVisibility(View.VISIBLE);
        _hideCounter++;
        // hide the zoom controls again after two seconds without touches
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupted sleep still falls through to send the message, so the counter
                    // is still decremented and does not stay above zero.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                _hideZoomControlsHandler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }

    /**
     * Uses the static last location kept by PositionService. The pan is posted 200 ms later on the
     * UI thread's looper, and with no location yet only a toast appears.
     */
    public void onCompassClick() {
        final Location aCurrentLocation = PositionService._currentLocation;
        if (aCurrentLocation != null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    _mapController.animateTo(Utils
                            .convertLocation2GeoPoint(aCurrentLocation));
                }
            }, 200);
        } else {
            Toast.makeText(this, R.string.cant_find_current_location,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the photo list without finishing, unlike the bottom-menu handlers, so Back returns to
     * the map.
     */
    public void onListModeClick() {
        Intent anIntent = new Intent();
        anIntent.setClass(BreadcrumbsMapActivity.this, PhotoListActivity.class);
        startActivity(anIntent);
    }

    /**
     * Flips the stored preference, whose default is true, and applies it right away. The button
     * label always names the opposite state: after going online it reads "Go Offline".
     */
    public void onToggleOfflineOnlineClick(View v) {
        PreferencesManager preferences = ServiceLocator.getInstance()
                .getService(PreferencesManager.class);
        if (preferences.getBoolean("offline maps", true)) {
            preferences.setBoolean("offline maps", false);
            offlineonlineButton.setText("Go Offline");
            _mapView.setUseDataConnection(true);

        } else {
            preferences.setBoolean("offline maps", true);
            offlineonlineButton.setText("Go Online");
            _mapView.setUseDataConnection(false);

        }
    }

    /**
     * Zooming through the buttons also restarts the two-second hide timer, so the controls stay up
     * while they are being used.
     */
    public void zoomInClick() {
        _mapView.getController().zoomIn();
        showZoomButtons();
    }

    public void zoomOutClick() {
        _mapView.getController().zoomOut();
        showZoomButtons();
    }

    /**
     * A new task object is created for each run, because an AsyncTask instance can execute only
     * once. Presses while a run is RUNNING are ignored.
     */
    public void onFlushClick() {
        if (udpateTask == null
                || udpateTask.getStatus() != AsyncTask.Status.RUNNING) {
            udpateTask = new UpdatePositionTask();
            udpateTask.execute();
        }
    }

    /**
     * The list button is hidden only in current mode. The radio group becomes INVISIBLE, which
     * keeps its space, only in friend mode. The two radios are checked to match _mode.
     */
    private void updateMode() {
        findViewById(R.id.listButton).setVisibility(
                _mode == MODE_CURRENT ? View.GONE : View.VISIBLE);
        findViewById(R.id.radioGroup).setVisibility(
                _mode != MODE_FRIEND ? View.VISIBLE : View.INVISIBLE);
        ((RadioButton) findViewById(R.id.currentRadio))
                .setChecked(_mode == MODE_CURRENT);
        ((RadioButton) findViewById(R.id.savedRadio))
                .setChecked(_mode == MODE_SAVED);

        // Friend mode looks up the user by _userId, asks the download manager to sync that user's
        // breadcrumbs with the argument 10, and refreshes the sync balloon. The overlays are then
        // rebuilt for every mode.
        if (_mode == MODE_FRIEND) {
            ServiceLocator aServiceLocator = ServiceLocator.getInstance();
            DatabaseDispatcher dbDispatcher = aServiceLocator
                    .getService(DatabaseDispatcher.class);
            User aUser = dbDispatcher.getEntityById(User.class, _userId);
            DownloadManager aDownloadManager = aServiceLocator
                    .getService(DownloadManager.class);
            aDownloadManager.syncBreadcrumbs(aUser.id, 10);
            updateProgress();
        }
        updateOverlays();
    }

    @Override
    public void onLocationChanged(Location location) {

        final GeoPoint geoPoint = Utils.convertLocation2GeoPoint(location);
        ServiceLocator aServiceLocator = ServiceLocator.getInstance();
        // Does nothing until the preferences service exists. The map re-centres only in current
        // mode while center_on_map is true, which is the default, and it is redrawn in every mode.
        if (aServiceLocator.getService(PreferencesManager.class) != null) {
            boolean autoscrollMap = aServiceLocator.getService(
                    PreferencesManager.class).getBoolean(
                    "center_on_map", true);

            if (_mode == MODE_CURRENT && autoscrollMap) {
                // Low zooms are raised to street level first. For example, the starting zoom of 4
                // becomes 16, while a user-chosen 12 is kept.
                if (_mapView.getZoomLevel() < 5)
                    _mapController.setZoom(16);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        _mapController.animateTo(geoPoint);
                    }
                }, 200);
            }

            _mapView.postInvalidate();
        }
    }

    @Override
    public void onCommand(int command) {
        // The one-argument form forwards with a null parameter, so VIEW_BREADCRUMB_IMAGE_COMMAND
        // needs the two-argument form.
        onCommand(command, null);
    }

    @Override
    public void onCommand(int command, Object param) {
        // Any Throwable from a command is logged rather than thrown. The map is redrawn after
        // every command, including unknown codes.
        try {
            switch (command) {
            case CREATE_BREADCRUMB_COMMAND:
                Log.v("Fentarel", Build.MODEL);
                createBreadcrumb();
            break;
            case VIEW_BREADCRUMB_IMAGE_COMMAND:
                // The parameter must be a Breadcrumb for this command.
                viewBreadcrumb((Breadcrumb) param);
            break;
            case GuidesListActivity.COMMAND_REFRESH:
                updateProgress();
                updateOverlays();
            break;
            }
            _mapView.postInvalidate();
        } catch (Throwable e) {
            Log.e("Fentarel", "Command error", e);
        }
    }

    /**
     * Chooser with two entries. Index 0 opens the camera writing to file, and index 1 opens the
     * gallery picker for images; both results come back through onActivityResult.
     */
    private void createBreadcrumb() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] item = new String[] {
            getResources().getString(R.string.take_picture),
            getResources().getString(R.string.select_photo)
        };

        builder.setItems(item, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                case 0:
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera saves the full image to the external file, so the
                    // TAKE_PICTURE_REQUEST branch reads that file instead of the returned intent.
                    Uri outputFileUri = Uri.fromFile(file);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(cameraIntent, TAKE_PICTURE_REQUEST);
                break;

                case 1:
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
                    galleryIntent.setType("image/*");
                    galleryIntent.putExtra("outputFormat",
                            Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(galleryIntent, PICK_PICTURE_REQUEST);

                break;
                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Wraps one breadcrumb as a one-element ImageDescriptor array under the "images" extra. Its
     * breadcrumbId becomes serverId, and the type is TYPE_BREADCRUMB.
     */
    private void viewBreadcrumb(Breadcrumb aBreadcrumd) {
        Intent aViewImageIntent = new Intent();
        aViewImageIntent.setClass(this, PhotoViewActivity.class);
        ImageDescriptor[] aImages = new ImageDescriptor[1];
        ImageDescriptor descriptor = new ImageDescriptor();
        descriptor.imagePath = aBreadcrumd.imagePath;
        descriptor.videoId = aBreadcrumd.videoId;
        descriptor.description = aBreadcrumd.description;
        descriptor.serverId = aBreadcrumd.breadcrumbId;
        descriptor.type = ImageDescriptor.TYPE_BREADCRUMB;
        descriptor.name = aBreadcrumd.name;
        aImages[0] = descriptor;
        aViewImageIntent.putExtra("images", aImages);
        startActivity(aViewImageIntent);
    }

    /**
     * Four separate checks run in order, each for one request code, so a single result can only
     * match the block for its own code. The early returns skip the final redraw and the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Config.DEBUG_MODE) {
            Log.e("Fentarel", "free before onactivity memory - "
                    + String.valueOf(Runtime.getRuntime().freeMemory())
                    + getClass().toString());
        }

        // Gallery result: FileManager copies the picked image along with a thumbnail. A null path
        // ends with a toast; otherwise BreadcrumbCreationActivity edits the saved copy.
        if (data != null && requestCode == PICK_PICTURE_REQUEST
                && resultCode == Activity.RESULT_OK) {

            FileManager fileManager = ServiceLocator.getInstance()
                    .getService(FileManager.class);
            Uri photoUri = data.getData();
            if (photoUri != null) {
                String aPath = fileManager.saveImageWithThumb(photoUri,
                        this);
                if (aPath == null) {
                    Toast.makeText(this, R.string.cant_save_breadcrumb,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.v("Fentarel",
                            String.format("Breadcrumb photo saved at:%s",
                                    aPath));

                    final Intent anIntent = new Intent();
                    anIntent.setClass(this,
                            BreadcrumbCreationActivity.class);
                    anIntent.putExtra(BreadcrumbsMapActivity.PATH_EXTRA,
                            aPath);
                    startActivityForResult(anIntent, EDIT_BREADCRUMB_REQUEST);

                    if (Config.DEBUG_MODE) {
                        Log.e("Fentarel", "free after onactivity memory - "
                                + String.valueOf(Runtime.getRuntime()
                                        .freeMemory())
                                + getClass().toString());
                    }
                }
            }
        }
        // Camera result: this block does not check data. The photo is decoded from the fixed file
        // at half size in each dimension (inSampleSize 2, so 4000x3000 becomes 2000x1500), saved
        // through FileManager, and recycled before the next activity starts.
        if (requestCode == TAKE_PICTURE_REQUEST
                && resultCode == Activity.RESULT_OK) {
            FileManager fileManager = ServiceLocator.getInstance()
                    .getService(FileManager.class);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            String pathTemp = new String(
                    Environment.getExternalStorageDirectory()
                            + "/testBreacrumb.jpg");
            Log.d("Fentarel", "stored photo to" + pathTemp);
            Bitmap photo = BitmapFactory
                    .decodeFile(pathTemp, options);
            if (photo != null) {
                String aPath = fileManager
                        .saveImageWithThumb(photo);
                Log.v("Fentarel",
                        String.format("Breadcrumb photo saved at:%s",
                                aPath));

                final Intent anIntent = new Intent();
                anIntent.setClass(this, BreadcrumbCreationActivity.class);
                anIntent.putExtra(BreadcrumbsMapActivity.PATH_EXTRA, aPath);
                photo.recycle();
                startActivityForResult(anIntent, EDIT_BREADCRUMB_REQUEST);

                if (Config.DEBUG_MODE) {
                    Log.e("Fentarel", "free after onactivity memory - "
                            + String.valueOf(Runtime.getRuntime()
                                    .freeMemory()) + getClass().toString());
                }
            } else {
                // If the file cannot be decoded, only a log line is written and no activity
                // follows.
                Log.e("Fentarel", "Breadcrumb photo doesnt exist");
            }
        }

        // Edit result: the breadcrumb id and image path from BreadcrumbCreationActivity are passed
        // on to PhotoEditActivity, which reports back as NEW_BREADCRUMB_REQUEST.
        if (data != null && requestCode == EDIT_BREADCRUMB_REQUEST
                && resultCode == Activity.RESULT_OK) {

            int breadcrumbId = data.getExtras().getInt(BREADCRUMD_ID_EXTRA);
            String imagePath = data.getExtras().getString(PATH_EXTRA);

            final Intent anIntent = new Intent();

            anIntent.setClass(this, PhotoEditActivity.class);
            anIntent.putExtra(BreadcrumbsMapActivity.PATH_EXTRA, imagePath);
            anIntent.putExtra(BreadcrumbsMapActivity.BREADCRUMD_ID_EXTRA,
                    breadcrumbId);
            startActivityForResult(anIntent, NEW_BREADCRUMB_REQUEST);

            if (Config.DEBUG_MODE) {
                Log.e("Fentarel", "free after onactivity memory - "
                        + String.valueOf(Runtime.getRuntime()
                                .freeMemory()) + getClass().toString());
            }
        } else {
            Log.e("Fentarel", "Breadcrumb photo doesnt exist");
        }

        // Final step: loads the record by id and attaches the image path with imageId 1. Width and
        // height are taken from the scaled image; for example, a 1200x900 file is stored as
        // 500x375. The owner is set to _userId.
        if (data != null) {
            if (requestCode == NEW_BREADCRUMB_REQUEST
                    && resultCode == Activity.RESULT_OK) {
                int breadcrumbId = data.getExtras()
                        .getInt(BREADCRUMD_ID_EXTRA);

                String imagePath = data.getExtras().getString(PATH_EXTRA);
                Log.v("Fentarel", String.format("Breadcrumb created with id:%s",
                        breadcrumbId));
                ServiceLocator aServiceLocator = ServiceLocator.getInstance();
                DatabaseDispatcher dbDispatcher = aServiceLocator
                        .getService(DatabaseDispatcher.class);
                Breadcrumb aBreadcrumd = dbDispatcher.getEntityById(
                        Breadcrumb.class, breadcrumbId);
                if (aBreadcrumd != null) {
                    aBreadcrumd.imagePath = imagePath;
                    aBreadcrumd.imageId = 1L;
                    Bitmap aBitmap = getBreadcrumbImage(imagePath);
                    // An unreadable image stops here with a toast, before anything is saved or
                    // uploaded.
                    if (aBitmap == null) {
                        Toast.makeText(this, R.string.cant_save_breadcrumb,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    aBreadcrumd.height = aBitmap.getHeight();
                    aBreadcrumd.width = aBitmap.getWidth();
                    aBreadcrumd.userId = _userId;
                    // getBreadcrumbImage is called a second time here, so the file is read and
                    // scaled again for BitmapManager.
                    BitmapManager.INSTANCE.storeToSD(
                            getBreadcrumbImage(imagePath),
                            10000001L);
                    // The record is saved locally before the upload is queued, so the uploader
                    // gets the stored row with its size and owner filled in.
                    dbDispatcher.save(aBreadcrumd);

                    UploadManager aUploadManager = aServiceLocator
                            .getService(UploadManager.class);
                    aUploadManager.uploadBreadcrumb(aBreadcrumd);
                }

                FileManager fileManager = aServiceLocator
                        .getService(FileManager.class);

                // The breadcrumb just created is published through App.currentBreadcrumb.
                // LargePhotoListActivity opens with selection 4 and this user id, and the map
                // finishes.
                App.currentBreadcrumb = aBreadcrumd;
                Intent anIntent = new Intent();
                anIntent.setClass(this, LargePhotoListActivity.class);
                anIntent.putExtra("selection", 4);
                anIntent.putExtra(BreadcrumbsMapActivity.USER_ID_EXTRA,
                        _userId);
                startActivity(anIntent);
                finish();
                if (Config.DEBUG_MODE) {
                    Log.e("Fentarel",
                            "total memory - "
                                    + String.valueOf(Runtime.getRuntime()
                                            .totalMemory()));
                }
                if (Config.DEBUG_MODE) {
                    Log.e("Fentarel",
                            "free memory - "
                                    + String.valueOf(Runtime.getRuntime()
                                            .freeMemory()));
                }
            }
        }
        _mapView.postInvalidate();
        super.onActivityResult(requestCode, resultCode, data);
    }

    // loads the image and scales it down to 5/12 of its size; null if it can't be read
    private Bitmap getBreadcrumbImage(String imagePath) {

        BitmapDrawable aDrawable = null;

        try {
            FileInputStream is = new FileInputStream(imagePath);

            // The drawable decodes the whole stream while it is being constructed, which is why
            // the stream can be closed right after.
            aDrawable = new BitmapDrawable(is);
            is.close();
            Bitmap aOldMap = aDrawable.getBitmap();
            int crumbWidth = aOldMap.getWidth();
            int crumbHeight = aOldMap.getHeight();
            // Integer arithmetic multiplies before dividing, so the result truncates: width 1000
            // gives 5000 / 12 = 416, and width 1200 gives exactly 500.
            int crumbNewWidth = crumbWidth * 5 / 12;
            int crumbNewHeight = crumbHeight * 5 / 12;

            aDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(aOldMap,
                    crumbNewWidth, crumbNewHeight, true));
        } catch (Exception ee) {
            Log.e("Fentarel", "Can't read the breadcrumb image", ee);
            return null;
        }

        return aDrawable.getBitmap();
    }

    /**
     * Runs PositionService.updatePosition off the UI thread. onPostExecute reports the boolean
     * outcome on the UI thread with one of two toasts.
     */
    private class UpdatePositionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ServiceLocator aServiceLocator = ServiceLocator.getInstance();
            PositionService aPositionService = aServiceLocator
                    .getService(PositionService.class);
            return aPositionService.updatePosition();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Turns on the title bar's indeterminate progress indicator before the background step
            // starts.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(BreadcrumbsMapActivity.this,
                        R.string.cant_find_current_location, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(BreadcrumbsMapActivity.this, "Position updated",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the UI thread after the loader thread has filled _breadcrumbs. It replaces all
     * overlays with one SavedBreadcrumbOverlay per breadcrumb, redraws, and dismisses the loading
     * dialog, logging any failure to dismiss.
     */
    private Handler _loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _mapView.getOverlays().clear();

            for (Breadcrumb aCrumb : _breadcrumbs) {
                _mapView.getOverlays().add(
                        new SavedBreadcrumbOverlay(aCrumb,
                                BreadcrumbsMapActivity.this));
            }

            _mapView.invalidate();
            try {
                _progressDialog.dismiss();
            } catch (Throwable th) {
                Log.d("Fentarel", "Dismiss dialog failed", th);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // _mapView is null when onCreate finished early for a logged-out client, so the tile cache
        // is cleared only when a map and its tile provider exist.
        if (_mapView != null && _mapView.getTileProvider() != null) {
            _mapView.getTileProvider().clearTileCache();
        }
    }
}
