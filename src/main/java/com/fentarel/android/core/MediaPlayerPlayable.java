/*
 * Callbacks for a subscriber on media preparation and audio-focus loss.
 */
package com.fentarel.android.core;

import android.media.MediaPlayer;

public interface MediaPlayerPlayable {
	public void onPreparedMedia(MediaPlayer mp);

	public void onFocusLoss(int focus);
}
