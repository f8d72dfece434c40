/*
 * Robolectric tests of the full-size postcard list. setUp creates two users, adds one postcard by
 * sione with one comment, and logs in as ana; open builds the list the way a profile would, from
 * the selection, userId and breadcrumbid extras. The rows fill asynchronously with the author, a
 * place from the TongaGeocoder shadow and the image, so the tests poll with AppFixture.waitFor,
 * reading the first row through text. openComments waits for a new dialog that holds the comments
 * list.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.core.BitmapManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.model.Comment;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TongaGeocoder.class)
public class LargePhotoListActivityTest {

	private FentarelServer server;
	private FentarelClient client;
	private long sione;
	private long postcard;

	@Before
	public void setUp() throws Exception {
		server = AppFixture.start();
		server.addUser("ana", "secret", "Ana", "Tupou");
		sione = server.addUser("sione", "secret", "Sione", "Fifita");
		postcard = server.addBreadcrumb(sione, "Sunset at the wharf", "Tonga", -21.131, -175.197, 1, AppFixture.png(40, 30));
		server.addBreadcrumbComment(postcard, sione, "Malo e lelei");
		client = ServiceLocator.getInstance().getService(FentarelClient.class);
		client.login("ana", "secret");
	}

	/** Sione's postcards, as his profile opens them */
	private LargePhotoListActivity open() {
		// The list is for the user in "userId" and opens at the postcard in "breadcrumbid".
		Intent intent = new Intent().putExtra("selection", 4).putExtra("userId", sione).putExtra("breadcrumbid", postcard);
		return Robolectric.buildActivity(LargePhotoListActivity.class, intent).setup().get();
	}

	@Test
	public void rowsShowPhotoAuthorPlaceAndCommentsAndOpenTheAuthorAndThePhoto() throws Exception {
		LargePhotoListActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.largephotolist);
		// The adapter's items exist before the rows are drawn, so the first item is already the
		// postcard.
		final Breadcrumb breadcrumb = (Breadcrumb) list.getAdapter().getItem(0);
		// A row is complete only when the author's name, the geocoded place and the image are all
		// in; the image is cached under imageId plus 10000000.
		AppFixture.waitFor(() -> "sione".equals(text(list, R.id.nametext))
				&& "Nuku'alofa, Tonga".equals(text(list, R.id.placetext))
				&& BitmapManager.INSTANCE.hasImage(breadcrumb.imageId + 10000000));
		// The count comes from the single comment added in setUp.
		assertEquals("1", text(list, R.id.commentcountnr));
		// The 40x30 PNG is shown scaled to 350 pixels wide.
		AppFixture.waitFor(() -> ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.photo))
				.getDrawable()).getBitmap().getWidth() == 350);

		list.getChildAt(0).findViewById(R.id.photo).performClick();
		assertEquals(LargePhotoViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The clicked breadcrumb is left in the static currentBreadcrumb, where the viewer reads
		// it.
		assertSame(breadcrumb, LargePhotoListActivity.currentBreadcrumb);

		// The author section opens the profile with the lowercase "userid" extra, not the "userId"
		// this list was opened with, and finishes the list.
		list.getChildAt(0).findViewById(R.id.usersection).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoListUserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(sione, profile.getLongExtra("userid", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRowsPlaceIsLookedUpOnceAndAListWithoutAUserCloses() throws Exception {
		final ListView list = (ListView) open().findViewById(R.id.largephotolist);
		AppFixture.waitFor(() -> "Nuku'alofa, Tonga".equals(text(list, R.id.placetext)));
		// no new look-up once the rows have their place
		long end = System.currentTimeMillis() + 1000;
		AppFixture.waitFor(() -> System.currentTimeMillis() > end);
		int calls = TongaGeocoder.calls.get();
		AppFixture.waitFor(() -> System.currentTimeMillis() > end + 1000);
		assertEquals(calls, TongaGeocoder.calls.get());

		// Without a userId the list finishes straight after setup.
		Intent intent = new Intent().putExtra("selection", 4);
		assertTrue(Robolectric.buildActivity(LargePhotoListActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void aNewCommentIsSentAndThenListed() throws Exception {
		LargePhotoListActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.largephotolist);
		Dialog dialog = openComments(list);
		ListView comments = (ListView) dialog.findViewById(R.id.commentsListView);
		// The dialog lists the one comment from setUp; getView builds a row, so the "First Last at
		// date" format can be checked.
		assertEquals(1, comments.getCount());
		Comment comment = (Comment) comments.getAdapter().getItem(0);
		assertEquals("Malo e lelei", comment.content);
		assertNotNull(comment.date);
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("Malo e lelei", ((TextView) row.findViewById(R.id.commentCell)).getText().toString());
		assertEquals("Sione Fifita at " + comment.date, ((TextView) row.findViewById(R.id.dateAndNameCell)).getText().toString());

		((EditText) dialog.findViewById(R.id.commentEdit)).setText("Beautiful");
		// Sending closes the dialog at once; the comment reaches the server in the background, so
		// the test polls for a second comment there.
		dialog.findViewById(R.id.leaveCommentButton).performClick();
		assertFalse(dialog.isShowing());
		AppFixture.waitFor(() -> client.getBreadcrumbComments(postcard).size() == 2);

		comments = (ListView) openComments(list).findViewById(R.id.commentsListView);
		assertEquals(2, comments.getCount());
		// Reopening fetches the list again, and the new comment comes last, under the logged-in
		// user's name.
		assertEquals("Beautiful", ((Comment) comments.getAdapter().getItem(1)).content);
		assertEquals("Ana Tupou", ((Comment) comments.getAdapter().getItem(1)).author);
	}

	private static Dialog openComments(ListView list) throws Exception {
		// Remembering the latest dialog lets the wait tell a new dialog from an old one; it also
		// waits for the comments list, which appears only once the comments arrive.
		final Dialog previous = ShadowDialog.getLatestDialog();
		list.getChildAt(0).findViewById(R.id.commentbutton).performClick();
		AppFixture.waitFor(() -> ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog().findViewById(R.id.commentsListView) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(ListView list, int id) {
		// Returns null while there are no rows, so a waitFor condition stays false instead of
		// throwing.
		return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}
}
