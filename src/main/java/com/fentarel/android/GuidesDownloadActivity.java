/*
 * Shows one guide, picked by the "tripId" intent extra, and lets the user start downloading it.
 * onCreate sets up the screen and starts the connectivity watchdog. onResume loads the logged-in
 * user's guide row, fills the views and wires the download button. A click runs prepareToGetGuide,
 * which checks the database on a worker thread, fetches the guide XML and then messages
 * _getGuideHandler. That handler asks through chained dialogs whether to go ahead and whether to
 * include offline maps, then calls downloadGuide, which hands off to GuidesListActivity. The
 * shared _progressDialog is opened by activateProgressDialog and closed by stopProgressDialog,
 * openDownloadHandler or _getGuideHandler.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ResourceDownloader;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.GuideXmlParser;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class GuidesDownloadActivity extends Activity {

	protected Guide guide;
	private BitmapFactory.Options options;
	private long tripId;
	private String _clipString;
	private Button aDownloadButton;

	protected ArrayList<Long> tempTripIds = new ArrayList<Long>();
	protected ArrayList<Guide> _guidesDownloaded;
	private ProgressDialog _progressDialog;

	Boolean withMaps;

	/**
	 * Created while the activity is constructed on the UI thread, so it is bound to the main
	 * looper. That lets the worker thread in prepareToGetGuide send it a message while the dialogs
	 * are still built and shown on the UI thread.
	 */
	private Handler _getGuideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(GuidesDownloadActivity.this);
			String downloadMessage = getResources().getString(R.string.download_guide_package_message);
			builder.setMessage(String.format(downloadMessage, guide.name, Utils.convertFileSize(guide.size)));
			builder.setCancelable(false);
			

			// calculate the approximate map size to be downloaded
			int mapSize = (int)((ResourceDownloader.INSTANCE.getMapSizeEstimate(guide) * 6.0) / 1000.0);
			 // Closes the dialog opened by prepareToGetGuide before the question appears. Unlike
			 // stopProgressDialog, this leaves the field set, so a later activateProgressDialog
			 // finds a hidden dialog and makes a blank new one. A null field or a detached window
			 // throws here, and that is only logged.
			 try {
					_progressDialog.dismiss();
					} catch (Throwable ex) {
					  Log.d("GuideApp", "Dismiss dialog failed", ex);
					}
			// Without Wi-Fi, Yes leads to a slow-connection warning and then to the maps question.
			// With Wi-Fi, Yes goes straight to the maps question. Both paths end in downloadGuide.
			if (!Utils.isWiFiAvailable(GuidesDownloadActivity.this))
			{
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// inform user of slow connection and large map content
						AlertDialog.Builder builder = new AlertDialog.Builder(GuidesDownloadActivity.this);
						builder.setMessage(R.string.guide_no_wifi_available);
						builder.setCancelable(false);

						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlertDialog.Builder builder = new AlertDialog.Builder(GuidesDownloadActivity.this);
								// mapSize is the downloader's estimate times 6, divided by 1000
								// and truncated, so an estimate of 2500 is shown as "(15MB)".
								builder.setMessage("Would you also like to download the offline maps for this guide (" + mapSize + "MB)?");
								builder.setCancelable(false);

								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										withMaps = true;
										// The flag stops a second start of the watchdog, which
										// onCreate already starts without checking.
										if(!ResourceDownloader.INSTANCE.connectivityWatchdogStarted) {
											ResourceDownloader.INSTANCE.startConnectivityWatchdog();
										}
										downloadGuide(withMaps);
									}
								});

								builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										withMaps = false;
										if(!ResourceDownloader.INSTANCE.connectivityWatchdogStarted) {
											ResourceDownloader.INSTANCE.startConnectivityWatchdog();
										}
										downloadGuide(withMaps);
									}
								});

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						});

						// Cancelling the Wi-Fi warning closes the activity without downloading
						// anything.
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			}
			else
			{
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						AlertDialog.Builder builder = new AlertDialog.Builder(GuidesDownloadActivity.this);
						builder.setMessage("Would you also like to download the offline maps for this guide (" + mapSize + "MB)?");
						builder.setCancelable(false);

						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								withMaps = true;
								if(!ResourceDownloader.INSTANCE.connectivityWatchdogStarted) {
									ResourceDownloader.INSTANCE.startConnectivityWatchdog();
								}
								downloadGuide(withMaps);
							}
						});

						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								withMaps = false;
								if(!ResourceDownloader.INSTANCE.connectivityWatchdogStarted) {
									ResourceDownloader.INSTANCE.startConnectivityWatchdog();
								}
								downloadGuide(withMaps);
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			}

			// One negative button serves both branches: No on the first question closes the dialog
			// and the activity.
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

			super.handleMessage(msg);
			// Pairs with the "before getGuide" log in prepareToGetGuide to show the free-memory
			// change across the XML fetch.
			if (Config.DEBUG_MODE) {
				Log.e("GuideApp", "after getGuide free memory  - " + String.valueOf(Runtime.getRuntime().freeMemory())
						+ getClass().toString());
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestWindowFeature must come before setContentView, or Android throws. setFeatureInt
		// must come after it to apply the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.guide_row);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);

		// The server trip id; onResume uses it to select the guide row.
		tripId = this.getIntent().getExtras().getLong("tripId");

		options = new BitmapFactory.Options();
		// Gives bitmap decoding a 16384-byte scratch buffer.
		options.inTempStorage = new byte[16*1024];

		// A format string filled in onResume with guide.mapItemsCount.
		_clipString = getResources().getString(R.string.clip_count);

		aDownloadButton = (Button)this.findViewById(R.id.downloadGuideButton);
		((LinearLayout)this.findViewById(R.id.guideBlock)).setVisibility(View.VISIBLE);
		
		ResourceDownloader.INSTANCE.startConnectivityWatchdog();
	}

	protected void onResume() {
		super.onResume();
		// The dialog stays up while the guide loads and is closed through openDownloadHandler on
		// success or on error.
		activateProgressDialog();

		final ViewHolder rowHolder = new ViewHolder();
		rowHolder.name = (TextView) this.findViewById(R.id.captionCell);
		rowHolder.clipCount = (TextView) this.findViewById(R.id.clipCountCell);
		rowHolder.progress = (TextView) this.findViewById(R.id.progressCell);
		rowHolder.headphonesizepriceline =  (RelativeLayout) this.findViewById(R.id.headphonesizepriceline);
		rowHolder.preview = (ImageView) this.findViewById(R.id.imageCell);
		rowHolder.size = (TextView) this.findViewById(R.id.sizeCell);

		rowHolder.getButton = (Button) this.findViewById(R.id.getButton);
		rowHolder.deleteButton = (Button) this.findViewById(R.id.deleteButton);
		rowHolder.playButton = (Button) this.findViewById(R.id.playButton);
		rowHolder.nearby = (ImageView) this.findViewById(R.id.nearbyimage);
		rowHolder.stopButton = (Button) this.findViewById(R.id.stopDownloadButton);

		rowHolder.progressBar = (ProgressBar) this.findViewById(R.id.downloadingProgressBar);
		rowHolder.imageProgress = (ProgressBar) this.findViewById(R.id.imageprogress);
		rowHolder.downloadscrollable = (ScrollView) this.findViewById(R.id.downloadscrollable);
		rowHolder.description = (WebView) this.findViewById(R.id.descriptionCell);

		rowHolder.downloadGuide = (Button) this.findViewById(R.id.downloadGuideButton);
		rowHolder.wait = (TextView) this.findViewById(R.id.waitMessage);
		rowHolder.price = (TextView) this.findViewById(R.id.price);
		rowHolder.separator = this.findViewById(R.id.separator);

		rowHolder.separator.setVisibility(View.VISIBLE);
		
		// With no network, the screen shows a toast, closes the dialog and finishes, skipping all
		// guide loading.
		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
			stopProgressDialog();
			finish();
		}
		else {

			try {
				ServiceLocator locator = ServiceLocator.getInstance();
				FentarelClient client = locator.getService(FentarelClient.class);
				DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
				// An empty result makes get(0) throw IndexOutOfBoundsException, which the catch
				// below turns into a toast and finish.
				guide = dbDispatcher.getEntities(Guide.class, String.format("serverTripId=%s and userId=%s",
						tripId, client.getLoggedUser().userId)).get(0);

				// a guide has been selected
				// get the css for the application
				String css = client.getLoggedUser().css;

				// download preview
				BitmapDrawable aPlaceholder = (BitmapDrawable)rowHolder.preview.getResources().getDrawable(R.drawable.whitebackgound);
				rowHolder.preview.setTag(guide.imageId); // bind image view with the guide image we are downloading for
				BitmapManager.INSTANCE.loadBitmap(guide.imageId, rowHolder.preview, rowHolder.imageProgress, 140, 140, "ticon140x140", false, aPlaceholder, false);
				
				rowHolder.size.setText(Utils.convertFileSize(guide.size));
				rowHolder.size.setVisibility(View.VISIBLE);
				rowHolder.name.setText(guide.name);
				// The description is wrapped in an HTML page styled with the user's CSS. The base
				// URL is the guide's local folder, so relative links and images resolve to
				// downloaded files.
				if (guide != null && guide.description != null) {
					String desc = "<html><head><style type=\"text/css\">" + css + "</style></head>"
							+ "<body \">" + guide.description + "<div class=\"footer\" align=\"center\">" + " <br /> " + "</div></body></html>";
					rowHolder.description.loadDataWithBaseURL("file://" + guide.getGuidePath() + "/", desc, "text/html", "UTF-8",
							"file://" + guide.getGuidePath() + "/");
				}
				rowHolder.description.setVisibility(View.VISIBLE);
				rowHolder.description.setBackgroundColor(Color.TRANSPARENT);
				rowHolder.downloadscrollable.setVisibility(View.VISIBLE);
				rowHolder.clipCount.setText(String.format(_clipString, guide.mapItemsCount));

				// The size/price line is shown only for guides whose state is 0.
				rowHolder.headphonesizepriceline.setVisibility(guide.state == 0 ? View.VISIBLE
						: View.GONE);
				rowHolder.getButton.setVisibility(View.GONE);
				rowHolder.downloadGuide.setVisibility(View.VISIBLE);
				rowHolder.progressBar.setVisibility(View.GONE);
				rowHolder.nearby.setVisibility(View.GONE);
				// Prices under 0.001 count as free to absorb floating-point noise: 0.0 shows
				// "FREE", and 1.99 shows "$1.99".
				if (guide.price < 0.001) {
					rowHolder.price.setText("FREE");
				} else {
					rowHolder.price.setText("$"+String.valueOf(guide.price));
				}

				findViewById(R.id.downloadGuideButton).setOnClickListener(
						new View.OnClickListener(){
							public void onClick(View v) {
								onDownloadClick();
							}
						}
				);
				// Sent as a message rather than a direct call, so the dialog is closed only after
				// onResume returns and the filled views are on screen.
				openDownloadHandler.sendEmptyMessage(0);
			} catch (Exception e1) {
				Toast.makeText(this, "downloader had a problem. Please " + "restart application and try again"
						, Toast.LENGTH_LONG).show();
				openDownloadHandler.sendEmptyMessage(0);
				finish();
			}
		}
	}

	/**
	 * Holds the view references looked up in onResume so they can be filled in one place.
	 */
	private static class ViewHolder {
		TextView clipCount;
		TextView progress;
		TextView size;
		TextView price;

		Button getButton;
		Button downloadGuide;
		Button deleteButton;
		Button playButton;
		public Button stopButton;

		ImageView preview;
		ImageView nearby;
		
		RelativeLayout headphonesizepriceline;

		ScrollView downloadscrollable;
		WebView description;
		TextView wait;
		ProgressBar progressBar;
		TextView name;
		View separator;
		
		ProgressBar imageProgress;
	}
	
	/**
	 * With no dialog, creates a cancelable "Preparing Guide Download" dialog. With one that exists
	 * but is hidden, replaces it with a blank-message dialog. With one already showing, does
	 * nothing. Only Resources.NotFoundException is caught.
	 */
	private void activateProgressDialog() {
		try{
			if( _progressDialog == null){				
					_progressDialog = ProgressDialog.show(this,null, "Preparing Guide Download", true);
					_progressDialog.setCancelable(true);
				    _progressDialog.show();
			}
			else if(_progressDialog != null && _progressDialog.isShowing() == false){
				_progressDialog = ProgressDialog.show(this,null,"", true);
				
			}
		}catch(Resources.NotFoundException ex){
		  ex.printStackTrace();
		}
	}
	
	/**
	 * Bound to the main looper. Each message just closes the progress dialog, and any exception
	 * from that is printed.
	 */
	private final Handler openDownloadHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        try {
				stopProgressDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};

	protected void onDownloadClick() {
		prepareToGetGuide(guide);
	}
	
	/**
	 * Stamps applicationId 13 on the guide and passes it, with the maps choice, to the static
	 * GuidesListActivity.aGuidesListActivity. That reference must be non-null here. Then this
	 * screen finishes.
	 */
	private void downloadGuide(boolean withMaps) {
		guide.applicationId = 13;
		GuidesListActivity.aGuidesListActivity.getGuide(guide, withMaps);
		finish();
	}

	private void prepareToGetGuide(Guide guide) {
		activateProgressDialog();

		if (Config.DEBUG_MODE) {
			Log.e("GuideApp", "before getGuide free memory  - " + String.valueOf(Runtime.getRuntime().freeMemory())
				+ getClass().toString());
		}
		// An in-memory duplicate check comes first: a list entry with the same serverTripId, or
		// that id in tempTripIds, stops the request with a toast.
		if (_guidesDownloaded != null && !_guidesDownloaded.isEmpty()) {
			for (Guide tempGuide : _guidesDownloaded) {
				if (tempGuide.serverTripId == guide.serverTripId || tempTripIds.contains(guide.serverTripId)) {
					Toast.makeText(this,getResources().getString(R.string.guide_Already_downloaded), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Toast needs a Looper on the calling thread, so this worker prepares one before
				// the null-guide toast below.
				Looper.prepare();
				if (guide == null) {
					Toast.makeText(GuidesDownloadActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					ServiceLocator locator = ServiceLocator.getInstance();
					PreferencesManager service = locator.getService(PreferencesManager.class);
					FentarelClient client = locator.getService(FentarelClient.class);
					DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
					// The database checks run in order: downloaded or updated rows first, then
					// rows still downloading. Only when neither matches is the guide XML fetched.
					// _getGuideHandler then shows the confirmation dialogs on the UI thread.
					if (dbDispatcher.getCount(Guide.class, String.format(
							"serverTripId=%s AND userId=%s AND (state=%s OR state=%s)", guide.serverTripId,
							client.getLoggedUser().userId, Guide.STATE_DOWNLOADED, Guide.STATE_UPDATED)) > 0) {
						showMessage("This guide has been downloaded");
					} else if (dbDispatcher.getCount(Guide.class, String.format(
							"serverTripId=%s AND userId=%s AND state=%s", guide.serverTripId, client.getLoggedUser().userId,
							Guide.STATE_DOWNLOADING)) > 0) {
						showMessage("This guide is already being downloaded");
					} else {
						GuideXmlParser.INSTANCE.downloadGuideXml(guide, false);
						_getGuideHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		thread.start();
	}

	/** Closes the progress dialog and shows the message, on the UI thread */
	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				stopProgressDialog();
				Toast.makeText(GuidesDownloadActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	 /**
	  * Dismisses only a showing dialog and then nulls the field, so the next
	  * activateProgressDialog builds a fresh titled dialog. Errors are logged rather than thrown.
	  */
	 public void stopProgressDialog() {
		 try {
			 if (_progressDialog != null && _progressDialog.isShowing()){
			 _progressDialog.dismiss();
			 _progressDialog = null;
			 }
		 } catch (Throwable ex) {
			 Log.d("GuideApp", "Dismiss dialog failed", ex);
		 }
	 }
}
