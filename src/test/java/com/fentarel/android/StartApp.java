/*
 * Runs the app for a person to watch rather than to check it. Demo content goes onto the fixture
 * server, then the splash, log-in and following screens are opened in turn with AppFixture.next.
 * Each screen passes through show, which prints its visible texts, and the last one is rendered to
 * a PNG. NATIVE graphics mode makes Robolectric paint real pixels, which the saved image relies
 * on.
 */
package com.fentarel.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fentarel.guide.tonga.R;
import com.fentarel.server.FentarelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, against the server replacement with a little demo content: the splash screen, the
 * log-in screen (with the demo account), and each screen that opens. Prints each screen's texts and draws the last one
 * to target/last-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		FentarelServer server = AppFixture.start();
		addDemoContent(server);
		System.out.println("Server replacement at " + server.getUrl());

		// The splash hands over to the screen that AppFixture.next returns, which is then filled
		// in as the log-in screen with the demo account.
		Activity screen = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
		screen = show(AppFixture.next(screen));
		((EditText) screen.findViewById(R.id.usernameEdit)).setText("ana");
		((EditText) screen.findViewById(R.id.passwordEdit)).setText("tonga");
		screen.findViewById(R.id.loginButton).performClick();
		// The screen opened by the log-in is printed and then drawn to the file.
		screen = show(AppFixture.next(screen));
		draw(screen, "target/last-screen.png");
	}

	/**
	 * Adds two users, two categories, one country, two languages and one guide with two points of
	 * interest, and gives only sione breadcrumbs. addGuide returns the trip id that both addPoi
	 * calls attach their points to.
	 */
	private static void addDemoContent(FentarelServer server) {
		server.addUser("ana", "tonga", "Ana", "Tupou");
		long sione = server.addUser("sione", "tonga", "Sione", "Fifita");
		server.guides.addCategory(1, "Sights", null);
		server.guides.addCategory(2, "Beaches", null);
		server.guides.addCountry(1, "Tonga", "TO", -21.18, -175.2);
		server.guides.addLanguage(1, "English", "en");
		server.guides.addLanguage(2, "Tongan", "to");
		long tripId = server.guides.addGuide("Nuku'alofa walk", 1, -21.16, -175.23, -21.12, -175.16,
				"<p>A walk through the capital.</p>", null);
		server.guides.addPoi(tripId, 1, "Royal Palace", "<p>The King's palace.</p>", "<p>Seen from the road.</p>",
				-21.1334, -175.2047, null, new byte[6000]);
		server.guides.addPoi(tripId, 2, "Ha'atafu Beach", "<p>Snorkelling.</p>", null, -21.0693, -175.3314, null, null);
		server.addBreadcrumb(sione, "Sunset at the wharf", "Nuku'alofa, Tonga", -21.131, -175.197, 1, null);
		server.addBreadcrumb(sione, "Market day", "Nuku'alofa, Tonga", -21.136, -175.201, 1, null);
	}

	/** Prints the activity's name and the texts it shows */
	private static Activity show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		return activity;
	}

	/**
	 * Walks the view tree depth first and prints each non-empty TextView with indentation, which
	 * includes buttons and edit fields since they extend TextView. A view that is not VISIBLE is
	 * skipped together with its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * The decor view is measured and laid out at exactly 480 by 800 and drawn into a bitmap of
	 * that size, then written as PNG, a format for which the quality of 100 is ignored.
	 * Try-with-resources closes the stream even if compress throws.
	 */
	private static void draw(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Last screen drawn to " + file);
	}
}
