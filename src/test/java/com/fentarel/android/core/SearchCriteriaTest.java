/*
 * Checks that SearchCriteria.fillParams turns each criterion that is set into one entry named with
 * a Crit. prefix and holding the value as text, and leaves out criteria that are not set; an empty
 * criteria object adds nothing.
 */
package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentarel.android.net.OperationParams;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SearchCriteriaTest {

	@Test
	public void onlyTheCriteriaThatAreSetBecomeParameters() {
		OperationParams params = new OperationParams();
		new SearchCriteria().fillParams(params);
		assertTrue(params.isEmpty());

		SearchCriteria criteria = new SearchCriteria();
		criteria.CategoryId = 3;
		criteria.CountryId = 1;
		criteria.LanguageId = 2;
		criteria.MinStarsRating = 4;
		criteria.Tags = "whales";
		criteria.City = "Neiafu";
		criteria.fillParams(params);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Crit.CategoryId", "3");
		expected.put("Crit.CountryId", "1");
		expected.put("Crit.LanguageId", "2");
		expected.put("Crit.MinStarsRating", "4");
		expected.put("Crit.Tags", "whales");
		expected.put("Crit.City", "Neiafu");
		assertEquals(expected, params);

		// params is cleared first so the size counts only the entries of the next call.
		params.clear();
		// Zero numbers and empty strings count as not set, so only CategoryId and LanguageId
		// remain, giving 2.
		criteria.CountryId = 0;
		criteria.MinStarsRating = 0;
		criteria.Tags = "";
		criteria.City = "";
		criteria.fillParams(params);
		assertEquals(2, params.size());
	}
}
