/*
 * Callback for integer commands with optional data and error code, also holding a download counter
 * and message type.
 */
package com.fentarel.android.core;

public interface IDownloadCommandListener {
	void onCommand(int command);
	void onCommand(int command, Object data);
	void onCommand(int command, Object data, int errorCode);
	public void setDownloadCounter(int count);
    public int getDownloadCounter();
    public String getMessageType();
    public void setMessageType(String type);
}
