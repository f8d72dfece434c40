/*
 * Stand-in for the Facebook Android SDK 1.x class AsyncFacebookRunner (com.facebook.android, moved into this package).
 * Nothing is sent anywhere: a photo posted through it (REST method "photos.upload") is kept in memory, bytes and
 * caption, in the static list postedPhotos, so that a share can be seen to arrive. The listener is then called at
 * once, on the caller's thread. No network is used.
 */
package com.fentarel.android.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncFacebookRunner {

	public interface RequestListener {

		public void onComplete(String response, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	public static class PostedPhoto {
		public final byte[] picture;
		public final String caption;

		PostedPhoto(byte[] picture, String caption) {
			this.picture = picture;
			this.caption = caption;
		}
	}

	// every photo posted through any runner, oldest first; tests read (and may clear) it
	public static final List<PostedPhoto> postedPhotos = Collections.synchronizedList(new ArrayList<PostedPhoto>());

	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Takes a photo upload (graphPath null, "method"="photos.upload", the JPEG bytes in "picture", the text in
	 * "caption") and answers with the new photo's "pid" and "src". Anything else, or a request while signed out,
	 * is reported to listener.onFacebookError.
	 */
	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
		if (fb == null || fb.accessToken == null) {
			listener.onFacebookError(new FacebookError("An active access token must be used."), state);
			return;
		}
		byte[] picture = parameters.getByteArray("picture");
		if (graphPath != null || !"POST".equals(httpMethod) || !"photos.upload".equals(parameters.getString("method"))
				|| picture == null) {
			listener.onFacebookError(new FacebookError("Only photo uploads are taken here."), state);
			return;
		}

		int pid;
		synchronized (postedPhotos) {
			postedPhotos.add(new PostedPhoto(picture, parameters.getString("caption")));
			pid = postedPhotos.size();
		}
		listener.onComplete("{\"pid\":\"" + pid + "\",\"src\":\"local://facebook/photos/" + pid + ".jpg\"}", state);
	}
}
