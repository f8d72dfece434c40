/*
 * Callback receiving a command code with a position and untyped parameters.
 */
package com.fentarel.android.core;

public interface PhotosCommandListener {
    void onCommand(int command, int position, Object params);
}
