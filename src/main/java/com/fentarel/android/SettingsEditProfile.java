/*
 * Shows the settingseditprofile layout under the shared customtitlebar title; the title feature is
 * requested before setContentView, and there is no further logic.
 */
package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fentarel.guide.tonga.R;

public class SettingsEditProfile extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settingseditprofile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
	}
}
