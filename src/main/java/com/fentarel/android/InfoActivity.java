/*
 * Help screen with a custom title bar that shows one of two help texts, chosen by the articleId
 * extra.
 */
package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.fentarel.guide.tonga.R;

/**
 * Help: shows the article named by the int extra "articleId"
 * (2 the postcards map, 3 the guide map and its list)
 */
public class InfoActivity extends Activity {

	public static final String ARTICLE_EXTRA = "articleId";
	public static final int ARTICLE_POSTCARDS_MAP = 2;
	public static final int ARTICLE_GUIDE_MAP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and filled in after it,
		// which fixes the order of these three calls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);

		// With no extra, or with any value other than 2, the guide-map help is shown.
		int articleId = getIntent().getIntExtra(ARTICLE_EXTRA, ARTICLE_GUIDE_MAP);
		TextView helpText = (TextView) findViewById(R.id.helpTextView);
		if (articleId == ARTICLE_POSTCARDS_MAP)
			helpText.setText(R.string.help_postcards_map);
		else
			helpText.setText(R.string.help_guide_map);
	}
}
