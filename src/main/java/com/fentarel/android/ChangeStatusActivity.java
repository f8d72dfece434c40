/*
 * Prefills the status field from the logged user when FentarelClient has one, and sends a trimmed,
 * non-blank status on a background thread. The dialog closes at once without waiting for the
 * server's answer.
 */
package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

/**
 * Dialog where the user writes his status; OK sends it to the server, Cancel closes
 */
public class ChangeStatusActivity extends Activity {

	private EditText statusEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_status_dialog);

		statusEdit = (EditText) findViewById(R.id.statusEdit);
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		// Both checks guard the prefill: with no client or no logged user, the field starts empty.
		if (client != null && client.getLoggedUser() != null)
			statusEdit.setText(client.getLoggedUser().status);

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String status = statusEdit.getText().toString().trim();
				if (status.length() > 0)
					saveStatus(status);
				// finish runs even when nothing was sent, so a blank entry acts like Cancel.
				finish();
			}
		});

		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void saveStatus(final String status) {

		final FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);

		// The network call blocks, so it runs off the UI thread. The thread outlives the closed
		// dialog, and the logged user's status changes only if the server accepts the new text.
		Thread thread = new Thread(new Runnable() {

			public void run() {

				client.saveStatus(status);
			}
		});

		thread.start();
	}
}
