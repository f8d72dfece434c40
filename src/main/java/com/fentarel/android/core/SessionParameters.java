package com.fentarel.android.core;

/**
 * Flags telling which data was already downloaded in the current session
 */
public class SessionParameters
{
	/**
	 * Static, so these last for the process lifetime unless set back to false.
	 */
	public static boolean wasFriendsDownloaded = false;
	
	public static boolean wasConversationsDownloaded = false;
	
	public static boolean wasNotificationsDownloaded = false;
}
