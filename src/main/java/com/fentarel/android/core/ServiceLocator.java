/*
 * Holds one process-wide registry that maps a class to a single service object, plus two id lists:
 * commercial guide ids and guide trip ids the user chose to forget. Services are keyed by their
 * concrete runtime class, so a lookup must use that exact class, and it returns null when nothing
 * is registered.
 */
package com.fentarel.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class ServiceLocator 
{
	private static volatile ServiceLocator _instance;
	private static final Object _syncRoot = new Object();
	
	private HashMap<Class, Object> _services = new HashMap<Class, Object>();
	
	private static ArrayList commercial = new ArrayList();   //commercial guides
	private ArrayList<Long> forgetList = new ArrayList();    //forgeted commercial guides

	private ServiceLocator()
	{
		
	}
	
	/**
	 * Every call takes the lock, so the first caller creates the single instance and later callers
	 * get the same one.
	 */
	public static ServiceLocator getInstance()
	{
		synchronized (_syncRoot)
		{
			if (_instance ==null)
			{
				Log.d("Fentarel", "Application started");
						
				_instance = new ServiceLocator();
			}
			
		}
		
		return _instance;
	}

	public boolean checkComercial(long mapItemId){
		
		// The id is boxed to Long, and contains compares with equals, so values match rather than
		// references; adding the same id twice keeps two entries.
		return commercial.contains((Long)mapItemId);
		
	}
	
	public boolean checkForgetList(long GuidetripId){
		
		return forgetList.contains((Long)GuidetripId);
	}
	
	public void addCommercial(long comercialId){
		
		commercial.add((Long)comercialId);
	}
	
	public void addToForgetList(long guideTripId){
		
		forgetList.add((Long)guideTripId);
	}
	
	public void cleanCommercial(){
		
		commercial.clear();
	}
	
	public void cleanForgetList(){
		
		forgetList.clear();
	}

	public void addService(Object aService)
	{
		// The first registration for a class wins; a later object of the same class is ignored,
		// not swapped in.
		if (!_services.containsKey(aService.getClass()))
			_services.put(aService.getClass(), aService);			
	}
	
	public void removeServices()
	{
		if (!_services.isEmpty())
			_services.clear();			
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> aServiceType)
	{
		if (_services.containsKey(aServiceType ))
				return (T)_services.get(aServiceType );
		else
			return null;
	}	
}
