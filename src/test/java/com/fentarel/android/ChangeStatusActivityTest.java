/*
 * Checks the status dialog against the server replacement. A status typed with surrounding spaces
 * reaches both the server and the logged user trimmed, reopening the dialog shows the current
 * status, and blank text changes nothing. The client logs in directly, without the splash screen.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeStatusActivityTest {

	/**
	 * Opens a new dialog, types the status and presses OK. The dialog must be finishing after the
	 * click whatever the text, blank included.
	 */
	private static ChangeStatusActivity enter(String status) {
		ChangeStatusActivity dialog = Robolectric.buildActivity(ChangeStatusActivity.class).setup().get();
		((EditText) dialog.findViewById(R.id.statusEdit)).setText(status);
		dialog.findViewById(R.id.okButton).performClick();
		assertTrue(dialog.isFinishing());
		return dialog;
	}

	@Test
	public void theStatusReachesTheServerAndAnEmptyOneIsNotSent() throws Exception {
		FentarelServer server = AppFixture.start();
		long userId = server.addUser("ana", "secret", "Ana", "Tupou");
		FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
		client.login("ana", "secret");

		// The surrounding spaces check that the status is trimmed before it is sent, since the
		// later checks compare with the trimmed text.
		enter("  At the beach ");
		// the logged user takes the status once the server has answered
		AppFixture.waitFor(() -> "At the beach".equals(client.getLoggedUser().status));
		assertEquals("At the beach", client.getUser(userId).status);

		ChangeStatusActivity dialog = Robolectric.buildActivity(ChangeStatusActivity.class).setup().get();
		assertEquals("At the beach", ((EditText) dialog.findViewById(R.id.statusEdit)).getText().toString());
		// the dialog decides on the click: blank text starts no request
		enter("   ");
		// Both the server's copy and the logged user's copy must still hold the earlier status.
		assertEquals("At the beach", client.getUser(userId).status);
		assertEquals("At the beach", client.getLoggedUser().status);
	}
}
