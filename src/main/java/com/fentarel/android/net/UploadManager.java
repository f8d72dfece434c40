/*
 * Queues server-sync work for footprints, their points and media, breadcrumbs, and remote
 * deletions. Each public method wraps one job in an anonymous Task and hands it to the inherited
 * queue with addTask, so no network call runs on the calling thread. Upload tasks move an entity's
 * serverState through UPLOAD_IN_PROGRESS to UPLOADED and save it locally with DatabaseDispatcher
 * at each step, using FentarelClient for the network work. A footprint upload enqueues child tasks
 * for its pending points and media. Those child tasks return false while the stored footprint's
 * footprintId is still 0.
 */
package com.fentarel.android.net;

import android.content.Context;
import android.util.Log;

import com.fentarel.android.Config;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Task;
import com.fentarel.android.core.TaskQueue;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Footprint;
import com.fentarel.android.model.FootprintImage;
import com.fentarel.android.model.FootprintPoint;
import com.fentarel.android.orm.DatabaseDispatcher;

import java.io.File;
import java.util.ArrayList;

public class UploadManager extends TaskQueue
{
    public UploadManager(Context aContext)
    {
        super(aContext);
    }
    
    public void uploadFootprint(final Footprint aFootprint)
    {
    	Task aTask = new Task()
    	{
    		// Both services are looked up in field initializers, so they are resolved when
    		// uploadFootprint builds the task, not when the queue later runs it.
    		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
    		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class) ;
    				
    		@Override
    		public boolean run() 
    		{
    		    boolean bSuccess = true;
    			// Mode is set to live before the uploaded check, so even a skipped footprint is
    			// switched in memory; the change is only persisted by the saves below.
    			aFootprint.mode = Footprint.MODE_LIVE;
    	    	if(aFootprint.serverState == Footprint.SERVER_STATE_UPLOADED)
    	    		return bSuccess;
    	    	
                // The in-progress state is saved before the network call, so the attempt is
                // recorded locally; if the call fails, the method returns with the footprint left
                // in this state.
                aFootprint.serverState = Footprint.SERVER_STATE_UPLOAD_IN_PROGRESS;    
                dbDispatcher.save(aFootprint);
                
    			bSuccess = client.saveFootprint(aFootprint);
    			if(bSuccess == false)
    			{
    				return bSuccess;
    			}
    			aFootprint.serverState = Footprint.SERVER_STATE_UPLOADED;
    			dbDispatcher.save(aFootprint);
    			// The first point is marked uploaded directly, with no task of its own, so the
    			// loop below skips it because it only enqueues points still in SERVER_STATE_NONE.
    			if(aFootprint.getPoints().size() > 0 )
    			{
    				FootprintPoint firstPoint = aFootprint.getPoints().get(0);
    				firstPoint.serverState = FootprintPoint.SERVER_STATE_UPLOADED;
    				dbDispatcher.save(firstPoint);
    			}
    			ArrayList<FootprintPoint> aPointList = aFootprint.getPoints();
    			// Each child upload is only enqueued here and runs later. A point left IN_PROGRESS
    			// by an earlier failed attempt is not picked up by this loop.
    			for(FootprintPoint aPoint : aPointList)
    			{
    				if(aPoint.serverState == FootprintPoint.SERVER_STATE_NONE)
    					uploadFootprintPoint(aPoint);
    			}
    						
    			ArrayList<FootprintImage> aMediaList = aFootprint.getMedia();
    			for(int i=0;i<aMediaList.size();i++)
    			{
    				FootprintImage aImage = aMediaList.get(i);
    				if(aImage.serverState == FootprintImage.SERVER_STATE_NONE)
    				{
    					// Media still pending at this stage is flagged final before its upload
    					// task is queued.
    					aImage.isFinal = true;
    					
    					if(Config.DEBUG_MODE)
    						Log.v("Fentarel image upload", "Image-" + aImage.id + " reindex? -" + aImage.isFinal);
    					uploadFootprintMedia(aImage);
    				}
    			}
    	    	// The result reflects only the footprint save; the child tasks report their own
    	    	// results to the queue.
    	    	return bSuccess;
    		}

    		@Override
    		public String getName() 
    		{
    			return String.format("Uploading footprint :%s", aFootprint.name);
    		}
    		
    	};
    	
    	addTask(aTask);
    }
    
    public void uploadFootprintPoint(final FootprintPoint aPoint)
    {
    	Task aTask = new Task()
    	{
    		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
    		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class) ;
    		@Override
    		public boolean run()
    		{
    		 	// An already uploaded point counts as success, so a duplicate task for it finishes
    		 	// without a server call.
    		 	if(aPoint.serverState == FootprintPoint.SERVER_STATE_UPLOADED)
    	    		return true;
    	    	
    		 	// ensure that footprint has been added 
    		 	Footprint aFootprint = dbDispatcher.getEntityById(Footprint.class, aPoint.footprintId);
    		 	// A point whose footprint no longer exists locally is deleted, and the task
    		 	// reports success.
    		 	if(aFootprint == null)
    		 	{
    		 		// TODO:   check why footprint is null
    		 		dbDispatcher.delete(aPoint);
    		 		return true;
    		 	}
    		 	if(aFootprint.footprintId == 0)
    		 	{
    		 		// Footprint yet add. Wait till finish footprint add
    		 		return false;
    		 	}
    	    	
    	    	aPoint.serverState = FootprintPoint.SERVER_STATE_UPLOAD_IN_PROGRESS;
     			dbDispatcher.save(aPoint);
       	    	
       	    	boolean bSuccess = false;
    	    	
    	    	// The server call is made only when the client reports a login; otherwise bSuccess
    	    	// stays false and the point remains IN_PROGRESS.
    	    	if(client.hasLoggedIn())
    	    		bSuccess = client.saveFootprintPoint(aFootprint.footprintId,aPoint);
    	    	if(bSuccess)
    	    	{
    	    		aPoint.serverState = FootprintPoint.SERVER_STATE_UPLOADED;
    	    		dbDispatcher.save(aPoint);
    	    	}	
    			
    	    	return bSuccess;
    		}

			@Override
			public String getName() 
			{
				return String.format("Uploading footprint point:%s", aPoint.id);
			}
    		
    	};
    	
    	addTask(aTask);
    }
    
 	public void uploadBreadcrumb(final Breadcrumb aBreadcrumb)
    {
    	Task aTask = new Task()
    	{
    		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
    		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class) ;
    		@Override
    		public boolean run()
    		{
    		    boolean bSuccess = true;
       	    	
    	    	// An uploaded breadcrumb returns success at once; any other is marked in progress
    	    	// and saved before any network work.
    	    	if(aBreadcrumb.serverState == Breadcrumb.SERVER_STATE_UPLOADED)
    	    		return bSuccess;
    			aBreadcrumb.serverState = Breadcrumb.SERVER_STATE_UPLOAD_IN_PROGRESS;
    			dbDispatcher.save(aBreadcrumb);
     	    	  
    			// A non-empty image path is uploaded first and must yield a positive content id;
    			// zero or a negative id fails the task, with the breadcrumb still IN_PROGRESS.
    			if(aBreadcrumb.imagePath != null && aBreadcrumb.imagePath.length() > 0 )
    	    	{
    	    		int iContentId = client.uploadImage(aBreadcrumb.imagePath); 
    	    	 	if(iContentId <= 0)
    	    	 		return false;
    	    	 	aBreadcrumb.imageId = iContentId;
    	    	}
    			// The video is sent only when there is no positive imageId. For example, a
    			// breadcrumb with both paths whose image upload returned 42 skips this branch.
    			if(aBreadcrumb.videoPath != null && aBreadcrumb.videoPath.length() > 0 && aBreadcrumb.imageId <= 0 )
    			{
    				Log.v("Fentarel", "Start upload video:" + aBreadcrumb.videoPath);
    				ImageDescriptor aVideoDescriptor = client.uploadZoopyVideo(new File(aBreadcrumb.videoPath));
    				if(aVideoDescriptor == null)
    				{
    					counter++;
    					return false;
    				}	
    				aBreadcrumb.videoId = aVideoDescriptor.serverId;
    				// The descriptor's image path replaces the breadcrumb's own imagePath before
    				// the record is sent to the server.
    				aBreadcrumb.imagePath = aVideoDescriptor.imagePath;
    			}
    			
    			bSuccess = client.saveBreadcrumb(aBreadcrumb);
    	    	
    	    	if(bSuccess == true)
    	    	{		aBreadcrumb.serverState = Breadcrumb.SERVER_STATE_UPLOADED;
    					dbDispatcher.save(aBreadcrumb);
    					// System.gc only requests a collection, and the runtime may ignore the
    					// request.
    					System.gc();
    	    	}
    	    	
    	    	return bSuccess;
    		}
    	
			@Override
			public String getName() {
				return String.format("Uploading breadcrumb :%s", aBreadcrumb.id);
			}
    	};
    	
    	addTask(aTask);
    }
	public void uploadFootprintMedia(final FootprintImage aImage)
    {
    	Task aTask = new Task()
    	{
    		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
    		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class) ;
    		@Override
    		public boolean run()
    		{
    		 	// This task uses the same guards as the point task: uploaded media succeeds at
    		 	// once, media of a missing footprint is deleted with success, and media waits
    		 	// while footprintId is 0. No login check is made here.
    		 	if(aImage.serverState == FootprintImage.SERVER_STATE_UPLOADED)
    	    		return true;

    		 	// ensure that footprint has been added 
    		 	Footprint aFootprint = dbDispatcher.getEntityById(Footprint.class, aImage.footprintId);
    		 	if(aFootprint == null)
    		 	{
    		 		// TODO:   check why footprint is null
    		 		dbDispatcher.delete(aImage);
    		 		return true;
    		 	}
    		 	if(aFootprint.footprintId == 0)
    		 	{
    		 		// Footprint yet addrd. Wait till finish footprint add
    		 		return false;
    		 	}
    		 	
    	    	boolean bSuccess = false;
    	    	aImage.serverState = FootprintImage.SERVER_STATE_UPLOAD_IN_PROGRESS;
    	    	dbDispatcher.save(aImage);

    	    	if(aImage.filePath != null)
    	    		bSuccess = client.saveFootprintImage(aFootprint.footprintId,aImage);
    	    		
    	    	// If the image save fails or filePath is null, a video path gives a second route:
    	    	// the file is uploaded, registered with the footprint by videoId, and the
    	    	// descriptor's image path is then adopted as filePath.
    	    	if(bSuccess)
    	    	{
    	    		aImage.serverState = FootprintImage.SERVER_STATE_UPLOADED;
    	    		dbDispatcher.save(aImage);
    	    	}
    	    	else if(aImage.videoPath != null)
    	    	{
    	    		Log.v("Fentarel", "Start upload video:" + aImage.videoPath);
    				ImageDescriptor aVideoDescriptor = client.uploadZoopyVideo(new File(aImage.videoPath));
    				if(aVideoDescriptor == null)
    				{
    					return false;
    				}	
    				aImage.videoId = aVideoDescriptor.serverId;
    				// A failed video registration returns false after the upload has already
    				// happened, leaving the media IN_PROGRESS and its videoId set only in memory.
    				if(!client.saveFootprintVideo(aFootprint.footprintId,aImage))
    					return false;
    				aImage.filePath = aVideoDescriptor.imagePath;
    				aImage.serverState = FootprintImage.SERVER_STATE_UPLOADED;
    				aImage.isFinal = true;
    	    		dbDispatcher.save(aImage);
    	    		bSuccess = true;
    	    	}
    	    	else
    	    		bSuccess = false;
    	    			
    	    	return bSuccess;
    		}

			@Override
			public String getName() 
			{
				return String.format("Uploading footprint image:%s", aImage.id);
			}
    		
    	};
    	
    	addTask(aTask);
    }
 	
 	public void deleteFootprint(final long footprintId)
	{
	    Task aTask = new Task()
	    {
	        ServiceLocator locator = ServiceLocator.getInstance();
	        FentarelClient client = locator.getService(FentarelClient.class);
	        @Override
	        public boolean run(  )
	        {
	            // Deletion is remote only: the task passes the id to the client, returns its
	            // result and touches no local rows.
	            return client.deleteFootprint(footprintId);
	        }

			@Override
			public String getName() 
			{
				return String.format("Deleting footprint:%s", footprintId);
			}
	        
	    };
	    
	    addTask(aTask);
	}
 	
 	public void deleteBreadcrumb(final long breadcrumbId)
	{
	    Task aTask = new Task()
	    {
	        ServiceLocator locator = ServiceLocator.getInstance();
	        FentarelClient client = locator.getService(FentarelClient.class);
	        @Override
	        public boolean run(  )
	        {
	            // As in deleteFootprint, only the client call is made, and its boolean becomes the
	            // task result.
	            return client.deleteBreadcrumb(breadcrumbId);
	        }

			@Override
			public String getName() 
			{
				return String.format("Deleting breadcrumb:%s", breadcrumbId);
			}
	        
	    };
	    
	    addTask(aTask);
	}
    
}
