/*
 * Robolectric test that finds the launcher activity through the package manager instead of naming
 * it, starts it twice with the same launch intent, and counts install-shortcut broadcasts recorded
 * on the shadow application. The first start must send exactly one such broadcast and the second
 * start must send none.
 */
package com.telrolix.photowrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher entry opens the home screen; the first launch alone adds the shortcut. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeScreenAndAddsShortcutOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Taking the class from the launch intent tests the manifest's launcher entry; asSubclass
		// throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher =
		    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(home instanceof MainActivity);
		for (int id : new int[] {R.id.camera_ll, R.id.gallery_ll, R.id.help_iv}) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		assertEquals(1, shortcutBroadcasts(app));
		// get(0) is the first broadcast of any action, so this passes only if the shortcut
		// broadcast was sent before every other one.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("Photo Frames", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// A fresh activity instance, so the count staying at 1 means the second start sent no new
		// shortcut broadcast.
		Robolectric.buildActivity(launcher, launch).setup();
		assertEquals(1, shortcutBroadcasts(app));
	}

	private static long shortcutBroadcasts(Application app) {
		return shadowOf(app).getBroadcastIntents().stream()
		       .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
	}
}
