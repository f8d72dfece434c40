/*
 * Shows the settings screen with a custom title bar, a row that opens SettingsSearchFentarel, and,
 * only when Config.isFentarel() is true, two checkboxes tied to boolean preferences. Each checkbox
 * starts from its stored value in PreferencesManager and writes its new state back on change.
 * Toggling the location box also calls updateServerSettings to push that value to the server.
 * onStart and onStop report visibility to EasyTracker.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

public class SettingsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		final PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		
		// requestWindowFeature must precede setContentView, and setFeatureInt must follow it, or
		// the custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settingsactivitysmall);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		
		RelativeLayout searchhummba = (RelativeLayout)findViewById(R.id.searchhummba);
		
		searchhummba.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent anIntent = new Intent();
				anIntent.setClass(SettingsActivity.this, SettingsSearchFentarel.class);
				startActivity(anIntent);

			}
		});
		
		// When this is false, no listeners are attached, so neither preference can change from
		// this screen.
		if(Config.isFentarel()){
			CheckBox publishLocationCheckbox = (CheckBox)findViewById(R.id.publishlocationcheckbox);
			publishLocationCheckbox.setChecked(preferences.getBoolean("facebook_update_position", true));
			publishLocationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					preferences.setBoolean("facebook_update_position", isChecked);
					updateServerSettings();
				}
			});
			
			CheckBox autoLoginCheckbox = (CheckBox) findViewById(R.id.autoLoginCheckbox);
			autoLoginCheckbox.setChecked(preferences.getBoolean("fentarel_auto_login", false));
			autoLoginCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					preferences.setBoolean("fentarel_auto_login", isChecked);
				}
			});
		}
		
	}
	
	@Override
	public void onStart() {
	
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Reads the stored "facebook_update_position" flag on the calling thread, after the checkbox
	 * listener has saved it, then sends it with two fixed false values through saveUserSettings on
	 * a new thread so the UI is not blocked; nothing is reported back.
	 */
	protected void updateServerSettings() {
		
		final ServiceLocator locator = ServiceLocator.getInstance();
		final PreferencesManager pf = locator.getService(PreferencesManager.class);
		final FentarelClient client = locator.getService(FentarelClient.class);
		
		final boolean fbStatus = pf.getBoolean("facebook_update_position", true);
		
		Thread thread = new Thread(new Runnable() {
			
			public void run() {

				client.saveUserSettings(fbStatus, false, false);
			}
		});
		
		thread.start();
	}
}
