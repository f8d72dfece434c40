/*
 * Callback for an integer command code, optionally with a data object.
 */
package com.fentarel.android.core;

public interface ICommandListener {
	void onCommand(int command);
	void onCommand(int command, Object data);
}
