/*
 * Runs queued Tasks on its own thread, which the constructor starts. The loop wakes when a task is
 * added or every 10 s, skips the pass when there is no network, and walks the list by index. It
 * runs each task whose owner is the logged-in user and whose scheduled time has passed. A success
 * removes the task and posts a refresh command to the assigned listener; a failure reschedules it
 * 10 s later. _syncRoot guards the list, but tasks run outside the lock.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fentarel.android.GuidesListActivity;
import com.fentarel.android.net.FentarelClient;

import java.util.ArrayList;

public class TaskQueue implements Runnable
{
	private ArrayList<Task> _tasks = new ArrayList<Task>();
	private final Object _syncRoot = new Object();
	public  Context _context;
	
	public  TaskQueue(Context aContext)
	{
		_context = aContext;
		
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public Context getContext(){
		return _context;
	}
	
	protected void addTask(Task aTask)
	{		
		synchronized (_syncRoot) 
		{
			// A task with a null id is always added; one whose id is already queued is dropped.
			if ((aTask.getTaskId () == null) || !hasTask(aTask.getTaskId ()))
			{
			    aTask.setOwner ();
			    _tasks.add (aTask);
			    
			    // Wakes the run loop early instead of letting it wait out the 10 s timeout.
			    _syncRoot.notify ();
			    
			    Log.v ("Fentarel", String.format("Task added to queue:'%s'", aTask.getName()));
			}			
		}
	}
	
/**
 * taskId must not be null, because equals is called on it.
 */
public boolean hasTask(String taskId){
	synchronized (_syncRoot) 
	{
		for(Task task : _tasks){
			if(taskId.equals(task.getTaskId())){
				return true;
			}
		}
		
	}
	return false;
}

public boolean hasTasks(){
	synchronized (_syncRoot) 
	{
		return !_tasks.isEmpty();
	}
}

public boolean deleteTask(String taskId){
	synchronized (_syncRoot) 
	{
		for(Task task : _tasks){
			if(taskId.equals(task.getTaskId())){
				// Flags the task before removing it, so a run already in progress can see the
				// cancellation.
				task.cancelPending = true;
				_tasks.remove(task);
				return true;
			}
		}		
	}
	return false;
}
	
	@Override
	public void run()
	{		
		while (true)
		{
			try
			{
				synchronized (_syncRoot) 
				{
					// Waits until addTask notifies or 10 s pass, whichever comes first.
					_syncRoot.wait(TASK_SLEEP_TIME);
				}
				
				if (!Utils.isNetworkAvailable(_context))
					continue;
					
				int taskPos = 0;
				
				while(true)
				{
					Task currentTask = null;
					synchronized (_syncRoot) 
					{
						if (_tasks.size()<=taskPos)
							break;
						
						currentTask = _tasks.get(taskPos);
					}
					
					if (currentTask != null)
					{
						ServiceLocator locator = ServiceLocator.getInstance();
						FentarelClient hc = locator.getService(FentarelClient.class);
						
						// A task owned by another user, or queued with no user, stays in the queue
						// without running until its owner is logged in again.
						if((!hc.hasLoggedIn())||(hc.getLoggedUser ()==null) || (currentTask.getOwner () != hc.getLoggedUser ().userId)){
							//NOT EXECUTE because the current task couldn't  execute
							//because of no logged user or new user is logged by another error/request. 
							//Object OWNER must relogin
							taskPos++;
							continue; 
						}
						
						//if task is not productive then sheduled it with delay
						if (System.currentTimeMillis() > currentTask.shedulledTime)
						{
							Log.v("Fentarel", String.format("Task started:'%s'", currentTask.getName()));
							
							if (!currentTask.run())
							{
								// A failure with counter above 20 drops the task and refreshes as
								// if it had completed; otherwise it is pushed back 10 s. This
								// class compares counter but never changes it.
								if (currentTask.counter > MAX_RUNS)
								{
									synchronized(_syncRoot)
									{
										if (_tasks.contains(currentTask))
											_tasks.remove(currentTask);
									}
									
									_refreshHandler.sendEmptyMessage(0); 
									
									Log.v("Fentarel", String.format("Task  completed:'%s'", currentTask.getName()));
								}else{
									currentTask.shedulledTime =System.currentTimeMillis() + TASK_SLEEP_TIME;
									Log.w("Fentarel", String.format("Task fault:'%s'", currentTask.getName()));
								}	
							}
							else 
							{
								synchronized(_syncRoot)
								{
									if (_tasks.contains(currentTask))
										_tasks.remove(currentTask);
								}
								
								_refreshHandler.sendEmptyMessage(0); 
								
								Log.v("Fentarel", String.format("Task  completed:'%s'", currentTask.getName()));
							}
						}
						else Log.v("Fentarel", String.format("Task  shedulled:'%s'", currentTask.getName()));
					}
					taskPos++;
				}
				
			} catch (InterruptedException aE) {
				
				Log.w("Fentarel", "TaskQueue thread fault", aE);
			}
		}
	}

	private static final long TASK_SLEEP_TIME = 10000L;
	
	private static final long NETWORK_UNAVAILABLE_SLEEP_TIME = 10000L;
	
	private static final int MAX_RUNS = 20;
	
	protected ICommandListener _listener;
	
	 public void assignCallback(ICommandListener aListener)
	 {
		 _listener = aListener;
	 }
	
	 /**
	  * Bound to the thread that constructed the queue, so the listener receives COMMAND_REFRESH
	  * there rather than on the worker thread.
	  */
	 protected Handler _refreshHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{			
					if (_listener!= null)
						_listener.onCommand(GuidesListActivity.COMMAND_REFRESH);
				
			};
		};
}
