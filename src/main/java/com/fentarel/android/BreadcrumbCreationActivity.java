package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fentarel.android.core.PositionService;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.core.Utils;
import com.fentarel.android.model.Breadcrumb;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

/**
 * Second step of creating a postcard, after its photo was taken or picked: asks for the name, description, tags and
 * who may see it, stores the postcard with the current position and time in the database and returns its local id
 * and the image path to BreadcrumbsMapActivity. Nothing is uploaded here.
 */
public class BreadcrumbCreationActivity extends Activity {

	private String _imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.breadcrumb_creation_activity);
		setTitle(R.string.breadcrumb_creation_title);

		_imagePath = getIntent().getStringExtra(BreadcrumbsMapActivity.PATH_EXTRA);

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveBreadcrumb();
			}
		});
	}

	private void saveBreadcrumb() {
		Location aLocation = PositionService._currentLocation;
		if (aLocation == null) {
			Toast.makeText(this, R.string.no_gps_breadcrumb, Toast.LENGTH_LONG).show();
			return;
		}

		Breadcrumb aBreadcrumb = new Breadcrumb();
		aBreadcrumb.name = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
		aBreadcrumb.description = ((EditText) findViewById(R.id.descriptionEdit)).getText().toString();
		aBreadcrumb.tags = ((EditText) findViewById(R.id.tagsEdit)).getText().toString();
		// the entries of security_visibility: 0 friends only, 1 public
		int aVisibility = ((Spinner) findViewById(R.id.securitySpinner)).getSelectedItemPosition();
		aBreadcrumb.privacy = aVisibility == 1 ? Breadcrumb.PRIVACY_PUBLIC : Breadcrumb.PRIVACY_FRIENDS_ONLY;
		aBreadcrumb.setPosition(Utils.convertLocation2GeoPoint(aLocation));
		aBreadcrumb.timestamp = Utils.getCurrentTimeStamp();
		aBreadcrumb.imagePath = _imagePath;
		aBreadcrumb.serverState = Breadcrumb.SERVER_STATE_NONE;

		DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
		dbDispatcher.save(aBreadcrumb);

		Intent aResult = new Intent();
		aResult.putExtra(BreadcrumbsMapActivity.BREADCRUMD_ID_EXTRA, aBreadcrumb.id);
		aResult.putExtra(BreadcrumbsMapActivity.PATH_EXTRA, _imagePath);
		setResult(RESULT_OK, aResult);
		finish();
	}
}
