/*
 * Runs DatabaseDispatcher against the app's ORM mapping and checks inserts, updates, lookups by id
 * and by where clause, counts and deletes on Guide, User and Category rows. Where clauses are
 * passed as SQL text, with booleans compared as 1 and strings quoted. Each test builds its own
 * dispatcher in setUp, and the expected counts assume tables that start empty.
 */
package com.fentarel.android.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.User;
import com.fentarel.guide.tonga.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * DatabaseDispatcher with the app's orm.xml. A plain Application is used, so that App's services don't open the
 * same database with a dispatcher of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseDispatcherTest {

	private DatabaseDispatcher _dispatcher;

	@Before
	public void setUp() {
		_dispatcher = new DatabaseDispatcher(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getResources().getXml(R.xml.orm));
	}

	/**
	 * Makes an unsaved Guide whose name carries the trip id, so a stored row shows which guide it
	 * came from.
	 */
	private Guide guide(long serverTripId, int userId, int state) {
		Guide guide = new Guide();
		guide.name = "Tonga " + serverTripId;
		guide.serverTripId = serverTripId;
		guide.userId = userId;
		guide.state = state;
		return guide;
	}

	@Test
	public void insertAssignsNewIdAndKeepsTheFields() {
		// 5000000000 is above the int maximum of 2147483647, so reading it back checks that
		// serverTripId keeps all 64 bits.
		Guide guide = guide(5000000000L, 7, Guide.STATE_DOWNLOADED);
		guide.price = 2.5;
		guide.ispurchased = true;
		Guide other = guide(12, 7, Guide.STATE_NONE);
		_dispatcher.save(guide);
		_dispatcher.save(other);

		// Saving a new entity writes its row id into the id field, and each row gets its own.
		assertNotEquals(-1, guide.id);
		assertNotEquals(guide.id, other.id);
		Guide stored = _dispatcher.getEntityById(Guide.class, guide.id);
		assertEquals(guide.id, stored.id);
		assertEquals("Tonga 5000000000", stored.name);
		assertEquals(5000000000L, stored.serverTripId);
		assertEquals(7, stored.userId);
		assertEquals(Guide.STATE_DOWNLOADED, stored.state);
		assertEquals(2.5, stored.price, 0);
		assertTrue(stored.ispurchased);
		// iswithmaps was never set and reads back false.
		assertFalse(stored.iswithmaps);
		// Only the first guide is purchased, so one row has ispurchased=1.
		assertEquals(1, _dispatcher.getCount(Guide.class, "ispurchased=1"));
	}

	@Test
	public void saveUpdatesTheRowOfTheId() {
		Guide guide = guide(12, 7, Guide.STATE_DOWNLOADING);
		_dispatcher.save(guide);
		int id = guide.id;
		guide.state = Guide.STATE_DOWNLOADED;
		_dispatcher.save(guide);

		// A second save of an entity that has an id updates that row: the id stays and there is
		// still one row with trip 12.
		assertEquals(id, guide.id);
		assertEquals(1, _dispatcher.getCount(Guide.class, "serverTripId=12"));
		assertEquals(Guide.STATE_DOWNLOADED, _dispatcher.getEntityById(Guide.class, id).state);
	}

	@Test
	public void presetIdIsInsertedWithThatId() {
		User user = new User();
		// A User whose id is set before the first save is inserted under that id, 4711, and the
		// next save updates that row instead of adding one.
		user.userId = 4711;
		user.id = (int) user.userId;
		user.userName = "g_tonga";
		_dispatcher.save(user);
		user.fullName = "Tonga Guide";
		_dispatcher.save(user);

		assertEquals(4711, user.id);
		assertEquals(1, _dispatcher.getCount(User.class, "userId=4711"));
		User stored = _dispatcher.getEntityById(User.class, user.id);
		assertEquals(4711L, stored.userId);
		assertEquals("Tonga Guide", stored.fullName);
		// String values in a where clause need their own quotes.
		assertEquals(4711, _dispatcher.getEntities(User.class, "userName='g_tonga'").get(0).id);
	}

	@Test
	public void queriesReturnWhatMatches() {
		Category museums = new Category();
		museums.categoryId = 3;
		museums.name = "Museums";
		Category beaches = new Category();
		beaches.categoryId = 4;
		beaches.name = "Beaches";
		beaches.mapItemsOnly = true;
		_dispatcher.save(museums);
		_dispatcher.save(beaches);

		// With no where clause getEntities returns every row, so both categories come back.
		assertEquals(2, _dispatcher.getEntities(Category.class).size());
		ArrayList<Category> mapOnly = _dispatcher.getEntities(Category.class, "mapItemsOnly=1");
		assertEquals(1, mapOnly.size());
		assertEquals("Beaches", mapOnly.get(0).name);
		assertEquals(beaches.id, _dispatcher.getEntity(Category.class, "categoryId=4").id);

		// No match gives an empty list from getEntities but null from getEntity and getEntityById.
		ArrayList<Category> none = _dispatcher.getEntities(Category.class, "categoryId=99");
		assertNotNull(none);
		assertTrue(none.isEmpty());
		assertNull(_dispatcher.getEntity(Category.class, "categoryId=99"));
		assertNull(_dispatcher.getEntityById(Category.class, 99));
	}

	@Test
	public void getCountCountsTheMatchingRows() {
		_dispatcher.save(guide(12, 7, Guide.STATE_DOWNLOADED));
		_dispatcher.save(guide(12, 7, Guide.STATE_UPDATED));
		_dispatcher.save(guide(12, 7, Guide.STATE_DOWNLOADING));
		_dispatcher.save(guide(12, 8, Guide.STATE_DOWNLOADED));

		// The first three rows share trip 12 and user 7 and differ only in state, so the state
		// numbers pick two of them in the first count and one in the second; the fourth row has
		// user 8 and matches neither.
		assertEquals(2, _dispatcher.getCount(Guide.class, String.format(
				"serverTripId=%s AND userId=%s AND (state=%s OR state=%s)", 12, 7, 3, 8)));
		assertEquals(1, _dispatcher.getCount(Guide.class, String.format(
				"serverTripId=%s AND userId=%s AND state=%s", 12, 7, 2)));
		assertEquals(0, _dispatcher.getCount(Guide.class, "serverTripId=13"));
	}

	@Test
	public void deleteRemovesTheEntityOrTheMatchingRows() {
		Guide first = guide(12, 7, Guide.STATE_NONE);
		Guide second = guide(13, 7, Guide.STATE_NONE);
		Guide third = guide(14, 8, Guide.STATE_NONE);
		_dispatcher.save(first);
		_dispatcher.save(second);
		_dispatcher.save(third);

		// Deleting an entity removes its row by id, leaving two guides with userId>0.
		_dispatcher.delete(first);
		assertNull(_dispatcher.getEntityById(Guide.class, first.id));
		assertEquals(2, _dispatcher.getCount(Guide.class, "userId>0"));

		// A delete with a class and a clause removes every matching row, here the second guide,
		// and leaves the third.
		_dispatcher.delete(Guide.class, "userId=7");
		ArrayList<Guide> left = _dispatcher.getEntities(Guide.class);
		assertEquals(1, left.size());
		assertEquals(third.id, left.get(0).id);

		_dispatcher.save(new Category());
		// execSql runs the statement as given, so the table name categories must match the one the
		// mapping uses for Category.
		_dispatcher.execSql("delete from categories");
		assertTrue(_dispatcher.getEntities(Category.class).isEmpty());
	}
}
