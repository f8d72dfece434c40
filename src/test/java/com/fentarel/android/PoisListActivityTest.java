/*
 * Robolectric tests of the POI list opened from the guide map that GuidesMapActivityTest.openGuide
 * prepares. They cover the search, the category filter, a row's play button with the player bar, a
 * list with no guide, and the options menu. setUp waits until the three POIs are shown as rows.
 * names() waits until every adapter item has a row and then joins the item names in adapter order,
 * so the result of a filter is compared as one string.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.core.PlayerService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.guide.tonga.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PoisListActivityTest {

	private PoisListActivity list;
	/**
	 * The list's ListView, read by names() and the tests.
	 */
	private ListView items;

	@Before
	public void setUp() throws Exception {
		GuidesMapActivity map = GuidesMapActivityTest.openGuide();
		map.findViewById(R.id.listButton).performClick();
		list = Robolectric.buildActivity(PoisListActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		items = list.getListView();
		// The adapter is filled asynchronously; three rows means all three POIs are shown.
		AppFixture.waitFor(() -> items.getAdapter() != null && items.getChildCount() == 3);
	}

	private String names() throws Exception {
		// After a filter the rows can lag behind the adapter, so the wait lasts until the two
		// counts match.
		AppFixture.waitFor(() -> items.getChildCount() == items.getAdapter().getCount());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			names.append(names.length() == 0 ? "" : ",").append(((MapItem) items.getAdapter().getItem(i)).name);
		return names.toString();
	}

	@Test
	public void searchAndCategoriesFilterTheList() throws Exception {
		assertEquals("Ha'atafu,Basilica,Lagoon", names());
		EditText search = (EditText) list.findViewById(R.id.searchpoi);
		// Tapping the field shows the cancel button.
		search.performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.cancelButton).getVisibility());
		search.setText("church");
		// The search runs on the Done action. "church" is in none of the names, yet Basilica
		// matches, so the search looks beyond names.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppFixture.waitFor(() -> items.getAdapter().getCount() == 1);
		assertEquals("Basilica", names());
		// Cancel clears the field and brings back all three POIs.
		list.findViewById(R.id.cancelButton).performClick();
		AppFixture.waitFor(() -> items.getAdapter().getCount() == 3);
		assertEquals("", search.getText().toString());

		list.findViewById(R.id.filterButton).performClick();
		ListView categories = (ListView) list.findViewById(R.id.categoryList);
		assertEquals(View.VISIBLE, categories.getVisibility());
		AppFixture.waitFor(() -> categories.getChildCount() == 3);
		// Choosing category position 1 leaves only Basilica, and the toast text shows the chosen
		// category's name.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		assertEquals("Basilica", names());
		assertEquals("Beaches", ((TextView) list.findViewById(R.id.toasttext)).getText().toString());
	}

	@Test
	public void aRowsPlayButtonPlaysItsClipAndOpensTheDetail() throws Exception {
		MapItem beach = PlayerService._currentGuide.mapItems.get(0);
		// The clip is the item's id plus ".mp3" in the guide's file folder; ShadowMediaPlayer
		// needs its info registered first, here 60000 ms long with no preparation delay.
		String clip = new File(PlayerService._currentGuide.getFilePath(), beach.mapItemId + ".mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		items.getChildAt(0).findViewById(R.id.playButton).performClick();
		assertEquals(PoiDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		PlayerService player = ServiceLocator.getInstance().getService(PlayerService.class);
		AppFixture.waitFor(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
		assertSame(beach, player.getCurrentTrack());
		assertEquals(7000, new File(clip).length());
		assertEquals("Ha'atafu", ((TextView) list.findViewById(R.id.clipName)).getText().toString());

		// the player's seek bar, pause, play and stop
		View playerView = list.findViewById(R.id.rootPlayerLayout);
		SeekBar seekbar = (SeekBar) playerView.findViewById(R.id.seekbar);
		// Progress 50 is expected to seek to at least 30000 ms of the 60000 ms clip;
		// onStopTrackingTouch is called directly because setProgress doesn't raise touch
		// callbacks.
		seekbar.setProgress(50);
		list.onStopTrackingTouch(seekbar);
		AppFixture.waitFor(() -> player.mediaPlayer.getCurrentPosition() >= 30000);
		// The same button pauses and then plays again.
		playerView.findViewById(R.id.playButton).performClick();
		assertTrue(player.isPaused() && !player.mediaPlayer.isPlaying());
		playerView.findViewById(R.id.playButton).performClick();
		assertTrue(player.mediaPlayer.isPlaying());
		// Stop ends playback and hides the whole player bar.
		playerView.findViewById(R.id.stopButton).performClick();
		assertTrue(!player.isPlaying() && !player.mediaPlayer.isPlaying());
		assertEquals(View.GONE, playerView.getVisibility());
	}

	@Test
	public void theListOpensWithoutAGuide() throws Exception {
		// Clears the current guide, so the list starts with none; the filter must not fail, and
		// the adapter stays empty.
		ServiceLocator.getInstance().getService(PlayerService.class).reset();
		PoisListActivity activity = Robolectric.buildActivity(PoisListActivity.class).setup().get();
		activity.findViewById(R.id.filterButton).performClick();
		ListView empty = activity.getListView();
		AppFixture.waitFor(() -> empty.getAdapter() != null);
		assertEquals(0, empty.getAdapter().getCount());
	}

	@Test
	public void theMenuOpensStatusPostcardsSettingsAndHelp() {
		// Menu item ids, each paired by index with the screen it has to start.
		int[] items = { 110, 103, 104, 177 };
		Class<?>[] screens = { ChangeStatusActivity.class, BreadcrumbsMapActivity.class, PreferenceActivity.class,
				InfoActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(list).clickMenuItem(items[i]);
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
	}
}
