package com.fentarel.android.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentarel.android.AppFixture;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FentarelClientTest {

	private FentarelServer server;
	private FentarelClient client;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		server.addUser("ana", "secret", "Ana", "Tupou");
		client = ServiceLocator.getInstance().getService(FentarelClient.class);
	}

	@Test
	public void aWrongPasswordIsNoNetworkErrorButAnUnreachableServerIs() {
		assertNull(client.login("ana", "wrong"));
		assertFalse(client.hasNetworkError());

		server.stop();
		assertNull(client.login("ana", "secret"));
		assertTrue(client.hasNetworkError());
		assertFalse(client.hasLoggedIn());
		client.clearNetworkErrors();
		assertFalse(client.hasNetworkError());
	}
}
