/*
 * Stand-in for the Facebook Android SDK 1.x class DialogError (com.facebook.android, moved into this package):
 * an error of the sign-in dialog. The stand-in sign-in never fails, so nothing makes one.
 */
package com.fentarel.android.facebook;

public class DialogError extends Exception {
}
