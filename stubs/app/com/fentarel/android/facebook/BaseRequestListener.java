/*
 * Stand-in for BaseRequestListener of the Facebook Android SDK 1.x samples (moved into this package): the base of
 * the listeners given to AsyncFacebookRunner. Subclasses write onComplete and onFacebookError.
 */
package com.fentarel.android.facebook;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
