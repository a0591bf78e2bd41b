/*
 * Resolves every launcher activity in the app through the package manager and starts each one
 * under Robolectric with the launcher intent. It then walks each screen's content view tree,
 * counting ad banners and collecting visible text. The recursive adViews helper both returns a
 * count and fills the list it is given, so each screen gets a fresh list. The test expects one
 * banner per screen and four screens with the listed class names.
 */
package com.obrozo.mobilebabymonitorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each launcher screen as the phone's launcher does and prints what it shows; the README's
 * start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void eachLauncherScreenOpensWithItsLayout() throws Exception {
		// setPackage limits the query to this app's own activities, so launcher entries from other
		// packages on the simulated device are not counted.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		List<String> names = new ArrayList<String>();
		for (ResolveInfo screen : screens) {
			// The copied launcher intent keeps the action and category and gains an explicit
			// component, so each activity starts with the same intent a home screen would send.
			Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName,
					screen.activityInfo.name);
			// setup runs the activity through create, start and resume, so its layout is inflated
			// before findViewById reads it.
			Activity activity = Robolectric.buildActivity(
					Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			View content = activity.findViewById(android.R.id.content);
			List<String> texts = new ArrayList<String>();
			// Exactly one AdView must appear anywhere under the content root; a screen with none
			// or with two fails.
			assertEquals(1, adViews(content, texts));
			System.out.println(screen.activityInfo.name + " shows " + texts);
			names.add(activity.getClass().getSimpleName());
		}
		// The size check together with containsAll of four distinct names means the screens are
		// exactly these four, with no extras.
		assertEquals(4, names.size());
		assertTrue(names.containsAll(List.of("MainActivity", "SleepLogList", "StreamAudioActivity",
				"AudioReceiverActivity")));
	}

	/** Collects the visible texts under the view and counts its ad banners. */
	private static int adViews(View view, List<String> texts) {
		// A view counts itself, and the loop below adds the counts of every descendant.
		int ads = view instanceof AdView ? 1 : 0;
		// isShown is false if this view or any ancestor is hidden, and empty labels are skipped,
		// so only text a user could read is printed.
		if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ads += adViews(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return ads;
	}
}
