/*
 * Shows the settingssearchhummba layout under the shared custom title bar and makes its
 * namesandusernames row open SearchFentarelListActivity when tapped.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.fentarel.guide.tonga.R;

public class SettingsSearchFentarel extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settingssearchhummba);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		
		RelativeLayout namesAndUsernames = (RelativeLayout)findViewById(R.id.namesandusernames);
		
		// The row is a plain RelativeLayout, so this listener makes the whole row act as a button;
		// this activity does not finish, so Back returns here.
		namesAndUsernames.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent anIntent = new Intent();
				anIntent.setClass(SettingsSearchFentarel.this, SearchFentarelListActivity.class);
				startActivity(anIntent);

			}
		});
	}
}
