/*
 * Drives the home screen and the BitmapMesh editor end to end with made-up photos and touches,
 * then checks real pixels drawn in native graphics mode. Photos are 40 by 20 PNGs with a left
 * colour and a right colour. The gallery path registers one with MediaStoreProvider, and takePhoto
 * acts as the camera by writing a file and filling the row whose uri the capture intent carries in
 * EXTRA_OUTPUT. Results come back through receiveResult, and the main looper is idled so loading
 * and dialogs finish. DisplayConfig and BitmapMesh.currentBitmap are static, so photo state
 * carries over between screens.
 */
package com.telrolix.photowrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import com.telrolix.applist.MoreAppsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Picking, shooting, warping, undoing, saving and sharing a photo, from the home screen and from
 * the editor, and the editor's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	private MediaStoreProvider media;

	@Before
	public void setUp() {
		// Registers the provider under the media authority so MediaStore uris reach it. The
		// executor override runs AsyncTask bodies inline.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void galleryFromHomeOpensEditorWithThePhotoAndCancelChangesNothing() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.gallery_ll).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery uses request code 1, both from home and from the editor.
		assertEquals(1, pick.requestCode);
		// Cleared so the cancel check below only sees activities started after it.
		shadowOf(home).clearNextStartedActivities();
		// A cancelled pick must leave this very object in place, not a reloaded copy.
		Bitmap before = DisplayConfig.photo;

		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertSame(before, DisplayConfig.photo);

		Uri picked = media.add(photo("a", Color.RED, Color.BLUE));
		// The picked uri is the gallery's answer; its DATA column gives the file path to load.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BitmapMesh.class.getName(), next.getComponent().getClassName());
		// Gallery photos are not turned.
		assertEquals("no", DisplayConfig.rotateEnabled);
		Bitmap shown = shot(Robolectric.buildActivity(BitmapMesh.class, next).setup().get());
		// The photo is stretched over the mesh, so x 20 falls in its left half and x 300 in its
		// right half.
		assertEquals(Color.RED, shown.getPixel(20, 100));
		assertEquals(Color.BLUE, shown.getPixel(300, 100));
	}

	@Test
	public void cameraFromHomeOpensEditorWithThePhotoTurned() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.camera_ll).performClick();
		IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera uses request code 2 from home; the editor uses 100.
		assertEquals(2, capture.requestCode);
		takePhoto(capture, "cam", Color.GREEN, Color.YELLOW);

		// The camera returns no data intent. The photo is found through the row named in the
		// capture intent.
		shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// Idling lets the photo load and the editor start before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BitmapMesh.class.getName(), next.getComponent().getClassName());
		// The loaded camera photo is 700 by 700, not the file's 40 by 20.
		assertEquals(700, DisplayConfig.photo.getWidth());
		assertEquals(700, DisplayConfig.photo.getHeight());
		assertEquals("yes", DisplayConfig.rotateEnabled);
		// turned 90 degrees: the photo's left half is at the top
		Bitmap shown = shot(Robolectric.buildActivity(BitmapMesh.class, next).setup().get());
		// Both x 20 and x 300 near the top are green, because after turning the whole top band is
		// the photo's left half.
		assertEquals(Color.GREEN, shown.getPixel(20, 20));
		assertEquals(Color.GREEN, shown.getPixel(300, 20));
		assertEquals(Color.YELLOW, shown.getPixel(20, shown.getHeight() - 20));
	}

	@Test
	public void cameraSurvivesRecreationAndAPhotoFileThatIsGone() throws Exception {
		// The controller is kept so the screen can be recreated between the shot and its result.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.camera_ll).performClick();
		IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		takePhoto(capture, "cam3", Color.GREEN, Color.YELLOW);
		// The result goes to the recreated instance, which must still find the photo the camera
		// wrote.
		MainActivity home = controller.recreate().get();
		shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BitmapMesh.class.getName(),
		             shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// gone before it is read: the wait dialog closes and the photo stays
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		editor.findViewById(R.id.camera_iv).performClick();
		capture = shadowOf(editor).getNextStartedActivityForResult();
		// Deleting the returned File removes the photo before the editor reads it.
		takePhoto(capture, "gone", Color.GREEN, Color.YELLOW).delete();
		shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The wait dialog must close even though loading failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The earlier red and blue photo is still shown.
		assertEquals(Color.RED, shot(editor).getPixel(20, 100));

		// gone after it is read and before it is shown
		editor.findViewById(R.id.camera_iv).performClick();
		capture = shadowOf(editor).getNextStartedActivityForResult();
		File photo = takePhoto(capture, "gone", Color.GREEN, Color.YELLOW);
		shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// shot idles the looper only after this delete, so the showing step runs with the file
		// gone, and the red photo must stay.
		photo.delete();
		assertEquals(Color.RED, shot(editor).getPixel(20, 100));
	}

	@Test
	public void editorGalleryAndCameraReplaceThePhotoInPlace() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		editor.findViewById(R.id.gallery_iv).performClick();
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(1, pick.requestCode);
		Uri picked = media.add(photo("b", Color.CYAN, Color.MAGENTA));
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The same editor now shows the new photo's left colour; no new screen is started.
		assertEquals(Color.CYAN, shot(editor).getPixel(20, 100));

		editor.findViewById(R.id.camera_iv).performClick();
		IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(100, capture.requestCode);
		takePhoto(capture, "cam2", Color.GREEN, Color.YELLOW);
		shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The editor's camera photo lands in BitmapMesh.currentBitmap, which SampleView uses in
		// preference to DisplayConfig.photo.
		assertEquals(700, BitmapMesh.currentBitmap.getWidth());
		assertEquals(Color.GREEN, shot(editor).getPixel(300, 20));
	}

	@Test
	public void dragsWarpThePhotoAndAddUpAndUndoPutsItBack() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		Bitmap unwarped = shot(editor);
		// Before any warp, (175, 180) lies in the right, blue half.
		assertEquals(Color.BLUE, unwarped.getPixel(175, 180));

		// Dragging 50 px right along y 180 pulls the mesh points near the finger along with it, by
		// less the further they are, so red moves over (175, 180).
		drag(editor.findViewById(R.id.view), 150, 180, 200, 180);
		Bitmap once = shot(editor);
		assertEquals(Color.RED, once.getPixel(175, 180));
		assertEquals(Color.BLUE, once.getPixel(220, 180));
		// (175, 20) lies outside the pull and stays blue.
		assertEquals(Color.BLUE, once.getPixel(175, 20));

		// The second drag starts near where the first left the red edge, so the warps add up and
		// red reaches (220, 180).
		drag(editor.findViewById(R.id.view), 195, 180, 245, 180);
		assertEquals(Color.RED, shot(editor).getPixel(220, 180));

		editor.findViewById(R.id.undo_Iv).performClick();
		// Undo must restore the unwarped image exactly, pixel for pixel.
		assertTrue(unwarped.sameAs(shot(editor)));
	}

	@Test
	public void saveWritesNumberedFilesOfWhatIsShownOrToastsWithoutStorage() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		drag(editor.findViewById(R.id.view), 150, 180, 200, 180);
		Bitmap shown = shot(editor);
		// Storage is reported as mounted so that saving is allowed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo Wrap");

		editor.findViewById(R.id.save_iv).performClick();
		// Two saves give two files numbered from 0: photowrap0 and photowrap1.
		editor.findViewById(R.id.save_iv).performClick();
		assertEquals("saved to:" + folder, ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "photowrap0.jpg").exists());
		Bitmap saved = BitmapFactory.decodeFile(new File(folder, "photowrap1.jpg").getPath());
		for (int[] point : new int[][] {{20, 100}, {175, 180}, {220, 180}, {300, 300}}) {
			// JPEG is lossy, so each colour channel is only compared within a tolerance.
			assertNear(shown.getPixel(point[0], point[1]), saved.getPixel(point[0], point[1]));
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		editor.findViewById(R.id.save_iv).performClick();
		assertEquals("You don't have SD card!!", ShadowToast.getTextOfLatestToast());
		// Nothing new is written while storage is unmounted.
		assertFalse(new File(folder, "photowrap2.jpg").exists());
	}

	@Test
	public void shareSendsANewlySavedFileThroughAChooser() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		editor.findViewById(R.id.share_iv).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream uri's path is the saved file's path.
		File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Photo Wrap/photowrap0.jpg"), sent);
		assertTrue(sent.exists());

		// nothing saved, so the last photo is not sent again
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		editor.findViewById(R.id.share_iv).performClick();
		send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The send still goes out, but it carries no stream.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void helpOpensFromHomeAndEditorAndCloses() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.help_iv).performClick();
		assertEquals(HelpActivity.class.getName(),
		             shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		editor.findViewById(R.id.help_iv).performClick();
		Intent help = shadowOf(editor).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		// Two screens are built from the same intent, one closed by the icon and one by back.
		HelpActivity closed = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		closed.findViewById(R.id.imageView1).performClick();
		assertTrue(closed.isFinishing());
		HelpActivity backed = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
	}

	@Test
	public void menuTellsAFriendRatesOpensAboutAndExitsOnYesOnly() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		// The rating dialog is opened here through the menu's rate item rather than a button.
		MoreAppsTest.assertRatingDialogRatesOrCloses(editor,
		        () -> openMenu(editor).getMenu().performIdentifierAction(R.id.rateapp, 0));
		PopupMenu menu = openMenu(editor);
		menu.getMenu().performIdentifierAction(R.id.tell_friendshome, 0);
		Intent tell = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Only checks that the shared text points at this app's store id.
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.telrolix.photowrap"));

		openMenu(editor).getMenu().performIdentifierAction(R.id.about, 0);
		Intent about = shadowOf(editor).getNextStartedActivity();
		assertEquals(About_UsActivity.class.getName(), about.getComponent().getClassName());
		About_UsActivity aboutScreen = Robolectric.buildActivity(About_UsActivity.class, about).setup().get();
		aboutScreen.findViewById(R.id.imageView1).performClick();
		assertTrue(aboutScreen.isFinishing());
		aboutScreen = Robolectric.buildActivity(About_UsActivity.class, about).setup().get();
		aboutScreen.onBackPressed();
		assertTrue(aboutScreen.isFinishing());

		openMenu(editor).getMenu().performIdentifierAction(R.id.exit, 0);
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button closes the dialog and keeps the editor open.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(editor.isFinishing());
		openMenu(editor).getMenu().performIdentifierAction(R.id.exit, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
		.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button finishes the editor.
		assertTrue(editor.isFinishing());
	}

	@Test
	public void editorHomeAndBackOpenHomeAsAFreshTask() throws Exception {
		BitmapMesh editor = openEditor(Color.RED, Color.BLUE);
		editor.findViewById(R.id.imageView1).performClick();
		editor.onBackPressed();
		// The home icon click and back each started one intent, read back in that order.
		for (int i = 0; i < 2; i++) {
			Intent home = shadowOf(editor).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		}
	}

	/** The home screen's gallery path to the editor, with a photo of two halves. */
	private BitmapMesh openEditor(int left, int right) throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.gallery_ll).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		Uri picked = media.add(photo("editor", left, right));
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The editor is built from the intent home started after the pick.
		return Robolectric.buildActivity(BitmapMesh.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** The camera app: writes its photo and fills in the row it was given. */
	private File takePhoto(IntentForResult capture, String name, int left, int right) throws Exception {
		File photo = photo(name, left, right);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		// The row must already exist in the provider, or update's lookup throws. Filling in DATA
		// lets the app find the photo file.
		media.update(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), values, null, null);
		return photo;
	}

	private static File photo(String name, int left, int right) throws Exception {
		// The left 20 columns get the left colour; the other 20 keep the erase colour.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(right);
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				photo.setPixel(x, y, left);
			}
		}
		// One file per name in the cache dir; reusing a name overwrites the file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG keeps exact colours, so pixels can be compared with equals.
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** What customview_parnet shows. */
	private static Bitmap shot(Activity editor) {
		// Idling first lets any pending loading or invalidation finish before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View shown = editor.findViewById(R.id.customview_parnet);
		Bitmap shot = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
		shown.draw(new Canvas(shot));
		return shot;
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		// Moves come 10 ms apart in ten equal steps, and the UP comes at 110 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
			                        fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static PopupMenu openMenu(BitmapMesh editor) {
		editor.findViewById(R.id.more_Iv).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void assertNear(int expected, int actual) {
		// Compares the low three bytes (shifts 0, 8 and 16) within 12 each and skips alpha. For
		// example, 0xFF0000FF against 0xFF0308F6 passes, with differences of 9, 8 and 3.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
		}
	}
}
