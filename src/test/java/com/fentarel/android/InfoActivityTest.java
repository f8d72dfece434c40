/*
 * Checks that InfoActivity shows the help article named by its "articleId" extra: it compares the
 * first line of the displayed text, the title, for articles 3 and 2.
 */
package com.fentarel.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.fentarel.guide.tonga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	private static String helpText(int articleId) {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
				new Intent().putExtra("articleId", articleId)).setup().get();
		return ((TextView) info.findViewById(R.id.helpTextView)).getText().toString();
	}

	@Test
	public void theArticleNamedByItsIdShows() throws Exception {
		// The fixture has to be started before any activity is built.
		AppFixture.start();
		String guideMap = helpText(3);
		// The title is the text up to the first newline; a text without a newline would make
		// substring throw.
		assertEquals(guideMap.substring(0, guideMap.indexOf('\n')), "Guide map and list");
		String postcardsMap = helpText(2);
		assertEquals(postcardsMap.substring(0, postcardsMap.indexOf('\n')), "Create a postcard");
	}
}
