/*
 * Lists the guides returned by FentarelClient.searchGuides. onCreate builds the criteria either
 * from a SearchCriteria parcel or from the country and language extras. search then asks the
 * server on a worker thread and passes the result back to the UI thread, which appends it to
 * _guides, the same list the GuidesAdapter was built on. The adapter reports the download command
 * through onCommand, which stores the guide once for the logged user and opens
 * GuidesDownloadActivity with the guide's server trip id.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fentarel.android.adapters.GuidesAdapter;
import com.fentarel.android.core.ICommandListener;
import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.SearchCriteria;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Guide;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * The guides found by FindGuidesActivity (extras countryId, languageId, keywords, or isSearchNear = 1) or by the
 * criteria of FilterActivity (extra "filter result"); getting one opens its detail
 */
public class GuidesSerchResultActivity extends Activity implements ICommandListener {

	private final ArrayList<Guide> _guides = new ArrayList<Guide>();
	private GuidesAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guides_search_result_activity);
		_adapter = new GuidesAdapter(this, _guides, this);
		((ListView) findViewById(R.id.guideList)).setAdapter(_adapter);

		Intent intent = getIntent();
		SearchCriteria criteria = intent.getParcelableExtra(FilterActivity.RESULT_KEY);
		if (criteria == null) {
			criteria = new SearchCriteria();
			// A missing extra leaves the id at -1.
			criteria.CountryId = intent.getIntExtra("countryId", -1);
			criteria.LanguageId = intent.getIntExtra("languageId", -1);
		}
		// The last known position is passed only when isSearchNear is 1. That position can still
		// be null, and then no coordinates are sent, so the search is not limited by place.
		search(criteria, intent.getStringExtra("keywords"),
				intent.getIntExtra("isSearchNear", 0) == 1 ? PositionService._currentLocation : null);
	}

	/** Asks the server on a thread and lists what it finds */
	private void search(final SearchCriteria criteria, final String keywords, final Location position) {
		new Thread(new Runnable() {

			public void run() {
				final ArrayList<Guide> guides = ServiceLocator.getInstance().getService(FentarelClient.class)
						.searchGuides(criteria, keywords, position);
				runOnUiThread(new Runnable() {

					public void run() {
						// Results are appended to the list rather than replacing it. searchGuides
						// never returns null, so guides.isEmpty below cannot throw.
						_guides.addAll(guides);
						_adapter.notifyDataSetChanged();
						// An empty answer shows the zero-results view, and so does a failed
						// request, because it also yields an empty list.
						findViewById(R.id.zeroResults).setVisibility(guides.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Commands that carry no data are ignored.
	 */
	public void onCommand(int command) {
	}

	/** Get: the guide is stored for the logged user (unless it is already) and its detail opens */
	public void onCommand(int command, Object data) {
		if (command != GuidesAdapter.COMMAND_DOWNLOAD)
			return;
		Guide guide = (Guide) data;
		ServiceLocator locator = ServiceLocator.getInstance();
		DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
		int userId = locator.getService(FentarelClient.class).getLoggedUser().id;
		// The count keeps one local row per trip and user. For example, if trip 42 is already
		// saved for user 7, the count is 1 and the save is skipped, but the detail screen still
		// opens.
		if (dbDispatcher.getCount(Guide.class, String.format("serverTripId=%s and userId=%s", guide.serverTripId,
				userId)) == 0) {
			guide.userId = userId;
			guide.state = Guide.STATE_NONE;
			dbDispatcher.save(guide);
		}
		startActivity(new Intent(this, GuidesDownloadActivity.class).putExtra("tripId", guide.serverTripId));
	}
}
