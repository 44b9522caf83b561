/*
 * Starts every launcher entry of the app, counts the text views on each resulting screen and saves
 * a PNG of each screen. The launcher query finds the activities, and each one is built with a copy
 * of that query intent aimed at its own class. Between building an activity and reading its views,
 * AndroidHost.runStartedServices is called so that whatever the activity started has run before
 * the screen is inspected. The PNG is written before the title count is checked, so a screen that
 * fails the check still leaves its picture.
 */
package com.CynoFen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches each launcher activity as Android would, runs the services it starts,
 * prints the track titles each screen shows and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	@Test
	public void eachPlayerShowsItsTracks() throws Exception {
		// Limiting the query to the app's own package keeps launcher activities from other
		// packages out of the count.
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> players = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The app is expected to have exactly four launcher entries, one per player.
		assertEquals(4, players.size());
		for (ResolveInfo player : players) {
			@SuppressWarnings("unchecked")
			final Class<? extends Activity> type =
					(Class<? extends Activity>) Class.forName(player.activityInfo.name);
			// setup() takes the activity through create, start and resume, so its views exist and
			// the window is laid out.
			final Activity activity = Robolectric.buildActivity(type,
					new Intent(launcher).setClassName(player.activityInfo.packageName, player.activityInfo.name))
					.setup().get();
			AndroidHost.runStartedServices();
			final View screen = activity.getWindow().getDecorView();
			final List<String> titles = new ArrayList<>();
			// Only the content view is walked, which leaves out the window decor's own text such
			// as an action bar title.
			collectTitles(activity.findViewById(android.R.id.content), titles);
			System.out.println(activity.getTitle() + " (" + type.getSimpleName() + "): " + titles);
			// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if
			// either size is zero.
			final Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(png));
			final File file = new File("target/screens/" + type.getSimpleName() + ".png");
			// mkdirs returns false when the folder already exists, so its result is ignored.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				png.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Every TextView under the content counts, so each screen must show exactly six.
			assertEquals(6, titles.size());
		}
	}

	/**
	 * Walks depth-first in child order and collects the text of each TextView, including
	 * subclasses such as buttons; any other non-group view adds nothing.
	 */
	private static void collectTitles(View view, List<String> titles) {
		if (view instanceof TextView) {
			titles.add(((TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			final android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTitles(group.getChildAt(i), titles);
			}
		}
	}
}
