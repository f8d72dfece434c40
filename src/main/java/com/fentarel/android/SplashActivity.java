/*
 * Acts as the launch screen. If the GPS provider is off, a non-cancelable dialog sends the user to
 * the location settings and finishes. Otherwise, shared services are registered once in
 * ServiceLocator, and a background thread initialises the App and optionally logs in before
 * handing back to the UI thread. There, a network error with no login shows an error dialog that
 * finishes the activity. Otherwise, category, language and country data are refreshed in the
 * background while the user moves on to GuidesListActivity or LoginActivity.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.MediaWebServer;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Country;
import com.fentarel.android.model.Language;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplashActivity extends Activity {

	/**
	 * Public and static; set in resumeLoadApplication only on the pass where no MediaWebServer is
	 * registered yet.
	 */
	public static PositionService positionService;
	/**
	 * Written by the loadCategories thread: the server list, or the stored rows when the server
	 * returns null or an empty list.
	 */
	ArrayList<Category> categories; 
	ArrayList<Category> categories1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// If requesting the feature or inflating the layout throws, a garbage collection is
		// requested and the activity is asked to finish.
		try{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	   setContentView(R.layout.splash_activity);
		}catch (Exception e) {
			System.gc();
			this.finish();
		}
	    setProgressBarIndeterminateVisibility(true);
	    
	    ServiceLocator serviceLocator = ServiceLocator.getInstance();
	    
	    LocationManager locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered in ServiceLocator on every creation, before the GPS check decides the path.
		serviceLocator.addService(locationService);		
		boolean enabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(enabled == false)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.fentarel);
			builder.setMessage(R.string.gps_disabled);
			// Not cancelable, so OK is the only way out; it opens the location settings and
			// finishes this activity without loading anything.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent gpsOptionsIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(gpsOptionsIntent);
							SplashActivity.this.finish();

						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
        }
        else
        {
        	resumeLoadApplication();
        }
	   
	}
	
	/**
	 * Fetches categories, languages and countries on a new thread that is never joined. Languages
	 * and countries each replace their table only when the server list is non-empty, so an empty
	 * response keeps the old rows. Categories replace the stored table when non-null and
	 * non-empty; otherwise the field is refilled from the database.
	 */
	private void loadCategories() {
    	
		Thread loadCategoryThread = new Thread(new Runnable() {
			
			public void run() {
				ServiceLocator serviceLocator = ServiceLocator.getInstance();
				final FentarelClient client = serviceLocator.getService(FentarelClient.class);
				DatabaseDispatcher dbDispatcher = serviceLocator.getService(DatabaseDispatcher.class);
				
				categories = client.getCategories();
				// the languages and countries that the guide search offers are stored beside them
				ArrayList<Language> languages = client.getLanguages();
				ArrayList<Country> countries = client.getCountriesForGuides();
				client.clearNetworkErrors();
				if(!languages.isEmpty()){
					dbDispatcher.execSql("delete from languages");
					for(Language l:languages)
						dbDispatcher.save(l);
				}
				if(!countries.isEmpty()){
					dbDispatcher.execSql("delete from countries");
					for(Country c:countries)
						dbDispatcher.save(c);
				}
				  
		    	if(categories != null && !categories.isEmpty()){
		    		
		        	// A failing delete is caught and ignored, so the new rows are still saved over
		        	// whatever remains in the table.
		        	try{
		        		dbDispatcher.execSql("delete from categories");
		    		}catch (Exception e) {
		    			e.getMessage();
		    		}
		    		for(Category c:categories){
		    			dbDispatcher.save(c);
		    		}
		
		    	}else{
		    		// fall back to the locally stored categories
		    		categories = dbDispatcher.getEntities(Category.class);
		    	}
				
		    	
			}
		});
		
		loadCategoryThread.start();
		
    }
	
	/**
	 * A registered MediaWebServer marks that services already exist, so a later splash creation in
	 * the same process builds no second PositionService, PlayerService or server. The load thread
	 * then initialises the App if needed and clears network errors. When auto-login is on, it logs
	 * in with the stored name and password, either of which may be null. Finally it posts
	 * onLoadComlete to the UI thread.
	 */
	private void resumeLoadApplication() {
		
		final App application = (App)getApplication();
	   	ServiceLocator serviceLocator = ServiceLocator.getInstance();
	   	
	    MediaWebServer mediaWebServer = serviceLocator.getService(MediaWebServer.class);
		if(mediaWebServer == null) {
		
			positionService = new PositionService();
			positionService.setCurrentContext(getApplicationContext()); // the Geocoder of the position upload
			serviceLocator.addService(positionService);
			// PlayerService receives this activity as its context, and the same instance is handed
			// to the MediaWebServer below.
			PlayerService playerService = new PlayerService(this);
			serviceLocator.addService(playerService);
			mediaWebServer = new MediaWebServer(1817, playerService);
			serviceLocator.addService(mediaWebServer);
		
		}
		
		Thread loadThread = new Thread(new Runnable() {
			
			public void run() {
				
				// Skipped when the App already reports itself initialised.
				if(!application.isInitalized())
					application.initalize();
	
				ServiceLocator serviceLocator = ServiceLocator.getInstance();
				final FentarelClient client = serviceLocator.getService(FentarelClient.class);
				DatabaseDispatcher dbDispatcher = serviceLocator.getService(DatabaseDispatcher.class);
				
				client.clearNetworkErrors();
				
				PreferencesManager preferences = serviceLocator.getService(PreferencesManager.class);
				boolean autoLogin = preferences.getBoolean("fentarel_auto_login", false);
				if(autoLogin) {
					String username = preferences.getString("fentarel_user_name", null);
					String password = preferences.getString("fentarel_password", null);
					// Called on the load thread, not the UI thread; it returns before
					// onLoadComlete is posted.
					LoginEntryActivity.login(SplashActivity.this, username, password);
				}
				
				// dialogs and activity changes must happen on the UI thread
				runOnUiThread(new Runnable() {
					
					public void run() {
						onLoadComlete();
					}
				});
			}
		});
		loadThread.start();
    }
	
	/**
	 * For each category, saves it and then takes its icon from the file cache, else from an asset
	 * named by its media id, else by downloading the "ticon60x60" version. Only downloaded images
	 * are written to the cache. For example, media id 42 with no cached file opens asset "42"; if
	 * that throws IOException, the image is downloaded and stored. A loaded image is kept on the
	 * category with a 30x30 scaled copy, and a null image leaves both fields unchanged.
	 */
	private void cacheCategoryImages(ArrayList<Category> categories) {
		
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		FentarelClient client = serviceLocator.getService(FentarelClient.class);
		FileManager fileManager = serviceLocator.getService(FileManager.class);
		AssetManager assets = getAssets();
		
		for(Category category : categories) {
		
			Category.saveObject(category);
			Bitmap image = null;
			boolean write = false;
			if(fileManager.isBitmapCached(category.mediaId))
				image = fileManager.restoreFromCache(category.mediaId);
			else {
				InputStream inputStream;
				try {
					
					inputStream = assets.open(String.valueOf(category.mediaId));
					image = BitmapFactory.decodeStream(inputStream);
				}
				catch (IOException e) {

					// not bundled as an asset, download it instead
					image = FentarelClient.downloadImage(category.mediaId, "ticon60x60");
					write = true;
				}
			}
			if(image != null) {
			
				if(image != null) {
				
					if(write)
						fileManager.storeToCache(image, category.mediaId);
					Bitmap smallImage = Bitmap.createScaledBitmap(image, 30, 30, true);
					category.smallMediaImage = smallImage;
					category.mediaImage = image;
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread. A network error blocks the app only when no login succeeded; with a
	 * login in place, errors are ignored and navigation proceeds.
	 */
	private void onLoadComlete() {
		
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		FentarelClient client = serviceLocator.getService(FentarelClient.class);
		
		// Logged in: continue to guides. Not logged in with no error: continue to login. Not
		// logged in with an error: show a dialog whose OK finishes the app screen.
		if(!client.hasLoggedIn() && client.hasNetworkError()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.network_error).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	           
				public void onClick(DialogInterface dialog, int id) {
	                     finish();
	           }
	       });
			
			final AlertDialog alert = builder.create();
			alert.show();
		}
		else {
		
			// loadCategories returns as soon as its thread starts, so the next activity is
			// launched while the data is still loading.
			loadCategories();
			showNextActivity();
		}
	}
	
	/**
	 * Any result, whatever its request and result codes, leads on to the next screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		showNextActivity();
	}
	
	/**
	 * Picks GuidesListActivity when the client reports a login, else LoginActivity, and finishes
	 * this activity in both cases so Back does not return to the splash screen.
	 */
	private void showNextActivity() {
		
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		FentarelClient client = serviceLocator.getService(FentarelClient.class);
		
		Intent anIntent;
		if(client.hasLoggedIn()) {
		
			anIntent = new Intent();
		    anIntent.setClass(SplashActivity.this, GuidesListActivity.class);
		    startActivity(anIntent);
		    finish();
		}
		else {
		
			anIntent = new Intent();
		    anIntent.setClass(SplashActivity.this, LoginActivity.class);
		    startActivity(anIntent);
		    finish();
		}
	}
}
