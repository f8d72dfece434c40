/*
 * Robolectric tests of following users from their pages, run against a test server that AppFixture
 * starts with three users added before each test. A user logs in and follows or unfollows from a
 * user's page, from their own page and from the rows of the follow lists. Each check compares what
 * the screen shows with the server's own state. following() reads the follow state from the two
 * indicator views, row() drains the main looper so list rows exist, and follows() asks the server
 * through FentarelClient.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoListUserActivityTest {

	private FentarelServer server;
	/**
	 * Server ids of the three users added in setUp; each test decides who follows whom.
	 */
	private long ana, ben, carl;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, so follows made in one test never reach another.
		server = AppFixture.start();
		ana = server.addUser("ana", "tonga", "Ana", "Tupou");
		ben = server.addUser("ben", "tonga", "Ben", "Taufa");
		carl = server.addUser("carl", "tonga", "Carl", "Vea");
	}

	@Test
	public void followFromAPageShowsInTheCountsAndTheLists() throws Exception {
		// The guides list is kept because its menu opens the logged user's own page later.
		GuidesListActivity guides = AppFixture.logIn("ana", "tonga");
		PhotoListUserActivity page = openPage(ben);
		assertEquals("Ben Taufa", text(page, R.id.nametext));
		assertEquals("0", text(page, R.id.followersquantity));
		assertFalse(following(page));

		// One click has to change the indicators, the follower count (0 to 1) and the server's
		// list together.
		page.findViewById(R.id.followunfollow).performClick();
		assertTrue(following(page));
		assertEquals("1", text(page, R.id.followersquantity));
		assertEquals(Arrays.asList(ben), follows(ana));

		guides.findViewById(R.id.menuitemme1).performClick();
		PhotoListUserActivity me = (PhotoListUserActivity) AppFixture.next(guides);
		assertEquals("Ana Tupou", text(me, R.id.nametext));
		// The own page hides the follow button, and its following count shows the follow just
		// made.
		assertEquals(View.GONE, me.findViewById(R.id.followunfollow).getVisibility());
		assertEquals("1", text(me, R.id.followingquantity));
		me.findViewById(R.id.following).performClick();
		FollowActivity following = (FollowActivity) AppFixture.next(me);
		assertEquals(1, ((ListView) following.findViewById(R.id.followlist)).getCount());
		View row = row(following, 0);
		assertEquals("Ben Taufa", ((TextView) row.findViewById(R.id.fullname)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.follow).getVisibility());

		// Tapping a row's picture opens that user's page and finishes the list it came from.
		row.findViewById(R.id.imageblock).performClick();
		PhotoListUserActivity bensPage = (PhotoListUserActivity) AppFixture.next(following);
		assertTrue(following.isFinishing());
		assertEquals("Ben Taufa", text(bensPage, R.id.nametext));
		assertTrue(following(bensPage));
		bensPage.findViewById(R.id.followers).performClick();
		FollowersActivity followers = (FollowersActivity) AppFixture.next(bensPage);
		assertEquals("Ana Tupou", ((TextView) row(followers, 0).findViewById(R.id.fullname)).getText().toString());
	}

	/** Pages and rows show "following" exactly when the logged user follows that user on the server */
	@Test
	public void followStateIsTheLoggedUsersOnTheServer() throws Exception {
		server.addFollow(carl, ben);
		server.addFollow(ana, carl);
		AppFixture.logIn("ana", "tonga");
		PhotoListUserActivity page = openPage(ben);
		assertFalse(following(page));

		// Carl's row among Ben's followers shows whether Ana follows Carl; its buttons change that
		page.findViewById(R.id.followers).performClick();
		// The page's user has only one follower on the server, so row 0 is that follower.
		View carlsRow = row(AppFixture.next(page), 0);
		assertEquals("Carl Vea", ((TextView) carlsRow.findViewById(R.id.fullname)).getText().toString());
		assertEquals(View.VISIBLE, carlsRow.findViewById(R.id.follow).getVisibility());
		// The row's follow view shows while the logged user follows that row's user; pressing it
		// unfollows on the server and shows notfollow, and pressing notfollow follows again.
		carlsRow.findViewById(R.id.follow).performClick();
		assertEquals(View.VISIBLE, carlsRow.findViewById(R.id.notfollow).getVisibility());
		assertEquals(new ArrayList<Long>(), follows(ana));
		carlsRow.findViewById(R.id.notfollow).performClick();
		assertEquals(View.VISIBLE, carlsRow.findViewById(R.id.follow).getVisibility());
		assertEquals(Arrays.asList(carl), follows(ana));

		// followed elsewhere: the page shows the server's state, not the copy kept from the first visit
		server.addFollow(ana, ben);
		// A new page has to reload from the server: the count 2 is the follower added earlier plus
		// this follow, and unfollowing brings it to 1 while the other follow stays.
		page = openPage(ben);
		assertTrue(following(page));
		assertEquals("2", text(page, R.id.followersquantity));
		page.findViewById(R.id.followunfollow).performClick();
		assertFalse(following(page));
		assertEquals("1", text(page, R.id.followersquantity));
		assertEquals(Arrays.asList(carl), follows(ana));
	}

	/** A user's page as the postcards, the people lists and the search open it */
	private static PhotoListUserActivity openPage(long userId) {
		// The page learns its user only from the long "userid" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoListUserActivity.class).putExtra("userid", userId);
		return Robolectric.buildActivity(PhotoListUserActivity.class, intent).setup().get();
	}

	private static View row(Activity list, int position) {
		// Rows are built through the main looper; idling it first makes the rows exist before
		// getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) list.findViewById(R.id.followlist)).getChildAt(position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean following(Activity page) {
		// Following only when the on indicator shows and the off one doesn't; if both show, this
		// counts as not following.
		return page.findViewById(R.id.followingon).getVisibility() == View.VISIBLE
				&& page.findViewById(R.id.followingoff).getVisibility() != View.VISIBLE;
	}

	/** The ids of the users that the user follows, from the server */
	private static ArrayList<Long> follows(long userId) {
		ArrayList<Long> result = new ArrayList<Long>();
		// Reads the first 100 follows from offset 0, which covers the few follows these tests
		// make.
		for (User user : ServiceLocator.getInstance().getService(FentarelClient.class).getFollows(userId, 0, 100))
			result.add(user.userId);
		return result;
	}
}
