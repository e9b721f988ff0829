/*
 * Checks the more-apps screen, reached by pressing back on the home screen: its six rows, taps
 * that open store pages, dragging and flinging the 3D list, the tilt of drawn rows and the rating
 * dialog. Native graphics mode makes drawing produce real pixels for the tilt check. Touches are
 * built by drag, release and tap and sent straight to the list. The main looper is then idled so
 * the list's animator runs its frames. assertRatingDialogRatesOrCloses is public so the photo
 * tests can reuse it for the editor's menu.
 */
package com.telrolix.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.telrolix.photowrap.MainActivity;
import com.telrolix.photowrap.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The more-apps screen, its 3D list and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreAppsTest {

	@Test
	public void homeBackOpensTheListWhoseRowsOpenTheirStorePages() {
		MoreappActivity more = openFromHome();
		My3DListView list = more.findViewById(R.id.listview);
		// The list adds every adapter row as a child at its first layout, so there is one child
		// per app.
		assertEquals(6, list.getChildCount());
		for (int i = 0; i < 6; i++) {
			TextView row = (TextView) list.getChildAt(i);
			assertEquals(MoreappActivity.appNames[i], row.getText().toString());
			assertNotNull(row.getCompoundDrawables()[0]);
		}
		// Row 0 starts at the top, so its middle is on screen without any scrolling.
		tap(list, list.getChildAt(0));
		assertEquals("market://details?id=com.example.lordkrishnawallpaper",
		             shadowOf(more).getNextStartedActivity().getDataString());

		// A drag of 1000 ms is left pressed, so no fling starts. The rows stay scrolled up by
		// about the drag, which brings row 5 within reach of the tap.
		drag(list, 300, 200, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		tap(list, list.getChildAt(5));
		Intent store = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.batterydoctor", store.getDataString());
	}

	@Test
	public void dragScrollsAndAFlingPastTheEndComesBackToRestInsideTheEnds() {
		My3DListView list = openFromHome().findViewById(R.id.listview);
		View first = list.getChildAt(0), last = list.getChildAt(5);
		long down = drag(list, 300, 250, 1000);
		// the rows follow the finger once it has moved past the touch slop
		assertEquals(-50, first.getTop(), ViewConfiguration.get(list.getContext()).getScaledTouchSlop());

		// Ends the slow drag at the point where it stopped, so the next press starts a new
		// gesture.
		release(list, down + 1000, 250);
		// A 150 px upward drag in 60 ms, released at once, is a fling. Its velocity carries the
		// rows past their bottom end before the dynamics pull them back.
		drag(list, 300, 100, 60);
		boolean overshot = false;
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Overshoot means the last row's bottom rose above the list's bottom, which is past
			// getMaxScroll. It is checked on each 16 ms frame for about half a second.
			overshot |= last.getBottom() < list.getHeight();
		}
		assertTrue(overshot);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Once settled, the rows lie inside both ends. The one-pixel slack covers the rounding of
		// row tops and the rest tolerance.
		assertTrue(first.getTop() <= 0);
		assertTrue(last.getBottom() >= list.getHeight() - 1);
	}

	@Test
	public void rowsAreDrawnTiltedByTheirDistanceFromTheMiddle() {
		My3DListView list = openFromHome().findViewById(R.id.listview);
		Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing goes through drawChild, so each row is painted under its own tilt matrix.
		list.draw(new Canvas(shot));
		// the icons are squares of one colour each: rows 0, 1 and 2 from the top towards the middle
		int[] icons = {0xFFE6A014, 0xFF1E78C8, 0xFFC82828};
		int[] seen = new int[3];
		for (int x = 0; x < shot.getWidth(); x++) {
			for (int y = 0; y < shot.getHeight(); y++) {
				for (int i = 0; i < 3; i++) {
					seen[i] += shot.getPixel(x, y) == icons[i] ? 1 : 0;
				}
			}
		}
		// Rows further from the middle lean more, so their icon squares are foreshortened and
		// fewer pixels keep the exact icon colour. Row 2, nearest the middle, shows the most.
		assertTrue(seen[0] < seen[1] && seen[1] < seen[2]);
		// Row 2 stays close to an untilted 48 by 48 square, within one edge row of pixels.
		assertEquals(48 * 48, seen[2], 48);
	}

	@Test
	public void homeBackAndCloseLeaveTheScreen() {
		MoreappActivity more = openFromHome();
		// The no button and back both send the user home; the icon only finishes the screen.
		more.findViewById(R.id.no).performClick();
		assertOpensHomeAsFreshTask(more);
		more = openFromHome();
		more.onBackPressed();
		assertOpensHomeAsFreshTask(more);
		more = openFromHome();
		more.findViewById(R.id.imageView1).performClick();
		assertTrue(more.isFinishing());
	}

	@Test
	public void rateButtonShowsTheRatingDialog() {
		MoreappActivity more = openFromHome();
		assertRatingDialogRatesOrCloses(more, () -> more.findViewById(R.id.rate).performClick());
	}

	@Test
	public void dampedDynamicsPullsBackOnlyPastTheEnds() {
		// DampedDynamics is an inner class of the activity, so it is created through an instance.
		Dynamics dynamics = openFromHome().new DampedDynamics(0.9f, 0.6f);
		dynamics.setLimits(0, 100);
		// Each pair is a start position and the sign of the move one step from rest must make.
		// There is no move inside the limits 0 and 100 or on them, a move down from 150, and a
		// move up from -20.
		float[][] startAndDirection = {{50, 0}, {0, 0}, {100, 0}, {150, -1}, {-20, 1}};
		for (float[] start : startAndDirection) {
			dynamics.setState(start[0], 0, 0);
			// Starting at time 0, update(16) steps 16 ms, which is under the 50 ms cap.
			dynamics.update(16);
			assertEquals(start[1], Math.signum(dynamics.getPosition() - start[0]), 0);
		}
	}

	/**
	 * The rating dialog, as open shows it: no title, cancelable, its rate button opens the app's
	 * store page and closes it, its other button just closes it.
	 */
	public static void assertRatingDialogRatesOrCloses(Activity activity, Runnable open) {
		// Clears earlier started intents, so the store intent read below can only come from this
		// dialog.
		shadowOf(activity).clearNextStartedActivities();
		open.run();
		Dialog dialog = shownRatingDialog(activity);
		assertNull(dialog.findViewById(android.R.id.title));
		// The positive button's text must be drawn black.
		assertEquals(Color.BLACK, ((Button) dialog.findViewById(android.R.id.button1)).getCurrentTextColor());
		dialog.findViewById(android.R.id.button1).performClick();
		// The dismiss is queued on the main thread, so the looper is idled before checking
		// isShowing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.telrolix.photowrap", rate.getDataString());

		open.run();
		dialog = shownRatingDialog(activity);
		dialog.findViewById(android.R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only closes the dialog and starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static Dialog shownRatingDialog(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is looked up as the fragment added with the tag "dialog".
		DialogFragment rating = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(rating.isCancelable());
		assertTrue(rating.getDialog().isShowing());
		return rating.getDialog();
	}

	private static MoreappActivity openFromHome() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back on the home screen starts the more-apps screen. Its intent is then replayed into a
		// new controller.
		home.onBackPressed();
		Intent more = shadowOf(home).getNextStartedActivity();
		MoreappActivity screen = Robolectric.buildActivity(MoreappActivity.class, more).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void assertOpensHomeAsFreshTask(Activity activity) {
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The flags must be exactly these two, so home replaces the whole task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		assertTrue(activity.isFinishing());
	}

	private static void tap(View list, View row) {
		// Aims at the middle of the row's visible part, with its bottom clamped to the list so a
		// row cut by the lower edge is still hit. For example, top 700, bottom 900 and list height
		// 800 give y = 750.
		float y = (row.getTop() + Math.min(row.getBottom(), list.getHeight())) / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
		// An UP at the same point with no MOVE leaves dragging false, so the list treats it as a
		// click on the row under y.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses at fromY and moves to toY in ten steps over the given time; releases only when
	 * it is short, as a fling. Returns the press time. */
	private static long drag(View list, float fromY, float toY, long millis) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int step = 1; step <= 10; step++) {
			// Event times advance by a tenth of millis, which sets the speed the velocity tracker
			// sees: 150 px in 60 ms is a fling, while 100 px in 1000 ms is slow.
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 10,
			                        MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
		}
		// Drags of a second or longer are left pressed, so the caller can release them later or
		// not at all.
		if (millis < 1000) {
			release(list, down + millis, toY);
		}
		return down;
	}

	private static void release(View list, long time, float y) {
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
	}
}
