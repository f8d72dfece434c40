/*
 * Base class for background jobs run by TaskQueue: a subclass gives a name and a run that returns
 * true on success. The queue uses the schedule time, run counter and owner fields to decide when
 * and whether to run the job.
 */
package com.fentarel.android.core;

import com.fentarel.android.net.FentarelClient;

public abstract class Task
{  
  public int counter; 
  public  long shedulledTime;
  public boolean cancelPending;
  
 public long ownerId;
   
  public abstract String getName();

  public abstract boolean run();
  
  public long getOwner(){
  	return ownerId;
  }
  
  /**
   * Called by TaskQueue.addTask; -1 marks a task queued with no logged-in user, and the queue will
   * not run it for a different user.
   */
  public  void  setOwner(){
  	  ServiceLocator locator = ServiceLocator.getInstance();
  		 FentarelClient hc = locator.getService(FentarelClient.class);
  		 if(hc.hasLoggedIn() && hc.getLoggedUser ()!=null ){
  			 ownerId = hc.getLoggedUser ().userId;
  		 }else{
  			 // if no logged user we should not execute task
  			 ownerId = -1;
  		 }  		
  }
  
  /**
   * null means no id, so the queue neither dedupes such a task nor finds it with deleteTask.
   */
  public  String getTaskId(){
    return null;
  } 
  
}
