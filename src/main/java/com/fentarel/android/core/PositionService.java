/*
 * Tracks the device location, keeps the best fix seen in a static field, and passes each accepted
 * fix to registered listeners through a Handler. Construction calls restart, which registers this
 * object with LocationManager for a coarse and a fine provider. When Config.isFentarel() is true,
 * a daemon loop wakes every four minutes and, according to the "update_position" preference,
 * starts a thread that reverse-geocodes the current fix and sends the first address to the server.
 * A second part builds a multi-choice dialog of nearby guides, then either downloads the checked
 * ones into the local database or adds them to the ServiceLocator forget list. Geocoding and the
 * dialog both use the context given to setCurrentContext.
 */
package com.fentarel.android.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fentarel.android.Config;
import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.android.trfs.MapItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PositionService implements EventSource, LocationListener
{
	/**
	 * Set at the start of updatePosition and cleared on both of its return paths, so it is true
	 * only while a geocoding attempt is in progress.
	 */
	public static boolean isUpdatingPosition = false;

	protected Context _context;

	/**
	 * Static, so the accepted fix is shared by every instance and listener; stopAllLocationUpdates
	 * sets it to null.
	 */
	public static Location _currentLocation;

	public static LocationManager locationManager;
	
	/**
	 * Static and shared by all instances; addListener keeps at most one listener for each concrete
	 * class.
	 */
	private static ArrayList<LocationEventListener> listeners = new ArrayList<LocationEventListener>();

	private LocationProvider locationProvider;

	private LocationProvider coarseLocationProvider;
	
	/**
	 * Wall-clock time in milliseconds before which the update loop skips its work; 0 means the
	 * next wake-up runs an update.
	 */
	private long _nextUpdateTime = 0; 
	
	private long _popupTime = 0; 
	
	public PositionService()
	{
		// restart looks up LocationManager itself, so it can run before the static field below is
		// assigned.
		restart();

		ServiceLocator locator = ServiceLocator.getInstance();
		 locationManager = locator
				.getService (LocationManager.class);
				
		if (Config.isFentarel ())
		{
			Thread updatePositionThread = new Thread () {

				@Override
				public void run ()
				{
					startUpdateLoop ();
				}
				
			};

			// The loop never returns, so the thread is a daemon and does not keep the process
			// alive.
			updatePositionThread.setDaemon (true);
			updatePositionThread.start ();
		}		
	}

	@Override
	public void addListener (LocationEventListener l)
	{
		// Duplicates are found by runtime class, not by identity: a second instance of an already
		// registered class is ignored and gets no initial callback.
		boolean found = false;
		for (LocationEventListener aListener : listeners)
		{
			if (aListener.getClass () == l.getClass ())
				found = true;
		}
		if (!found)
		{
			listeners.add (l);
			// give current location immediately
			if (_currentLocation != null)
			{
				// A new listener gets the last fix at once, on the caller's thread, rather than
				// waiting for the next change.
				l.onLocationChanged (_currentLocation);
			}
		}

	}

	@Override
	public void removeListener (LocationEventListener l)
	{
		listeners.remove (l);
	}

	@Override
	public void fireEvent (Location aLocation)
	{
		for (int i = 0; i < listeners.size (); i++)
		{
			LocationEventListener aLocationEventListener = listeners
					.get (i);
			aLocationEventListener.onLocationChanged (aLocation);
		}
	}

	public void stopAllLocationUpdates ()
	{
		ServiceLocator locator = ServiceLocator.getInstance ();
		LocationManager locationManager = locator
				.getService (LocationManager.class);
		// Unregisters this listener from every provider requested in restart, and also switches
		// off the map's my-location overlay if the map activity exists.
		locationManager.removeUpdates (this);
		if(GuidesMapActivity.mapActivity!=null){
			GuidesMapActivity.mapActivity._myLoc.disableMyLocation ();
		}	
		
		// With no held fix, isBetterLocation accepts the next fix unconditionally.
		_currentLocation = null;
		
		active = false;
		 

	}

	public void restart ()
	{
		ServiceLocator locator = ServiceLocator.getInstance ();
		LocationManager service = locator
				.getService (LocationManager.class);

		LocationManager locationManager = locator
				.getService (LocationManager.class);

		// With enabledOnly set to true, getBestProvider returns null when no enabled provider
		// matches; the field then keeps whatever provider it held before.
		String bestProviderLittleUse = locationManager.getBestProvider (
				createFineCriteria (), true);

		if (bestProviderLittleUse != null)
			locationProvider = locationManager
					.getProvider (bestProviderLittleUse);

		String bestProviderLessPrecision = locationManager.getBestProvider (
				createCoarseCriteria (), true);

		if (bestProviderLessPrecision != null)
			coarseLocationProvider = locationManager
					.getProvider (bestProviderLessPrecision);

		// Coarse updates come at most every 30 s or 50 m, and fine updates every 10 s or 10 m;
		// both arrive in onLocationChanged.
		if (coarseLocationProvider != null)
			locationManager.requestLocationUpdates (coarseLocationProvider.getName (),
			30000, 50.0F, this);

        if (locationProvider != null)
        	locationManager.requestLocationUpdates (locationProvider.getName (),
			10000, 10.0F, this);

		
	}
    
	/**
	 * Async update position thread
	 */
	protected void startUpdateLoop(){
		while(true){
			try {
				// The loop sleeps before checking anything, so the first update comes at the
				// earliest four minutes after construction.
				Thread.sleep(240000);
			} catch (InterruptedException aE) {
				//do nothing
			}
			
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTime().getTime();		

			PreferencesManager preferenceManager = ServiceLocator.getInstance().getService(PreferencesManager.class);
			if(preferenceManager!=null){
				// Preference 0 gives a 5-minute period, 1 gives 30 minutes, 2 gives 2 hours, 3
				// turns updates off, and any other value does nothing. Because the loop only
				// checks every 4 minutes, periods round up to a wake-up: with 0, an update at t=4
				// sets the next one due at 9; t=8 skips, so the run is at t=12, and updates end up
				// 8 minutes apart.
				int updatePeriod = preferenceManager.getInt("update_position", 0);
				
				
				if(_nextUpdateTime <=now)
				switch (updatePeriod)
				{
					case 0:
						updatePositionInThread();
						_nextUpdateTime = now + 5*60*1000;
						break;
					case 1:
						updatePositionInThread();
						_nextUpdateTime = now + 30*60*1000;
						break;
					case 2:
						updatePositionInThread();
						_nextUpdateTime = now + 2*60*60*1000;
						break;
					case 3:
						// Resetting to 0 means that switching back to a period triggers an update
						// on the very next wake-up.
						_nextUpdateTime = 0;
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns true when reverse geocoding finished without an IOException, even if it found no
	 * address. Returns false when there is no fix, no login or no context, or when geocoding
	 * failed.
	 */
	public boolean updatePosition(){
		isUpdatingPosition = true;
		
		ServiceLocator locator = ServiceLocator.getInstance ();
		FentarelClient client = locator.getService(FentarelClient.class);
		
		Log.v ("Fentarel", "Updating position");
		
		if(_currentLocation!=null){
			GeoPoint position = Utils.convertLocation2GeoPoint(_currentLocation);
			if(client.hasLoggedIn() 
					&& position!=null
					&& _context!=null){

				Geocoder gc = new Geocoder (_context);
				try {
					// A blocking lookup that asks for at most one address; the degrees come from
					// micro-degree ints, for example 52500000 / 1E6 = 52.5.
					List<Address> adreses = gc.getFromLocation (position.getLatitudeE6 () / 1E6, position.getLongitudeE6 () / 1E6, 1);
					if (adreses != null && adreses.size()>0)
					{
						client.saveUserPosition(adreses.get (0));
					}	
					
					isUpdatingPosition = false;
					return true;
					
				} catch (IOException e) {
					Log.e("Fentarel", "Error when reverse geocoding", e);
				}
				
			}
		}

		isUpdatingPosition = false;
		return false;
	}
	
	/**
	 * Every call starts a new thread, so updates can overlap, and all of them share the single
	 * isUpdatingPosition flag.
	 */
	public void updatePositionInThread(){
		Thread updatePosThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d ("Fentarel", "Position update started");
				updatePosition();
			}
		});
		
		updatePosThread.start();
	}
	
	public void setCurrentContext (Context activity)
	{
		_context = activity;
	}

	@Override
	public void onLocationChanged (Location location)
	{
		// Only a fix that beats the held one is stored and announced.
		if (isBetterLocation (location, _currentLocation))
		{
			_currentLocation = location;
			// The thread only posts an empty message, so fireEvent runs on the handler's thread
			// rather than on the thread delivering the fix.
			Thread fireLocationChanged = new Thread ()
			{
				@Override
				public void run ()
				{
					Message message = handler.obtainMessage ();
					handler.sendMessage (message);
				}
			};

			fireLocationChanged.start ();
			
			ServiceLocator locator = ServiceLocator.getInstance ();
			FentarelClient service = locator.getService(FentarelClient.class);
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs
	 * PositionService. It reads _currentLocation when it handles the message, so it can deliver a
	 * newer fix than the one that posted it.
	 */
	final Handler handler = new Handler ()
	{
		public void handleMessage (Message aMessage)
		{
			fireEvent (_currentLocation);
		}
	};

	@Override
	public void onProviderDisabled (String provider)
	{
	}

	@Override
	public void onProviderEnabled (String provider)
	{

	}

	@Override
	public void onStatusChanged (String provider, int status, Bundle extras)
	{
	}

	public Boolean active=false;


	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences,
			String key)
	{
	}

	/**
	 * Differs from createFineCriteria only in accuracy; both allow cost and high power and need no
	 * altitude, bearing or speed.
	 */
	public static Criteria createCoarseCriteria ()
	{
		Criteria c = new Criteria ();
		c.setAccuracy (Criteria.ACCURACY_COARSE);
		c.setAltitudeRequired (false);
		c.setBearingRequired (false);
		c.setSpeedRequired (false);
		c.setCostAllowed (true);
		c.setPowerRequirement (Criteria.POWER_HIGH);
		return c;
	}

	public static Criteria createFineCriteria ()
	{
		Criteria c = new Criteria ();
		c.setAccuracy (Criteria.ACCURACY_FINE);
		c.setAltitudeRequired (false);
		c.setBearingRequired (false);
		c.setSpeedRequired (false);
		c.setCostAllowed (true);
		c.setPowerRequirement (Criteria.POWER_HIGH);
		return c;
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Freshness decides first: a fix more than two minutes newer wins, and one more than two
	 * minutes older loses. Otherwise accuracy decides. Example: a fix 30 s newer with accuracy 80
	 * m against 20 m has a delta of 60, which is less accurate but not by more than 200. It is
	 * accepted from the same provider and rejected from a different one.
	 */
	protected boolean isBetterLocation (Location location,
		Location currentBestLocation)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime () - currentBestLocation.getTime ();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer)
		{
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder)
		{
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)(location.getAccuracy () - currentBestLocation
				.getAccuracy ());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider (location.getProvider (),
				currentBestLocation.getProvider ());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate)
		{
			return true;
		} else if (isNewer && !isLessAccurate)
		{
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
		{
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider (String provider1, String provider2)
	{
		// Null-safe comparison: two null providers count as the same.
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals (provider2);
	}

	//FentarelCode	
	public static boolean _alreadyShow = false;
	
	/**
	 * currentItems and selectedItems are parallel, indexed like the dialog rows, and rebuilt on
	 * each showPopup.
	 */
	public ArrayList<Guide> currentItems;
	public boolean[] selectedItems;
	
	protected ArrayList<Guide> _guides;
	
	protected MapItem  _currentAd;
	
	protected ArrayList<MapItem> _items;
	public ArrayList<Guide> guidesToDownload;
	
	private long currentPopupTime;

	/**
	 * Any Throwable from showPopup is swallowed, so a failed dialog leaves no trace.
	 */
	private Handler _showHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				showPopup();
			}
			catch (Throwable ex)
			{
			}
		}
	};
	
	private void showPopup ()
	{
		// Shows nothing unless the popup is re-armed and there is at least one guide; it plays the
		// default notification sound first.
		if (!_alreadyShow && _guides!=null && _guides.size ()!=0)
		{
			_alreadyShow = true;
			
			Uri notification = RingtoneManager
			.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION);Ringtone r = RingtoneManager.getRingtone (_context, notification);

			r.play ();
			_alreadyShow = true;
			
			CharSequence[] names = new CharSequence[_guides.size ()];
			// All entries start unchecked, which matches the null checked-state array passed to
			// setMultiChoiceItems.
			selectedItems = new boolean[_guides.size ()];
			currentItems = new ArrayList<Guide> ();
			
			for (int pos = 0; pos <_guides.size (); pos++)
			{			
				names[pos] = _guides.get (pos).name;
				currentItems.add (_guides.get (pos));
						
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder (_context);
			builder.setTitle ("Guides around you:");
			builder.setCancelable (false);	
		
			builder.setMultiChoiceItems (names, null,
			    new DialogInterface.OnMultiChoiceClickListener () {
				public void onClick (DialogInterface dialog, int which,
						boolean isChecked)
				{
				    	selectedItems[which] = isChecked;
				    }
			    });
			builder.setPositiveButton ("Download",
				new DialogInterface.OnClickListener () {
				    public void onClick (DialogInterface dialog, int id)
				    {
					dialog.cancel ();
					
					// Collects the checked guides, drops _guides and starts the download;
					// _alreadyShow stays true, so the popup is not shown again.
					guidesToDownload = new ArrayList<Guide> ();
					for (int pos = 0; pos < currentItems.size (); pos++)
					{
					    if (selectedItems[pos])
					    {
					    	guidesToDownload.add (currentItems.get (pos));
					    }
					}
					
					_guides.clear ();
					_guides = null;					
					downloadGuideInternal (guidesToDownload);
					_alreadyShow = true;
				    }
				});

			builder.setNegativeButton ("Cancel",
			    new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id)
				{
					dialog.cancel ();
					// Cancel only re-arms the popup; no selection is kept.
					_alreadyShow = false;
				}
			    });
			// Forget records the server trip ids of the checked guides in the ServiceLocator
			// forget list and leaves the popup disarmed.
			builder.setNeutralButton ("Forget",
			    new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id)
				{
				    dialog.cancel ();
				    ServiceLocator locator = ServiceLocator.getInstance ();
				    
				    for (int pos = 0; pos < currentItems.size (); pos++)
				    {
					if (selectedItems[pos])
					{
					    locator.addToForgetList (currentItems.get (pos).serverTripId);
					}
				    }
				}
			    });
			
			AlertDialog alertDialog = builder.create ();			
			alertDialog.show ();
			
		}
	}

	/**
	 * On a background thread, fetches each guide by its trip id and saves only guides not already
	 * stored, marking them as downloading and owned by the logged-in user. Guides the server
	 * returns as null are skipped.
	 */
	private void downloadGuideInternal (final ArrayList<Guide> guides)
	{
		if (guides!=null && guides.size () > 0)
		{
			Thread downloadGuide = new Thread (new Runnable () {

				ServiceLocator locator = ServiceLocator.getInstance ();
				FentarelClient client = locator
						.getService (FentarelClient.class);

				@Override
				public void run ()
				{
					DatabaseDispatcher dbDispatcher = locator.getService (DatabaseDispatcher.class);
					
					for (Guide guide:guides)
					{ 
						guide = client.getGuide (guide.serverTripId, true);

						if (guide != null)
						{
							// Existing guides are matched with a "serverTripId=<id>" condition
							// string.
							Guide existingGuide = dbDispatcher.getEntity (Guide.class, "serverTripId=" + guide.serverTripId);
							if (existingGuide == null)
							{
								guide.userId = client.getLoggedUser ().id;
								guide.state = Guide.STATE_DOWNLOADING;
								dbDispatcher.save (guide);
							}
						}
					}
				}
			});

			downloadGuide.start ();
		}
	}
}
