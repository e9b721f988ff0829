/*
 * Drives the feedback screen the way a user reaches it: opens the editor, picks the feedback item
 * from its popup menu and builds the screen from the intent that menu started. Each test fills the
 * three fields through send, which clicks send and drains the main looper so the posting task and
 * its toast are done before the assertions. A FeedbackServer on port 80 keeps every JSON body it
 * gets in received, which is where the tests read what was posted.
 */
package com.dramenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.telrolix.photowrap.BitmapMesh;
import com.telrolix.photowrap.R;

import feedbackserver.FeedbackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The feedback screen, from the editor's menu, posting to the stand-in server that the
 * test JVM's hosts file puts at feedback-server.example.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private FeedbackServer server;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask body at once on the calling thread, so the post has finished by the
		// time the send click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new FeedbackServer(80);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sendPostsTheFeedbackAndToastsTheServersMessage() throws Exception {
		String[][] senders = {{"Ann", "ann@mail.example.com", "Lovely warps"},
			{"Bob", "bob.b@post.example.org", "Add more brushes"}};
		for (String[] sender : senders) {
			FeedBackActivity feedback = openFromEditor();
			send(feedback, sender[0], sender[1], sender[2]);
			// Each pass reads the last body received; the bodies from earlier passes stay in the
			// list.
			JSONObject posted = server.received.get(server.received.size() - 1);
			assertEquals(sender[0], posted.getString("name"));
			assertEquals(sender[1], posted.getString("email"));
			assertEquals(sender[2], posted.getString("feedback"));
			// No field is typed for the app name, yet the body must carry it.
			assertEquals("Photo Wrap", posted.getString("application_name"));
			assertEquals("Thank you " + sender[0] + ", your feedback on Photo Wrap has been received",
			             ShadowToast.getTextOfLatestToast());
			assertTrue(feedback.isFinishing());
		}
	}

	@Test
	public void emptyFieldsAndABadEmailAreMarkedAndNothingIsPosted() {
		FeedBackActivity feedback = openFromEditor();
		String[][] inputs = {{"", "ann@mail.example.com", "Hi"}, {"Ann", "", "Hi"},
			{"Ann", "ann@mail.example.com", ""}, {"Ann", "ann@mail", "Hi"}};
		int[] marked = {R.id.name, R.id.email, R.id.feedback, R.id.email};
		String[] errors = {"Mandatory field", "Mandatory field", "Mandatory field", "Enter valid Email"};
		for (int i = 0; i < inputs.length; i++) {
			// Errors left by the previous case are cleared first, so each case sees only the marks
			// its own input leaves.
			for (int id : new int[] {R.id.name, R.id.email, R.id.feedback}) {
				((EditText) feedback.findViewById(id)).setError(null);
			}
			send(feedback, inputs[i][0], inputs[i][1], inputs[i][2]);
			for (int id : new int[] {R.id.name, R.id.email, R.id.feedback}) {
				CharSequence error = ((EditText) feedback.findViewById(id)).getError();
				// Only the field named in marked may carry the case's error text; the other two
				// must have none. For the input 'ann@mail' that is the email field with 'Enter
				// valid Email'.
				assertEquals(id == marked[i] ? errors[i] : null, error == null ? null : error.toString());
			}
		}
		// None of the four invalid cases posts anything or closes the screen.
		assertTrue(server.received.isEmpty());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void withNoServerAFailureIsToastedAndTheFeedbackKept() {
		// The server is stopped before the screen opens, so the post fails. The typed message must
		// still be in its field.
		server.stop();
		FeedBackActivity feedback = openFromEditor();
		send(feedback, "Ann", "ann@mail.example.com", "Hi");
		assertEquals("Could not send feedback, please try again", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertEquals("Hi", ((EditText) feedback.findViewById(R.id.feedback)).getText().toString());
	}

	@Test
	public void backIconAndBackClose() {
		FeedBackActivity feedback = openFromEditor();
		feedback.findViewById(R.id.imageView1).performClick();
		assertTrue(feedback.isFinishing());
		feedback = openFromEditor();
		feedback.onBackPressed();
		assertTrue(feedback.isFinishing());
	}

	private static FeedBackActivity openFromEditor() {
		// Each call builds a new editor and goes through its menu. The feedback item must start
		// FeedBackActivity, and that intent then builds the screen under test.
		BitmapMesh editor = Robolectric.buildActivity(BitmapMesh.class).setup().get();
		editor.findViewById(R.id.more_Iv).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(R.id.feedBack, 0);
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
	}

	private static void send(FeedBackActivity feedback, String name, String email, String message) {
		((EditText) feedback.findViewById(R.id.name)).setText(name);
		((EditText) feedback.findViewById(R.id.email)).setText(email);
		((EditText) feedback.findViewById(R.id.feedback)).setText(message);
		feedback.findViewById(R.id.send).performClick();
		// Idling runs what the send click posted to the main thread, such as the toast and finish,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
