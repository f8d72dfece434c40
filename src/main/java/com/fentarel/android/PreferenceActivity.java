/*
 * Binds three controls to keys in PreferencesManager. Each control is set from the stored value
 * when the screen opens and writes every change straight back with a commit, so there is no save
 * button and the activity keeps no state of its own.
 */
package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.guide.tonga.R;

/**
 * Preferences of the maps and of the position upload: how often the position is sent
 * ("update_position", 0 = 5 min, 1 = 30 min, 2 = 2 h, 3 = never), centring the map on the user
 * ("center_on_map") and offline maps ("offline maps")
 */
public class PreferenceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);

		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title bar to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.preferences_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);

		Spinner updatePositionSpinner = (Spinner) findViewById(R.id.updatePositionSpinner);
		// The stored int is the spinner's position, so the order of the spinner's entries must
		// match the meanings 0 to 3; the default 0 selects the first entry.
		updatePositionSpinner.setSelection(preferences.getInt("update_position", 0));
		// The listener is attached after setSelection. If the spinner reports the initial
		// selection when it lays out, it only writes back the value it just read.
		updatePositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				preferences.setInt("update_position", position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		CheckBox centerOnMapCheckbox = (CheckBox) findViewById(R.id.centerOnMapCheckbox);
		// When nothing is stored yet, centring defaults to on and offline maps to off.
		centerOnMapCheckbox.setChecked(preferences.getBoolean("center_on_map", true));
		centerOnMapCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.setBoolean("center_on_map", isChecked);
			}
		});

		CheckBox offlineMapsCheckbox = (CheckBox) findViewById(R.id.offlinemapscheckbox);
		offlineMapsCheckbox.setChecked(preferences.getBoolean("offline maps", false));
		// The key contains a space, and anything that reads this setting must use exactly the same
		// string.
		offlineMapsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.setBoolean("offline maps", isChecked);
			}
		});
	}
}
