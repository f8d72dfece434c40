/*
 * Queues background tasks that fetch guides, breadcrumbs and footprints from the server client and
 * store them through the database and file services, and shows download progress in per-guide
 * widgets. Each public download or sync method wraps its work in a Task and passes it to the
 * inherited addTask. Progress arrives through the onCommand callbacks, which post a Message to
 * _progressHandler. The handler finds the DownloadProgress, ProgressBar, TextView and stop Button
 * registered under the message's integer id. A widget is only updated once assignControl has
 * registered it and a DownloadProgress exists for that id; _syncRoot guards the maps they share.
 */
package com.fentarel.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.IDownloadCommandListener;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Task;
import com.fentarel.android.core.TaskQueue;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Footprint;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.android.model.FootprintPoint;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.User;
import com.fentarel.android.orm.DatabaseDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class DownloadManager extends TaskQueue implements IDownloadCommandListener {
	/**
	 * Shown in the zoom and POI progress texts as the current zoom level or POI group number.
	 */
	private int downloadCounter = 0;
	private boolean mapDownloadStarted = false;
	/**
	 * Keyed by guide id (serverTripId as int); the guide task adds entries and the handler reads
	 * them.
	 */
	private HashMap<Integer, DownloadProgress> _progressValues = new HashMap<Integer, DownloadProgress>();
	private HashMap<Integer, ProgressBar> _progressBares = new HashMap<Integer, ProgressBar>();
	private HashMap<Integer, TextView> _progressTextViews = new HashMap<Integer, TextView>();
	private HashMap<Integer, Button> _stopButton = new HashMap<Integer, Button>();
	/**
	 * Lock shared by assignControl, the progress handler and the guide task when they touch the
	 * maps.
	 */
	private final Object _syncRoot = new Object();
	/**
	 * Selects the progress text ("guide", "zoom" or "poi") and whether arg2 replaces the total.
	 */
	private String messageType;
	
	public synchronized String getMessageType() {
		return messageType;
	}
	public synchronized void setMessageType(String aMessageType) {
		messageType = aMessageType;
	}
	
	public synchronized int getDownloadCounter() {
		return downloadCounter;
	}
	public synchronized void setDownloadCounter(int aDownloadCounter) {
		downloadCounter = aDownloadCounter;
	}
	
	public DownloadManager(Context context) {
		super(context);
	}
	
	
	/**
	 * Registering the same guideId again replaces the widgets stored for it earlier.
	 */
	public void assignControl(int guideId, ProgressBar progressBar, TextView textView, Button stopButton) {
		synchronized (_syncRoot){
			_progressBares.put(guideId, progressBar);
			_progressTextViews.put(guideId, textView);
			_stopButton.put(guideId, stopButton);
		}
	}
	
	
	/**
	 * A Handler built without a Looper is bound to the thread that constructs this
	 * DownloadManager, so handleMessage runs there; the widget calls need that thread to be the UI
	 * thread.
	 */
	Handler _progressHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a Long, since onCommand passes its param through unchanged.
			long downloaded = (Long) msg.obj;
			synchronized (_syncRoot){
				
				// The stop button is updated even when no progress entry exists yet for this id.
				if (_stopButton != null && _stopButton.get(msg.arg1) != null){
					if(mapDownloadStarted){
						_stopButton.get(msg.arg1).setEnabled(false);
					}else{
						_stopButton.get(msg.arg1).setEnabled(true);
					}
				}
				
				if(!_progressValues.containsKey(msg.arg1)) return;
				
				DownloadProgress downloadProgress = _progressValues.get(msg.arg1);
				// For zoom and poi, arg2 carries the total from the three-argument onCommand; a
				// guide keeps the total taken from guide.size.
				if(messageType == "zoom" || messageType == "poi"){
					downloadProgress.total = msg.arg2;
				}
					
				downloadProgress.downloaded = downloaded;
				
				
				if(!_progressBares.containsKey(msg.arg1)) return;
				
				// Example: downloaded 512 of total 1000 gives 0.512 * 102.4 = 52.4, so the bar is
				// set to 52.
				_progressBares.get(msg.arg1).setProgress(downloadProgress.getProgress());
				
				if(!_progressTextViews.containsKey(msg.arg1)) return;
						
						// Any other messageType leaves the text as it was.
						if(messageType == "zoom" )				
						{
							_progressTextViews.get(msg.arg1).setText(downloadProgress.getZoomStringProgress());							
						}
						if(messageType == "poi" )				
						{
							_progressTextViews.get(msg.arg1).setText(downloadProgress.getPoiStringProgress());							
						}
						if(messageType == "guide" )				
						{
							_progressTextViews.get(msg.arg1).setText(downloadProgress.getStringProgress());
						}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The task refreshes the guide size, seeds progress at a tenth of it, and clears existing
	 * guide files. On cancel it clears them again; otherwise it marks the guide downloaded and
	 * saves it.
	 */
	public void downloadGuideAndUnpack(final Guide guide, boolean offlineMaps){
		Task task = new Task() {
			
			ServiceLocator locator = ServiceLocator.getInstance();
			FentarelClient client = locator.getService(FentarelClient.class);
			
			@Override
			public String getName() {				
				return String.format("Downloading guide '%s'", guide.id);
			}

			@Override
			public String getTaskId() {
				return "Guide:" + guide.serverTripId;
			}

			@Override
			public boolean run() {
							
				// Refresh the guide size from the server
				Guide libGuide = client.getGuide(guide.serverTripId, true);
				// If the server returns no guide, the locally stored size is kept.
				if(libGuide != null){
					guide.size = libGuide.size;
				}
				
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
				PreferencesManager preferencesManager = locator.getService(PreferencesManager.class);			
											
				DownloadProgress downloadProgress = new DownloadProgress();				
				downloadProgress.total = guide.size;
				// Example: size 4000 gives 400, so the bar starts near 10 until messages arrive.
				downloadProgress.downloaded = (int)downloadProgress.total / 10;
				synchronized (_syncRoot) {
					// The key must equal the int guideId given to assignControl and sent as the
					// command in onCommand.
					_progressValues.put(new Long(guide.serverTripId).intValue(), downloadProgress);
				}
				FileManager fileManager = locator.getService(FileManager.class);			
				String guideFolderName = fileManager.generateGuidePath(guide.serverTripId);
				String destination = guideFolderName+".package";
				fileManager.deleteGuideFiles(guide.serverTripId, false);
				setMessageType("guide");
				// cancelPending is inherited from Task.
				if(cancelPending){					
					fileManager.deleteGuideFiles(guide.serverTripId, false);					
				}else{
					guide.state = Guide.STATE_DOWNLOADED;
					dbDispatcher.save(guide);
					setMessageType("guide");
					fileManager.deleteGuideFiles(guide.serverTripId, true);
					System.gc();
				}										
				return true;
			}
		};
		addTask(task);
	}


	@Override
	public void onCommand(int command) {
	}

	@Override
	public void onCommand(int command, Object param) {
		// The command becomes arg1, which the handler uses as the guide id; sendMessage hands the
		// update to the handler's thread.
		Message msg = _progressHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = param;
				
		_progressHandler.sendMessage(msg);
	}

	@Override
	public void onCommand(int command, Object param, int totalSize) {
		Message msg = _progressHandler.obtainMessage();
		msg.arg1 = command;
		// The total size goes in arg2, which the handler uses as the total only for zoom and poi
		// messages.
		msg.arg2 = totalSize;
		msg.obj = param;
				
		_progressHandler.sendMessage(msg);
	}

	/**
	 * Inner (non-static) class, so its texts can read the outer downloadCounter.
	 */
	public class DownloadProgress {
		public long downloaded;
		public long total;

		public int getProgress() {
			// Never reports below 2. With total 0 and downloaded 0 the float division gives NaN,
			// which casts to 0, so the result is 2.
			return Math.max((int)((float)downloaded / (float)total * 102.4f), 2);
		}
		
		public CharSequence getPoiStringProgress() {
			// Above 99.5% of the total the text switches to "Decoding...", e.g. 996 of 1000.
			return downloaded > total * 0.995f ? "Decoding..." : "Downloading POI maps: \n" + String.format("%s of %s", Utils.convertPoiSize(downloaded), Utils.convertPoiSize(total)) + "\n" + "for poi group nr: "+downloadCounter;
		}
		
		public CharSequence getZoomStringProgress() {
			return downloaded > total * 0.995f ? "Decoding..." : "Downloading maps for zooming: \n" + String.format("%s of %s", Utils.convertMapTileSize(downloaded), Utils.convertMapTileSize(total)) + "\n" + "Zoom Level: "+downloadCounter;
		}
		
		
		public CharSequence getStringProgress() {
			return downloaded > total * 0.995f ? "Decoding..." : "Downloading guide: \n" + String.format("%s of %s", Utils.convertFileSize(downloaded), Utils.convertFileSize(total));
		}
		
	}

	/**
	 * Moves the server's download queue into the local database for the logged-in user. Returns
	 * true only when a user is logged in and the queue is non-null.
	 */
	public void downloadGuidesQueue() {
		Task task =  new Task() {
			
			ServiceLocator locator = ServiceLocator.getInstance();
			FentarelClient client = locator.getService(FentarelClient.class);
			
			@Override
			public String getName() {
				return "Downloading guide Queue";
			}

			@Override
			public boolean run() {
				boolean success = false;
				User user = client.getLoggedUser();
				if (user != null) {
					DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
					
					ArrayList<Guide> guides = client.getTripDownloadQueue();
					
					if(guides != null){
					
						for(Guide trip : guides){	
							
							// A guide counts as already stored only when both its server trip id
							// and this user's id match.
							long result = dbDispatcher.getCount(Guide.class, String.format("serverTripId=%s AND userId=%s", trip.serverTripId, user.id));
							if(result > 0){						
								// Guides already stored are removed from the server queue instead
								// of being saved again.
								client.deleteTripFromDownloadQueue(trip.serverTripId);
							}else{
								trip.userId =  user.id;
								trip.state = Guide.STATE_DOWNLOADING;
								dbDispatcher.save(trip);
							}
						}											
						success = true;
					}
				}
				
				return success;
			}
			
		};
		
		addTask(task);
	}
	
	/**
	 * Sets the breadcrumb's image path, downloads a 60x60 thumbnail only when no local photo
	 * exists, then saves the breadcrumb.
	 */
	protected void syncBreadcrumb(Breadcrumb breadcrumb) {
		ServiceLocator locator = ServiceLocator.getInstance();
		DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
		FileManager fileManager = locator.getService(FileManager.class);			
		Bitmap bitmap;
		// A video id, when positive, takes precedence over the image id as the media id.
		long mediaId = breadcrumb.videoId > 0 ? breadcrumb.videoId : breadcrumb.imageId;
		
		breadcrumb.imagePath = fileManager.generatePhotoPath(String.valueOf(mediaId));
		
		if(!fileManager.isPhotoExists(mediaId))
		{
			bitmap = FentarelClient.downloadImage(mediaId, "ticon60x60");
			fileManager.storeToPhotos(bitmap, String.valueOf(mediaId));
		}
		
		dbDispatcher.save(breadcrumb);
	}
	
	
	
	public void syncBreadcrumbs(){

		ServiceLocator locator = ServiceLocator.getInstance();
		FentarelClient client = locator.getService(FentarelClient.class);
		
		if(client.hasLoggedIn())
		{
			// Syncs up to 10 breadcrumbs for the logged-in user's local id.
			syncBreadcrumbsInternal(client.getLoggedUser().id, 10);
		}
		
	}	
	
	public void syncBreadcrumbs(final int userId, final int syncCount){
		syncBreadcrumbsInternal(userId, syncCount);		
	}
	void syncBreadcrumbsInternal(final int userId, final int syncCount){
		Task task = new Task() {
			
			ServiceLocator locator = ServiceLocator.getInstance();
			FentarelClient client = locator.getService(FentarelClient.class);
			
			@Override
			public String getName() {
				return "Get friend breadcrumbs for sync";
			}
			
		
			@Override
			public String getTaskId() {
				return String.format("Breadcrumbs-%s", userId);			
			}
			
			@Override
			public boolean run() {
				
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
				// userId is the local entity id; the server id user.userId is what the client is
				// asked for.
				User user = dbDispatcher.getEntityById(User.class, userId);
				
				if(user != null){						
					// Always fetches only the first 10 from the server, so a syncCount above 10
					// changes nothing.
					ArrayList <Breadcrumb> breadCrumbList = client.getBreadcrumbs(user.userId, "", 0 , 10);
					// Orders by Breadcrumb's natural ordering before the counter is applied.
					Collections.sort(breadCrumbList);
					int localCounter = 0;
					
					for (Breadcrumb breadcrumb : breadCrumbList) {
						long result = dbDispatcher.getCount(Breadcrumb.class, String.format("breadcrumbId=%s", breadcrumb.breadcrumbId));
						breadcrumb.userId = user.id;
						
						// Stored breadcrumbs hit continue and are not counted, so the counter
						// tracks new syncs. Example: syncCount 3 over [new, stored, new, new, new]
						// syncs the first three new ones and skips the last.
						if(localCounter<syncCount){
							if(result == 0)
								syncBreadcrumb(breadcrumb);
							else									
								continue;
						}
						localCounter++;
					}
				}
				
				return true;
			}
		};
		
		addTask(task);
		
	}
	
	/**
	 * Syncs footprints of the logged-in user from the server.
	 */
	public void syncFootpints(){
		Task task = new Task() {
			
			ServiceLocator locator = ServiceLocator.getInstance();
			FentarelClient client = locator.getService(FentarelClient.class);
			
			@Override
			public String getName() {
				return "Get footprints for sync";
			}
			
		
			@Override
			public String getTaskId() {
				ServiceLocator locator = ServiceLocator.getInstance();
				FentarelClient client = locator.getService(FentarelClient.class);
				// Uses -1 in the task id when nobody is logged in.
				long id = client.hasLoggedIn() ? client.getLoggedUser().userId : -1;
				
				return String.format("Footprints-%s", id);			
			}
			
			@Override
			public boolean run() {
				
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);				
				ArrayList <Footprint> footpints = client.getFootprints();
				int localCounter = 0;
				if(footpints != null && !footpints.isEmpty())
				{
					for (Footprint footprint : footpints) {					
						long result = dbDispatcher.getCount(Footprint.class, String.format("footprintId=%s", footprint.footprintId));											
						
						// With <= 1, at most two new footprints are synced per run; stored ones
						// are skipped without counting.
						if(localCounter<=1){
						
							if(result == 0)
								syncFootprint(footprint);
							else									
								continue;
						}
						localCounter++;
					}
				}
				else
				{
					Log.v("Fentarel", "everything is bad - syncFootpints()");
				}
						
				
				return true;
			}
		};
		
		addTask(task);
		
	}	
	
	/**
	 * Same as the parameterless version, but for the given server user id and with a configurable
	 * limit of new footprints.
	 */
	public void syncFootpints(final long serverUserId, final int syncCount){
		Task task = new Task() {
			
			ServiceLocator locator = ServiceLocator.getInstance();
			FentarelClient client = locator.getService(FentarelClient.class);
			
			@Override
			public String getName() {
				return "Get friend footprints for sync";
			}
			
		
			@Override
			public String getTaskId() {
				return String.format("Footprints-%s", serverUserId);			
			}
			
			@Override
			public boolean run() {
				
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);				
				{						
					ArrayList <Footprint> footpints = client.getFootprints(serverUserId);
					int localCounter = 0;
					if(footpints != null && !footpints.isEmpty())
					{
						for (Footprint footprint : footpints) {
							long result = dbDispatcher.getCount(Footprint.class, String.format("footprintId=%s", footprint.footprintId));											
							// syncCount caps the number of new footprints synced; footprints
							// already stored are skipped without counting.
							if(localCounter<syncCount){
							
								if(result == 0)
									syncFootprint(footprint);
								else									
									continue;
							}
							localCounter++;
						}
					}
					else
					{
						Log.v("Fentarel", "everything is bad - yncFootpints(final long serverUserId");
					}
				}
				
				return true;
			}
		};
		
		addTask(task);
		
	}
	/**
	 * Downloads missing image thumbnails, then saves the footprint followed by its points and
	 * images. This order lets the children copy footprint.id into their footprintId.
	 */
	public void syncFootprint(Footprint footprint){
		ServiceLocator locator = ServiceLocator.getInstance();				
		FentarelClient client = locator.getService(FentarelClient.class);
		DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
		FileManager fileManager = locator.getService(FileManager.class);
		Bitmap bitmap;
					
		ArrayList<FootprintPoint> points = client.getFootprintPoints(footprint.footprintId);
		ArrayList<FootprintImage> images = client.getFootprintImages(footprint.footprintId);					
		
		//fill images
		for (FootprintImage image : images) {
			
			image.filePath = fileManager.generatePhotoPath(String.valueOf(image.mediaId));
			// Only fetches a thumbnail when no local photo exists; a null bitmap is not stored.
			if(!fileManager.isPhotoExists(image.mediaId))
			{
				bitmap = FentarelClient.downloadImage(image.mediaId, "ticon60x60");
				if(bitmap != null)
				fileManager.storeToPhotos(bitmap, String.valueOf(image.mediaId));
			}
		}
		
		// Must come before the loops below, which read footprint.id.
		dbDispatcher.save(footprint);				
		for (FootprintPoint footprintPoint : points) {
			footprintPoint.footprintId = footprint.id;
			dbDispatcher.save(footprintPoint);

		}
		
		for (FootprintImage footprintImage : images) {
			footprintImage.footprintId = footprint.id;
			dbDispatcher.save(footprintImage);
		}
	}


}
