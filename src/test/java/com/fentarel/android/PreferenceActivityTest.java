/*
 * Robolectric test of the settings screen. It checks that the screen starts with the defaults and
 * writes each choice to PreferencesManager under the keys the assertions read. It also checks that
 * a newly built screen shows the stored choices again.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fentarel.android.core.PreferencesManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.guide.tonga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	@Test
	public void theChoicesAreStoredUnderTheKeysTheAppReads() throws Exception {
		AppFixture.start();
		PreferencesManager preferences = ServiceLocator.getInstance().getService(PreferencesManager.class);
		PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Spinner updatePosition = (Spinner) screen.findViewById(R.id.updatePositionSpinner);
		CheckBox centerOnMap = (CheckBox) screen.findViewById(R.id.centerOnMapCheckbox);
		CheckBox offlineMaps = (CheckBox) screen.findViewById(R.id.offlinemapscheckbox);
		// the defaults the map and the position service use
		assertEquals(0, updatePosition.getSelectedItemPosition());
		assertTrue(centerOnMap.isChecked());
		assertFalse(offlineMaps.isChecked());

		// The spinner reports its selection through the main looper, so the looper is idled before
		// the stored value is read.
		updatePosition.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		centerOnMap.performClick();
		offlineMaps.performClick();
		// Each read passes the opposite of the expected value as its default, so a missing key
		// fails the assertion: the update position defaults to 0 against an expected 2.
		assertEquals(2, preferences.getInt("update_position", 0));
		assertFalse(preferences.getBoolean("center_on_map", true));
		assertTrue(preferences.getBoolean("offline maps", false));

		// A second screen has to show the stored values, not its defaults.
		screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertEquals(2, ((Spinner) screen.findViewById(R.id.updatePositionSpinner)).getSelectedItemPosition());
		assertFalse(((CheckBox) screen.findViewById(R.id.centerOnMapCheckbox)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.offlinemapscheckbox)).isChecked());
	}
}
