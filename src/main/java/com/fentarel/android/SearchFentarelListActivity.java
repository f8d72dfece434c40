/*
 * Searches users on a worker thread and lists them by full name and user name. Two lists run side
 * by side: _users holds the User objects and the adapter holds their display strings. showUsers
 * fills both in the same order, so the position of a tapped row picks the matching user, whose
 * userId goes to PhotoListUserActivity as the extra userid.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Finds users by name or user name on the server and opens the chosen user's page
 */
public class SearchFentarelListActivity extends Activity {

	private EditText _searchString;
	private ArrayAdapter<String> _adapter;
	private final ArrayList<User> _users = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.searchhummbalistactivity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);

		_searchString = (EditText) findViewById(R.id.searchString);
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.searchhummbalist);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent anIntent = new Intent();
				anIntent.setClass(SearchFentarelListActivity.this, PhotoListUserActivity.class);
				// Relies on _users and the adapter having the same length and order.
				anIntent.putExtra("userid", _users.get(position).userId);
				startActivity(anIntent);
			}
		});

		Button searchButton = (Button) findViewById(R.id.searchuser);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		final String keywords = _searchString.getText().toString().trim();
		// Blank input sends no request.
		if (keywords.length() == 0)
			return;
		final FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();

		new Thread(new Runnable() {

			public void run() {
				// Reset before the request, so the flag read afterwards belongs to this search.
				client.clearNetworkErrors();
				final ArrayList<User> users = client.searchUsers(keywords);
				runOnUiThread(new Runnable() {

					public void run() {
						// showUsers runs on the UI thread because it changes the adapter and shows
						// toasts.
						showUsers(keywords, users, client.hasNetworkError());
					}
				});
			}
		}).start();
	}

	private void showUsers(String keywords, ArrayList<User> users, boolean networkError) {
		// Both lists are cleared and refilled together to keep their positions aligned. A failed
		// search leaves them empty, because searchUsers returns an empty list on failure.
		_users.clear();
		_users.addAll(users);
		_adapter.clear();
		for (User user : users)
			_adapter.add(user.fullName + " (" + user.userName + ")");
		// A network error takes precedence over the zero-results message, since a failure also
		// produces an empty list.
		if (networkError)
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
		else if (users.isEmpty())
			Toast.makeText(this, getString(R.string.zero_results_for_search_template, keywords), Toast.LENGTH_LONG).show();
	}
}
