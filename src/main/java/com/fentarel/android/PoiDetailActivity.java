/*
 * Shows the point of interest behind the player's current track: its HTML description or info page
 * in a WebView, a gallery of its photo resources, a directions button and a seekbar that seeks the
 * player. onCreate wires the views and reads the track, guide and a stored user from
 * ServiceLocator services. onResume reopens whichever tab was last shown, using the
 * "ispoidetaildescription" preference that both tab handlers and the back key write. The share
 * button opens a dialog to take, pick or reuse a photo, and onActivityResult passes the result to
 * PhotoEditActivity. When the editor returns a breadcrumb, the code runs Facebook authorization
 * and then a photo upload, with namedescription, newBreadcrumbId and imagePath carrying state
 * between these asynchronous steps.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.fentarel.android.adapters.PoiPhotoGalleryAdapter;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.HtmlTextUtils;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.facebook.AsyncFacebookRunner;
import com.fentarel.android.facebook.BaseRequestListener;
import com.fentarel.android.facebook.DialogError;
import com.fentarel.android.facebook.Facebook;
import com.fentarel.android.facebook.FacebookError;
import com.fentarel.android.facebook.FacebookUtils;
import com.fentarel.android.facebook.Util;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.tonga.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * POI detail activity:
 * - displays description and info of the current POI
 * - displays the POI photo gallery
 * - allows sharing a photo on Facebook
 */
public class PoiDetailActivity extends Activity implements SeekBar.OnSeekBarChangeListener  {

    /**
     * Intent extra key for a breadcrumb id, sent to PhotoEditActivity and read back from its edit
     * and new-breadcrumb results.
     */
    public static final String BREADCRUMD_ID_EXTRA = "breadcrumbId";

    /**
     * Request codes that tell results apart in onActivityResult, so each value must stay distinct
     * from the others.
     */
    private final static int  NEW_BREADCRUMB_REQUEST = 17;
    private static final int TAKE_PICTURE_REQUEST = 18;
    private static final int PICK_PICTURE_REQUEST = 19;
    private static final int EDIT_BREADCRUMB_REQUEST = 22;

    /**
     * Extra where the image path will be passed
     */
    public static final String PATH_EXTRA = "image path";

    /**
     * Camera output file name at the root of external storage; the file field and the
     * TAKE_PICTURE_REQUEST branch both build their path from it, so the two stay in step.
     */
    public static final String IMAGE_NAME = "testBreacrumb.jpg";
    /**
     * Folder relative to external storage under which generateSavePath resolves cached guide
     * images.
     */
    public static final String CACHE_DIR = "tourismradio/cache/";
    /**
     * Maps each gallery bitmap back to the resource id it was loaded from, so the selected gallery
     * item can be turned into a file path; rebuilt on every makeGallery call, with a repeated key
     * keeping only the last filename.
     */
    HashMap<Bitmap, String> filenames;  // TODO - is this needed
    MapItem mapItem;
    Guide currentGuide;
    private BitmapFactory.Options options;
    private PoiPhotoGalleryAdapter poiphotoAdapter;
    private Gallery gallery;
    TextView textView;
    WebView webView;
    Location currentLocation;

    /**
     * Device position copied in onCreate; stays 0 when no location fix or an area item is shown.
     */
    double currentlatitude = 0;
    double newlongitude;

    /**
     * Target of the directions button, taken from the first bounding-box point; both stay 0.0
     * unless onCreate filled them.
     */
    double newlatitude;
    double currentlongitude;

    private SeekBar seekbar;
    Location newLocation;
    /**
     * Empty for camera and picked photos, or the POI name and description for a POI photo;
     * postImageonFbWall picks the caption from it.
     */
    String namedescription = "";

    /**
     * Replaced by getDbGuideFor with the logged user's guides on each call.
     */
    private ArrayList<Guide> _guidesInDb = new ArrayList<Guide>();

    /**
     * Created anew by each facebookAuthorize call.
     */
    private FentarelFacebookAuthorizeListener facebookAuthorizeListener = null;
    private FacebookUtils facebookUtils = null;

    /**
     * The camera writes its full-size image here through EXTRA_OUTPUT, and the camera result
     * branch decodes it from the same place.
     */
    private File file = new File(Environment.getExternalStorageDirectory(),
        IMAGE_NAME);

    /**
     * First stored user with the fixed userName looked up in onCreate; its css is the fallback
     * when the logged user has none.
     */
    User user = null;
    /**
     * Filled from the new-breadcrumb result and read by postImageonFbWall after Facebook
     * authorization completes.
     */
    int newBreadcrumbId;
    String imagePath;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.poi_detail_activity);
        // The custom title layout can only be applied once content has been set.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
            R.layout.customtitlebarpoi);

        webView = (WebView) findViewById(R.id.web_engine);
        // JavaScript is enabled so scripts in the guide's HTML can run.
        webView.getSettings().setJavaScriptEnabled(true);


        PlayerService playerService = ServiceLocator.getInstance().getService(PlayerService.class);
        // Null when nothing is playing; every later use of mapItem checks for this first.
        mapItem = playerService.getCurrentTrack();

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);

        findViewById(R.id.descriptionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDescriptionClick();
            }
        });
        findViewById(R.id.infoButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onInfoClick();
            }
        });

        Button moreButton = (Button) findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends an analytics event before opening the share dialog.
                Tracker easyTracker = EasyTracker.getTracker();
                easyTracker.sendEvent("ui_action", "button_press", "share_button", 0L);
                onMoreClick();
            }
        });


        currentGuide  = playerService.getCurrentGuide();
        // The share button is shown only when the current guide exists in the database in the
        // downloaded or updated state; GONE removes it from layout entirely.
        Guide dbGuide = getDbGuideFor(currentGuide);

        if (dbGuide != null && ((dbGuide.state == Guide.STATE_DOWNLOADED) ||(dbGuide.state == Guide.STATE_UPDATED))) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setBackgroundColor(Color.GRAY);

        } else {
            moreButton.setVisibility(View.GONE);
        }

        if (mapItem != null) {
            // makeGallery reads mapItem.resources, so it runs only inside this null check.
            makeGallery();

            TextView titleText = (TextView) findViewById(R.id.poititle);
            titleText.setText(mapItem.name);
        }

        if (mapItem != null && mapItem.description != null) {
            String htmlForm =
                    "<html>" +
                            "<head>" +
                            "<link rel=\"stylesheet\" href=\"file://" + currentGuide.getFilePath() + "/style.css\" media=\"all\" type=\"text/css\" />" +
                            "</head>" +
                            "<body class=\"" + mapItem.copyright + "\">" +
                            mapItem.description +
                            "<div class=\"footer\" align=\"center\"> <br /> </div>" +
                            "</body>" +
                            "</html>";
            // The base URL ends with a slash so relative links such as images and style.css
            // resolve to files in the guide folder; onResume runs next and replaces this page with
            // the description or info tab.
            webView.loadDataWithBaseURL("file://" + currentGuide.getFilePath() + "/", htmlForm, "text/html", "UTF-8", "file://" +  currentGuide.getGuidePath() + "/");
            // Static snapshot of the last known position; null when there is no fix yet.
            currentLocation = PositionService._currentLocation;
            GeoPoint[] geoPoints = mapItem.getBoundingBox();



            // Directions are offered only for point items with a known position. Microdegrees are
            // divided by 1e6, e.g. -21133000 becomes -21.133 degrees.
            if(currentLocation!=null && !mapItem.isArea()){
                currentlatitude = new Double(currentLocation.getLatitude());
                currentlongitude = new Double(currentLocation.getLongitude());
                newlatitude = new Double(geoPoints[0].getLatitudeE6())/1.0E6;
                newlongitude = new Double(geoPoints[0].getLongitudeE6())/1.0E6;
                findViewById(R.id.directionsButton).setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE hides the button but keeps its space; when mapItem or its description
                // is null, visibility is left as the layout sets it.
                findViewById(R.id.directionsButton).setVisibility(View.INVISIBLE);

            }
        }
        
        findViewById(R.id.directionsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                Tracker googleTracker = EasyTracker.getTracker();
                googleTracker.sendEvent("ui_action", "button_press", "takemethere_button", 0L);
                // Builds a geo URI that any map app can handle, e.g. -21.133 and -175.2 give
                // "geo:0,0?q=-21.133,-175.2"; if onCreate never set the target it is
                // "geo:0,0?q=0.0,0.0".
                String uri = "geo:0,0?q=" + newlatitude + "," + newlongitude;
                Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(directionsIntent);
            }
        });

        //Code to work with the seekbar
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        // This activity receives the seek callbacks and turns releases into player seeks.
        seekbar.setOnSeekBarChangeListener(this);

        ServiceLocator serviceLoc = ServiceLocator.getInstance();
        DatabaseDispatcher dbDispatcher = serviceLoc.getService(DatabaseDispatcher.class);

        // The filter is a raw where clause with a quoted literal; only the first match is kept,
        // and user stays null if none.
        ArrayList<User> usersList = dbDispatcher.getEntities(User.class, String.format("userName=%s", "'g_tonga'"));

        if(!usersList.isEmpty()){
            user = usersList.get(0);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }


    /**
     * Authorization finishes asynchronously in the listener's onComplete, which performs the
     * upload; facebookUtils is set in onResume, so this must run after the first resume.
     */
    private void facebookAuthorize(){
        facebookAuthorizeListener = new FentarelFacebookAuthorizeListener();
        facebookUtils.facebookAuthorize(facebookAuthorizeListener, this);
    }

    /**
     * Scans the logged user's stored guides for one whose serverTripId equals the player guide's,
     * compared with ==; returns null when none matches. It needs a logged user to build the
     * filter.
     */
    private Guide getDbGuideFor(Guide playerGuide) {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        DatabaseDispatcher dbDispatcher = serviceLocator.getService(DatabaseDispatcher.class);
        FentarelClient fentarelClient = serviceLocator.getService(FentarelClient.class);

        _guidesInDb = dbDispatcher.getEntities(Guide.class, String.format("userId=%s", fentarelClient.getLoggedUser().userId));
        Iterator<Guide> it = _guidesInDb.iterator();
        while (it.hasNext()) {
            Guide currentDbGuide = it.next();
            if(currentDbGuide.serverTripId == playerGuide.serverTripId) {
                return  currentDbGuide;

            }
        }
        return null;
    }

    private void onMoreClick() {
        // Any exception while building the dialog is logged, not rethrown, so the activity keeps
        // running.
        try {
            createPhoto();
        } catch (Exception e) {
            e.getMessage();
            Log.e("Facerbook login error", e.getMessage());
        }
    }

    /**
     * Shows the description tab. CSS comes from the logged user or, failing that, the stored user,
     * and goes in an inline style block before style.css, so the file's rules win on equal
     * specificity.
     */
    private void onDescriptionClick() {

        ServiceLocator serviceLoc = ServiceLocator.getInstance();
        FentarelClient fentarelClient = serviceLoc.getService(FentarelClient.class);

        String css = fentarelClient.getLoggedUser().css;

        if(css==null && user!=null){
            css = user.css;
        }


        // Returning here leaves the page, tab colors and saved preference unchanged when there is
        // no description.
        if (mapItem == null || mapItem.description == null){
            return;
        }
        String htmlForm =
                "<html>" +
                        "<head>" +
                        "<style type=\"text/css\">" + css + "</style>" +
                        "<link rel=\"stylesheet\" href=\"file://" + currentGuide.getFilePath() + "/style.css\" media=\"all\" type=\"text/css\" />" +
                        "</head>" +
                        "<body class=\"" + mapItem.copyright + "\">" +
                        mapItem.description +
                        "<div class=\"footer\" align=\"center\"> <br /> </div>" +
                        "</body>" +
                        "</html>";
        webView.loadDataWithBaseURL("file://" + currentGuide.getFilePath() + "/", htmlForm, "text/html", "UTF-8", "file://" +  currentGuide.getFilePath() + "/");
        Button content = (Button) findViewById(R.id.descriptionButton);
        Button toc = (Button) findViewById(R.id.infoButton);
        // The active tab gets a white background and black text; the other gets gray with white
        // text.
        toc.setBackgroundColor(Color.GRAY);
        content.setBackgroundColor(Color.WHITE);
        toc.setTextColor(Color.WHITE);
        content.setTextColor(Color.BLACK);

        // Saves the active tab so onResume reopens it; commit writes synchronously.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ispoidetaildescription", true);
        editor.commit();

    }

    /**
     * Returns an absolute path under CACHE_DIR, e.g. "42/abc" gives <external
     * storage>/tourismradio/cache/42/abc. It creates the "guides" folder but not the cache folder.
     */
    private String generateSavePath(String filename) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, "guides/");
        dir.mkdirs();
        File file = new File(sdCard, String.format("%s%s", CACHE_DIR,
                filename));
        return file.toString();
    }


    /**
     * Shows the info tab. It first asks ResourceDownloader for six icon images named after the
     * item's own guide, e.g. serverTripId 42 gives "42/tv_addr.png"; the returned bitmaps are not
     * used here.
     */
    private void onInfoClick() {

        if (mapItem == null){
            return;
        }
        Guide dbGuide = mapItem.guide;
        
        String tvAddr = dbGuide.serverTripId + "/" + "tv_addr.png";
        String urlAddr = dbGuide.getUrlFromName(tvAddr);
        ResourceDownloader.INSTANCE.getBitmap(tvAddr, urlAddr);
        
        String tvOhrs = dbGuide.serverTripId + "/" + "tv_ohrs.png";
        String urlOhrs = dbGuide.getUrlFromName(tvOhrs);
        ResourceDownloader.INSTANCE.getBitmap(tvOhrs, urlOhrs);
        
        String tvPrc = dbGuide.serverTripId + "/" + "tv_prc.png";
        String urlPrc = dbGuide.getUrlFromName(tvPrc);
        ResourceDownloader.INSTANCE.getBitmap(tvPrc, urlPrc);
        
        String tvPho = dbGuide.serverTripId + "/" + "tv_pho.png";
        String urlPho = dbGuide.getUrlFromName(tvPho);
        ResourceDownloader.INSTANCE.getBitmap(tvPho, urlPho);
        
        String tvEmail = dbGuide.serverTripId + "/" + "tv_email.png";
        String urlEmail = dbGuide.getUrlFromName(tvEmail);
        ResourceDownloader.INSTANCE.getBitmap(tvEmail, urlEmail);
        
        String tvLink = dbGuide.serverTripId + "/" + "tv_link.png";
        String urlLink = dbGuide.getUrlFromName(tvLink);
        ResourceDownloader.INSTANCE.getBitmap(tvLink, urlLink);
        
        
        ServiceLocator serviceLoc = ServiceLocator.getInstance();
        FentarelClient fentarelClient = serviceLoc.getService(FentarelClient.class);

        String css = fentarelClient.getLoggedUser().css;

        if(css==null && user!=null){
            css = user.css;
        }

        // When infoText is null it returns after the icon requests, without changing the page, the
        // tabs or the preference.
        if (mapItem == null || mapItem.infoText == null){
            return;
        }
        String htmlForm =
                "<html>" +
                        "<head>" +
                        "<style type=\"text/css\">" + css + "</style>" +
                        "<link rel=\"stylesheet\" href=\"file://" + currentGuide.getFilePath() + "/style.css\" media=\"all\" type=\"text/css\" />" +
                        "</head>" +
                        "<body class=\"" + mapItem.copyright + "\">" +
                        mapItem.infoText +
                        "<div class=\"footer\" align=\"center\"> <br /> </div>" +
                        "</body>" +
                        "</html>";
        webView.loadDataWithBaseURL("file://" + currentGuide.getFilePath() + "/", htmlForm, "text/html", "UTF-8", "file://" +  currentGuide.getFilePath() + "/");
        Button content = (Button) findViewById(R.id.descriptionButton);
        Button toc = (Button) findViewById(R.id.infoButton);
        toc.setBackgroundColor(Color.WHITE);
        content.setBackgroundColor(Color.GRAY);
        toc.setTextColor(Color.BLACK);
        content.setTextColor(Color.WHITE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // False makes onResume open the info tab next time.
        editor.putBoolean("ispoidetaildescription", false);
        editor.commit();

    }

    public static boolean isLoggedInFacebook = false;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back resets the saved tab to description, so the next POI opens on its description;
        // super still handles the key and closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ispoidetaildescription", true);
            editor.commit();
            return super.onKeyDown(keyCode, event);
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wheel shows on every resume until the seekbar first reports progress above zero.
        setPlayerProgressWheel(true);

        // TODO: promote to app Context
        if (facebookUtils == null) {
            // Gets the shared FacebookUtils instance once, before any share flow can need it.
            facebookUtils = FacebookUtils.getInstance();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a first visit shows the description.
        boolean isDescription = settings.getBoolean("ispoidetaildescription", true);

        if (isDescription == true){
            onDescriptionClick();
        } else {
            onInfoClick();
        }
    }


    /**
     * Returns null for a bitmap that makeGallery did not record.
     */
    private String getFilenameForBitmap(Bitmap bitmap) {
        return filenames.get(bitmap);
    }

    /**
     * Loads, in resource order, only resources whose roles equal "item" (ignoring case), each
     * fetched by ResourceDownloader under serverTripId/id; the adapter index of each bitmap
     * matches its list position.
     */
    private void makeGallery() {
        gallery = (Gallery) (findViewById(R.id.poiphotogallery));
        gallery.setFadingEdgeLength(0);

        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        filenames = new HashMap<Bitmap, String>();
        for (Resource eachResource : mapItem.resources) {
            if (eachResource.roles.equalsIgnoreCase("item")) {

                String filename = eachResource.id;
                String url = mapItem.guide.getUrl(eachResource.id);
                String savepath = mapItem.guide.getServerTripId() + "/" + filename;
                Bitmap bitmap = ResourceDownloader.INSTANCE.getBitmap(savepath, url);

                bitmaps.add(bitmap);
                filenames.put(bitmap, filename);

            }
        }

        poiphotoAdapter = new PoiPhotoGalleryAdapter(this, bitmaps);
        gallery.setAdapter(poiphotoAdapter);
    }

    /**
     * Matches the four characters that text2html replaces with entities.
     */
    private static final Pattern HTMLESCAPE_PATTERN = Pattern.compile("[<>&\"]");

    /**
     * Replaces each match with its entity and copies the rest unchanged, e.g. a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;. The entities contain no $ or backslash, so appendReplacement
     * inserts them literally.
     */
    public static String text2html(String value) {
        Matcher m = HTMLESCAPE_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ch = m.group(0);
            switch (ch.charAt(0)) {
                case '<': ch = "&lt;"; break;
                case '>': ch = "&gt;"; break;
                case '&': ch = "&amp;"; break;
                case '"': ch = "&quot;"; break;
            }
            m.appendReplacement(sb, ch);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void onMapModeClick() {
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The first nonzero progress hides the loading wheel shown in onResume.
        if (progress > 0) {
            setPlayerProgressWheel(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Marks the release point as secondary progress.
        seekBar.setSecondaryProgress(seekBar.getProgress());
        PlayerService player = ServiceLocator.getInstance().getService(
                PlayerService.class);
        MediaPlayer mp = player.mediaPlayer;
        // Treats progress as a percent of the track, multiplying before dividing so integer
        // division loses little, e.g. 25 and 200000 ms give 50000 ms.
        int currentPosition= (seekBar.getProgress()*mp.getDuration()/100);
        player.seekTo(currentPosition);
    }

    private void createPhoto() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The order of these three labels matches the switch cases 0, 1 and 2 below.
        final CharSequence[] items = {  getResources().getString(R.string.take_picture),
                getResources().getString(R.string.select_photo),
                getResources().getString(R.string.poi_photo),
        };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item) {
                    case 0:
                    {

                        // With EXTRA_OUTPUT the camera writes to file and may return no data
                        // Intent, so the camera result branch does not check data.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri outputFileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        // An empty namedescription gives the short upload caption.
                        namedescription = "";
                        startActivityForResult(intent, TAKE_PICTURE_REQUEST);
                        break;

                    }

                    case 1:
                    {
                        // Pick an existing photo
                        Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
                        photoIntent.setType("image/*");
                        // Asks the picker for JPEG output; pickers that do not read this extra
                        // ignore it.
                        photoIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        namedescription = "";
                        startActivityForResult(photoIntent, PICK_PICTURE_REQUEST);
                        break;

                    }

                    case 2:
                    {
                        // Name, a blank line, then the HTML description; postImageonFbWall strips
                        // the markup before using it as the caption.
                        namedescription = mapItem.name + "\n" + "\n" + mapItem.description;
                        selectPoiImageForEditing();
                        break;

                    }


                }

            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Resolves the selected gallery bitmap to its resource file in the cache folder and opens it
     * in PhotoEditActivity under NEW_BREADCRUMB_REQUEST, so the edited result goes straight to the
     * upload step.
     */
    private void selectPoiImageForEditing() {
        Intent editIntent = new Intent();
        editIntent.setClass(this, PhotoEditActivity.class);

        // Edit the selected POI picture
        String filepath = generateSavePath(currentGuide.serverTripId + "/" + getFilenameForBitmap((Bitmap) gallery.getSelectedItem()));

        if (currentGuide != null) {
            editIntent.putExtra(PATH_EXTRA, filepath);
            startActivityForResult(editIntent, NEW_BREADCRUMB_REQUEST);
        }
    }

    /**
     * Checks each request code in turn. Picked and camera photos are saved by FileManager and
     * opened in the editor, edit results reopen the editor with their breadcrumb id, and a new
     * breadcrumb starts the Facebook upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && requestCode == PICK_PICTURE_REQUEST
                && resultCode == Activity.RESULT_OK) {

            FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);

            Uri targetUri = data.getData();
            if (targetUri != null) {
                // FileManager copies the picked image and returns its saved path, or null on
                // failure; that case shows a toast and returns, skipping the other branches and
                // super.
                String path = fileManager.saveImageWithThumb(targetUri, this);


                if (path == null) {
                    Toast.makeText(this, R.string.cant_save_breadcrumb, Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.v("Fentarel", String.format("Breadcrumb photo saved at:%s", path));

                Intent editIntent = new Intent();
                editIntent.setClass(this, PhotoEditActivity.class);
                editIntent.putExtra(PATH_EXTRA, path);


                startActivityForResult(editIntent, NEW_BREADCRUMB_REQUEST);

            }

        }

        if (requestCode == TAKE_PICTURE_REQUEST && resultCode == Activity.RESULT_OK
        ) {

            FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);


            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and height, e.g. 3264x2448 becomes
            // 1632x1224, a quarter of the pixels.
            options.inSampleSize = 2;

            // Same location the camera wrote to through the file field.
            String pathTemp = new String(Environment
                    .getExternalStorageDirectory() + "/" + IMAGE_NAME);
            Log.d("Fentarel", "stored photo to" + pathTemp);
            Bitmap img = BitmapFactory.decodeFile(pathTemp, options);

            if (img != null) {


                String path = fileManager.saveImageWithThumb(img);

                Log.v("Fentarel", String.format("Breadcrumb photo saved at:%s", path));

                Intent editIntent = new Intent();
                editIntent.setClass(this, PhotoEditActivity.class);
                editIntent.putExtra(PATH_EXTRA, path);
                startActivityForResult(editIntent, NEW_BREADCRUMB_REQUEST);

            } else {
                Log.e("Fentarel", "Breadcrumb photo doesnt exist");
            }
        }

        // An edit result reopens the editor as a new-breadcrumb request, passing both the path and
        // the breadcrumb id along.
        if (data != null && requestCode == EDIT_BREADCRUMB_REQUEST
                && resultCode == Activity.RESULT_OK) {

            String path = data.getExtras().getString(PATH_EXTRA);
            int breadcrumbId = data.getExtras().getInt(BREADCRUMD_ID_EXTRA);

            Intent editIntent = new Intent();
            editIntent.setClass(this, PhotoEditActivity.class);
            editIntent.putExtra(PATH_EXTRA, path);
            editIntent.putExtra(BREADCRUMD_ID_EXTRA, breadcrumbId);
            startActivityForResult(editIntent, NEW_BREADCRUMB_REQUEST);

        } else {
            Log.e("Fentarel", "photo doesnt exist");
        }

        if (data != null && requestCode == NEW_BREADCRUMB_REQUEST
                && resultCode == Activity.RESULT_OK) {

            // Kept in fields because the upload runs later, after asynchronous Facebook
            // authorization calls back.
            newBreadcrumbId = data.getExtras().getInt(BREADCRUMD_ID_EXTRA);
            imagePath = data.getExtras().getString(PATH_EXTRA);
            //post picture on facebook wall
            postImageonWall();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only starts authorization; the listener's onComplete performs the upload.
     */
    public void postImageonWall() {

        facebookAuthorize();
    }

    /**
     * Decodes imagePath, re-encodes it as JPEG and sends it with the "photos.upload" method and a
     * caption through an asynchronous request.
     */
    public void postImageonFbWall(){


        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        DatabaseDispatcher dbDispatcher = serviceLocator.getService(DatabaseDispatcher.class);
        Breadcrumb breadcrumb = dbDispatcher.getEntityById(Breadcrumb.class, newBreadcrumbId);


        Bitmap bi = BitmapFactory.decodeFile(imagePath);
        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality setting.
        bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        data = baos.toByteArray();


        Bundle params = new Bundle();
        params.putString("method", "photos.upload");
        params.putByteArray("picture", data);

        String linkUrl = "http://guide-app.example/download";
        String linkTag = "#Tonga";

        // An empty namedescription gives link and tag only; otherwise the stripped POI text goes
        // between them.
        if(namedescription.equalsIgnoreCase("")){
            params.putString("caption", "To download this App click:\n" + linkUrl + "\n" + linkTag);
        }else{
            params.putString("caption", "To download this App click:\n" + linkUrl + "\n"+ "\n" + HtmlTextUtils.htmlStrip(namedescription) + "\n" + linkTag);
        }

        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebookUtils.facebook);
        // The request runs asynchronously, and its response reaches
        // SampleUploadListener.onComplete.
        mAsyncRunner.request(null, params, "POST", new SampleUploadListener(), null);

    }

    /**
     * On success it fetches "me", parses the user id, stores it in FacebookUtils and uploads the
     * photo. Any failure on that path shows a toast and logs out, so the next share authorizes
     * again.
     */
    private class FentarelFacebookAuthorizeListener implements Facebook.DialogListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Bundle values) {
            try {
                String response = facebookUtils.facebook.request("me");
                Log.d("Fentarel", "User ID request Response: " + response.toString());

                // An empty response gets exactly one retry before parsing.
                if (response.toString().equalsIgnoreCase("")){
                    response = facebookUtils.facebook.request("me");
                }

                JSONObject json = Util.parseJson(response);

                String fbUserCode = json.getString("id");
                facebookUtils.setUserId(fbUserCode);

                Log.d("Fentarel", "FB user ID received: " + facebookUtils.fbUserId);

                postImageonFbWall();

            } catch (Exception e) {
                Log.d("Fentarel", "Facebook error: " + e.getMessage());
                showToast("An error has occurred while logging into Facebook. Please try again.");
                // Logging out after a failure clears the session, so the next attempt starts a
                // fresh authorization.
                facebookUtils.logout(PoiDetailActivity.this);

            }
        }

        @Override
        public void onError(DialogError e) {
            showToast("An error has occurred while logging into Facebook. Please try again.");
        }

        @Override
        public void onFacebookError(FacebookError e) {
            showToast("An error has occurred while logging into Facebook. Please try again.");
        }

        /**
         * Shows a long toast centered on screen.
         */
        private void showToast(String message) {
            Toast toast = Toast.makeText(PoiDetailActivity.this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Handles the upload response by logging it and reading its "src" field; parse or Facebook
     * errors are logged as warnings.
     */
    public class SampleUploadListener extends BaseRequestListener {

        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                // process the response here
                Log.d("Facebook-Example", "Response: " + response.toString());
                jsonObject = Util.parseJson(response);

                // A response without "src" makes getString throw JSONException, which the first
                // catch handles.
                final String src = jsonObject.getString("src");

            } catch (JSONException e) {
                Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
        }

        /**
         * Facebook errors reported at this level are dropped without a log or a message.
         */
        public void onFacebookError(FacebookError error, final Object state) {
        }
    }

    /**
     * Shows or hides the player's loading wheel; GONE removes it from layout.
     */
    private void setPlayerProgressWheel(boolean show) {
        ProgressBar system_progressbar = (ProgressBar) findViewById(R.id.playerprogress);
        if (show) {
            system_progressbar.setVisibility(View.VISIBLE);
        } else {
            system_progressbar.setVisibility(View.GONE);
        }
    }
}
