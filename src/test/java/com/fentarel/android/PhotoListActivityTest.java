/*
 * Robolectric tests of PhotoListActivity's three columns: list1 public postcards, list2 those of
 * followed users, and list3 the user's own. setUp registers ana and sione; open logs ana in before
 * building the activity, because the columns load for the logged user. The columns fill
 * asynchronously, so tests wait on their counts. They then check order, paging by ten,
 * placeholders for empty columns, the offline error, the tap that opens the large list, and
 * sorting of locally stored breadcrumbs.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {

	private FentarelServer server;
	private FentarelClient client;
	private long ana;
	private long sione;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		ana = server.addUser("ana", "secret", "Ana", "Tupou");
		sione = server.addUser("sione", "secret", "Sione", "Fifita");
		client = ServiceLocator.getInstance().getService(FentarelClient.class);
	}

	private PhotoListActivity open() {
		client.login("ana", "secret");
		return Robolectric.buildActivity(PhotoListActivity.class).setup().get();
	}

	private static long[] imageIds(ListView list) {
		ListAdapter adapter = list.getAdapter();
		long[] result = new long[adapter.getCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Breadcrumb) adapter.getItem(i)).imageId;
		return result;
	}

	@Test
	public void columnsAreFilledByTypeNewestFirstAndPagedByTen() throws Exception {
		// Ana follows sione but not tevita; tevita and ana's second postcard pass 0 where the
		// others pass 1.
		long tevita = server.addUser("tevita", "secret", "Tevita", "Vea");
		server.addFollow(ana, sione);
		server.addBreadcrumb(tevita, "Friends only", "Vava'u", -18.65, -173.98, 0, AppFixture.png(40, 30));
		long[] sioneIds = new long[11];
		for (int i = 0; i < sioneIds.length; i++)
			sioneIds[i] = server.addBreadcrumb(sione, "Sione " + i, "Tonga", -21.1, -175.2, 1, AppFixture.png(40, 30));
		long anaFirst = server.addBreadcrumb(ana, "Ana 1", "Tonga", -21.1, -175.2, 1, AppFixture.png(40, 30));
		long anaSecond = server.addBreadcrumb(ana, "Ana 2", "Tonga", -21.1, -175.2, 0, AppFixture.png(40, 30));

		PhotoListActivity activity = open();
		final ListView publicList = (ListView) activity.findViewById(R.id.list1);
		final ListView networkList = (ListView) activity.findViewById(R.id.list2);
		final ListView myList = (ListView) activity.findViewById(R.id.list3);
		AppFixture.waitFor(() -> publicList.getCount() >= 10 && networkList.getCount() >= 10 && myList.getAdapter() != null);

		// The first page holds 10 entries, newest first: anaFirst, then sione's newest; anaSecond,
		// newer but added with 0, is not in this column.
		assertEquals(10, publicList.getCount());
		assertEquals(anaFirst, ((Breadcrumb) publicList.getAdapter().getItem(0)).breadcrumbId);
		assertEquals(sioneIds[10], ((Breadcrumb) publicList.getAdapter().getItem(1)).breadcrumbId);
		// The network column holds only sione's postcards, because ana follows only him.
		assertEquals(10, networkList.getCount());
		for (int i = 0; i < 10; i++)
			assertEquals(sione, ((Breadcrumb) networkList.getAdapter().getItem(i)).userId);
		// The own column holds both of ana's postcards, newest first.
		assertEquals(2, myList.getCount());
		assertEquals(anaSecond, ((Breadcrumb) myList.getAdapter().getItem(0)).breadcrumbId);
		assertEquals(anaFirst, ((Breadcrumb) myList.getAdapter().getItem(1)).breadcrumbId);

		// scrolled to the end, each column loads the next ten
		publicList.setSelection(9);
		networkList.setSelection(9);
		AppFixture.waitFor(() -> publicList.getCount() == 12 && networkList.getCount() == 11);
		assertEquals(sioneIds[0], ((Breadcrumb) publicList.getAdapter().getItem(11)).breadcrumbId);
		assertEquals(sioneIds[0], ((Breadcrumb) networkList.getAdapter().getItem(10)).breadcrumbId);
	}

	@Test
	public void emptyColumnsShowPlaceholdersAndNoNetworkShowsTheError() throws Exception {
		PhotoListActivity activity = open();
		final ListView networkList = (ListView) activity.findViewById(R.id.list2);
		final ListView myList = (ListView) activity.findViewById(R.id.list3);
		AppFixture.waitFor(() -> networkList.getCount() > 0 && myList.getAdapter() != null);
		// With no postcards the public column is empty, while the other two get placeholder
		// entries with image ids 888 and 999, and 777.
		assertEquals(0, ((ListView) activity.findViewById(R.id.list1)).getCount());
		assertEquals("[888, 999]", Arrays.toString(imageIds(networkList)));
		assertEquals("[777]", Arrays.toString(imageIds(myList)));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With neither Wi-Fi nor mobile network info the device is offline, so a new activity
		// shows the network error toast.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		final PhotoListActivity offline = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		AppFixture.waitFor(() -> offline.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tappingALoadedThumbnailOpensTheLargeListAtThatPostcard() throws Exception {
		// Six postcards by sione fill one page of the public column.
		long[] ids = new long[6];
		for (int i = 0; i < ids.length; i++)
			ids[i] = server.addBreadcrumb(sione, "Sione " + i, "Tonga", -21.1, -175.2, 1, AppFixture.png(40, 30));
		PhotoListActivity activity = open();
		final ListView publicList = (ListView) activity.findViewById(R.id.list1);
		AppFixture.waitFor(() -> publicList.getCount() == 6);
		final Breadcrumb third = (Breadcrumb) publicList.getAdapter().getItem(2);
		// The tap is made only once the third thumbnail's image is cached.
		AppFixture.waitFor(() -> BitmapManager.INSTANCE.hasImage(third.imageId));

		publicList.getChildAt(2).findViewById(R.id.imageCell).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LargePhotoListActivity.class.getName(), next.getComponent().getClassName());
		// Newest first, row 2 of the six is ids[5 - 2], so ids[3].
		assertEquals(ids[3], next.getLongExtra("breadcrumbid", 0));
		LargePhotoListActivity large = Robolectric.buildActivity(LargePhotoListActivity.class, next).setup().get();
		ListView largeList = (ListView) large.findViewById(R.id.largephotolist);
		assertEquals(6, largeList.getCount());
		// The large list holds the same six postcards and opens scrolled to row 2.
		assertEquals(2, largeList.getFirstVisiblePosition());
	}

	@Test
	public void myColumnIsSortedNewestFirst() throws Exception {
		// Three breadcrumbs with ids 1 to 3 and timestamps 1000 to 1002 are stored locally through
		// App.putUserBreadcrumbs, without the server.
		ArrayList<Breadcrumb> mine = new ArrayList<Breadcrumb>();
		for (int i = 0; i < 3; i++) {
			Breadcrumb breadcrumb = new Breadcrumb();
			breadcrumb.userId = ana;
			breadcrumb.breadcrumbId = i + 1;
			breadcrumb.timestamp = 1000 + i;
			mine.add(breadcrumb);
		}
		App.putUserBreadcrumbs(mine);

		PhotoListActivity activity = open();
		final ListView myList = (ListView) activity.findViewById(R.id.list3);
		AppFixture.waitFor(() -> myList.getAdapter() != null);
		// Newest first puts them in the order 3, 2, 1.
		assertEquals(3, ((Breadcrumb) myList.getAdapter().getItem(0)).breadcrumbId);
		assertEquals(2, ((Breadcrumb) myList.getAdapter().getItem(1)).breadcrumbId);
		assertEquals(1, ((Breadcrumb) myList.getAdapter().getItem(2)).breadcrumbId);
	}
}
