/*
 * Shows the controls and details for the track held by the PlayerService from ServiceLocator, and
 * passes button presses to that service. The view registers itself as the service's command
 * listener in the constructor and again whenever its window becomes visible. After that, the
 * service drives the view through onCommand codes. Codes 0 and 2 rebuild the pane through
 * updateState and updateView, and code 1 posts a message that sets the seek bar from the media
 * player's position. Codes 3 and 4 show or hide the loading spinner. The view also toggles balloon
 * views on the static GuidesMapActivity.mapActivity.
 */
package com.fentarel.android.widget;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.GuidesMapActivity;
import com.fentarel.android.PoiDetailActivity;
import com.fentarel.android.core.HtmlTextUtils;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.tonga.R;

public final class PlayerView extends FrameLayout implements ICommandListener {
	/**
	 * Runs when playback stops and clears both progress values. It looks the seek bar up again
	 * because the field stays null until a progress tick has arrived.
	 */
	private Handler _seekbarResetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			seekbar = (SeekBar) findViewById(R.id.seekbar);
			seekbar.setProgress(0);
			seekbar.setSecondaryProgress(0);
			super.handleMessage(msg);
		}
	};

	/**
	 * Posting through this handler means the progress update runs on the thread that built the
	 * view, whatever thread sent the command.
	 */
	private Handler _seekbarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PlayerService player = ServiceLocator.getInstance().getService(
					PlayerService.class);
			// Returns without touching the seek bar when there is no service or no media player
			// yet.
			if (player == null || player.mediaPlayer == null) {
				super.handleMessage(msg);
				return;
			}
			MediaPlayer mp = player.mediaPlayer;
			if (mp != null) {
				if (seekbar == null)
					seekbar = (SeekBar) findViewById(R.id.seekbar);
				int total = mp.getDuration();
				// Progress is a percentage: position 30000 of duration 120000 gives 25. A duration
				// of 1 or less is skipped, which avoids dividing by zero.
				if (total > 1)
					seekbar.setProgress(mp.getCurrentPosition() * 100 / total);
			}
			super.handleMessage(msg);
		}
	};

	private SeekBar seekbar;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.player, null);
		addView(view);

		// Listeners for the buttons
		findViewById(R.id.stopButton).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						onStopButtonClick();

					}
				});
		findViewById(R.id.previousButton).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						onPreviouseButtonClick();

					}
				});
		// Next
		findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onNextButtonClick();

			}
		});
		// play or pause
		findViewById(R.id.playButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onPlayButtonClick();

			}
		});
		findViewById(R.id.detailButton).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						// Uses GuidesMapActivity.mapActivity as the launching context, so that
						// static field must be set before this button is pressed.
						intent.setClass(GuidesMapActivity.mapActivity,
								PoiDetailActivity.class);
						GuidesMapActivity.mapActivity.startActivity(intent);
					}
				});
		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);
		// Without a service, nothing is registered and the inflated layout stays as it is. With
		// one, every new PlayerView resets the service's view state to GONE before the first
		// render.
		if (playerService != null) {
			playerService.setCommandListener(this);
			playerService.setViewState(View.GONE);
			updateState();
			updateView();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Re-registering here makes this instance receive commands again when its window comes
		// back into view.
		if (visibility == VISIBLE) {
			PlayerService playerService = ServiceLocator
					.getInstance().getService(PlayerService.class);
			if (playerService != null) {
				playerService.setCommandListener(this);
			}
		}
	}

	/**
	 * Hides the loading spinner before stopping. This handler and the other button handlers assume
	 * the service exists.
	 */
	public void onStopButtonClick() {
		ProgressBar bar = (ProgressBar) findViewById(R.id.playerprogress);
		bar.setVisibility(View.GONE);
		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);

		playerService.stop();
		Log.v("PlayerTest", "onstopbuttonclick");
	}

	protected void onPlayButtonClick() {

		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);
		playerService.play();

	}

	protected void onNextButtonClick() {

		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);
		playerService.nextTrack();

	}

	protected void onPreviouseButtonClick() {
		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);
		playerService.previousTrack();
	}

	private void updateState() {
		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);

		// In the GONE state the map balloon is shown and the details pane turns white. Any other
		// state hides the details pane and clears the balloon. The stop button gets the same
		// background either way.
		int state = playerService.getViewState();
		if (state == View.GONE) {
			if (GuidesMapActivity.mapActivity != null) {
				GuidesMapActivity.mapActivity.getBaloon().setVisibility(
						View.VISIBLE);
				GuidesMapActivity.mapActivity.getbubblefoot().setVisibility(
						View.VISIBLE);
			}
			findViewById(R.id.playerDetailsPane).setBackgroundColor(0xffffffff);
			findViewById(R.id.stopButton).setBackgroundResource(
					R.drawable.player_stop);
		} else {
			findViewById(R.id.playerDetailsPane).setVisibility(View.GONE);

			if (GuidesMapActivity.mapActivity != null) {
				GuidesMapActivity.mapActivity.clearBaloon();
			}
			findViewById(R.id.stopButton).setBackgroundResource(
					R.drawable.player_stop);
		}

	}

	private MapItem current;

	private void updateView() {
		PlayerService playerService = ServiceLocator
				.getInstance().getService(PlayerService.class);

		Guide guide = PlayerService._currentGuide;
		// The pane is shown only while a guide is current and the service reports it is playing;
		// otherwise the whole root layout is hidden.
		if (guide != null && playerService.isPlaying()) {

			findViewById(R.id.rootPlayerLayout).setVisibility(View.VISIBLE);

			current = playerService.getCurrentTrack();
			// Next and previous are enabled only when the current track is an area.
			if (current.isArea()) {
				findViewById(R.id.nextButton).setEnabled(true);
				findViewById(R.id.previousButton).setEnabled(true);
			}

			else {
				findViewById(R.id.nextButton).setEnabled(false);
				findViewById(R.id.previousButton).setEnabled(false);
			}
			if (current.isAudio()) {
				findViewById(R.id.player).setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.player).setVisibility(View.GONE);

			// An image id above 0 loads a file built from the guide path and the id, so path P and
			// id 12 give "P/12.img". Any other id shows the placeholder.
			if (current.imageId > 0) {
				String source = String.format("%s/%s.img", guide.getGuidePath(),
						current.imageId);
				((ImageView) findViewById(R.id.clipImage)).setImageURI(Uri
						.parse(source));

			} else {
				((ImageView) findViewById(R.id.clipImage))
						.setImageResource(R.drawable.no_guide_image);
			}

			TextView name = (TextView) findViewById(R.id.clipName);
			name.setText(current.name);
			String description = current.description;
			description = HtmlTextUtils.htmlStrip(description);
			// Stripped text longer than 100 characters is cut to its first 100 characters plus
			// "...", so 150 characters become 103.
			if (description.length() > 100)
				description = description.substring(0, 100) + "...";
			TextView text = (TextView) findViewById(R.id.clipText);
			text.setText(description);
			Button button = (Button) findViewById(R.id.playButton);

			// While paused, the button offers play in both image and label; otherwise it offers
			// pause.
			button
					.setBackgroundResource(playerService.isPaused() ? R.drawable.player_play
							: R.drawable.player_pause);
			button.setText(playerService.isPaused() ? R.string.play : R.string.pause);
		}

		else {
			findViewById(R.id.rootPlayerLayout).setVisibility(View.GONE);

		}
	}

	private void resetSeekbar() {
		_seekbarResetHandler.sendEmptyMessage(0);
	}

	private void updateSeekbar() {
		_seekbarHandler.sendEmptyMessage(0);
	}

	// Commands: 0 new data, 1 progress, 2 stop, 3 loading started, 4 loading finished
	public void onCommand(int command) {
		// The checks are independent, so code 2 both rebuilds the pane and resets the seek bar.
		// Codes outside 0 to 4 do nothing.
		if (command == 1)
			updateSeekbar();
		if (command == 0 || command == 2) {
			updateState();
			updateView();
		}
		if (command == 2) {
			if (GuidesMapActivity.mapActivity != null) {
				GuidesMapActivity.mapActivity.clearBaloon();
			}
			resetSeekbar();
		}
		if (command == 3) {
			ProgressBar bar = (ProgressBar) findViewById(R.id.playerprogress);
			bar.setVisibility(View.VISIBLE);
		}
		if (command == 4) {
			ProgressBar bar = (ProgressBar) findViewById(R.id.playerprogress);
			bar.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores param and reacts only to codes 0, 1 and 2, so the loading codes 3 and 4 have no
	 * effect through this form.
	 */
	public void onCommand(int command, Object param) {
		if (command == 1)
			updateSeekbar();
		if (command == 0 || command == 2) {
			updateState();
			updateView();
		}
		if (command == 2) {
			if (GuidesMapActivity.mapActivity != null) {
				GuidesMapActivity.mapActivity.clearBaloon();
			}
			resetSeekbar();
		}
	}
}
