package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both shadows stand in for native calls, so the dialog code runs without the engine's library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAppGlue.class, AppDialogTest.Engine.class })
public class AppDialogTest {
	/** The engine's keyboard callbacks, recorded with their thread. */
	@Implements(AppDialog.class)
	public static class Engine {
		/**
		 * Copy-on-write, since the calls arrive from both the UI and the GL thread.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static void onScreenKeyboardTextChanged0(String text) {
			calls.add("0 " + text + " " + thread());
		}

		@Implementation
		protected static void onScreenKeyboardTextChanged1(String text) {
			calls.add("1 " + text + " " + thread());
		}

		private static String thread() {
			// Sorts callers into the main looper, GLSurfaceView's render thread, or anything else.
			return Looper.getMainLooper().isCurrentThread() ? "ui" : Thread.currentThread().getName().startsWith("GLThread") ? "gl" : "other";
		}
	}

	private AppGlue game;

	@Before
	public void setUp() throws Exception {
		Engine.calls.clear();
		ShadowAppGlue.reset();
		game = TestHost.startGame();
	}

	private EditText keyboardField() {
		List<EditText> fields = TestHost.findViews(game.getWindow().getDecorView(), EditText.class);
		// Null once the keyboard's field has left the window.
		return fields.isEmpty() ? null : fields.get(0);
	}

	@Test
	public void theErrorDialogShowsTheMessageAndItsOkFinishes() {
		AppDialog.showErrorDialog("Cannot find native library");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Cannot find native library", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish happens after the click, so the main looper is drained before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void typedTextReachesTheEngineOnBothThreadsUntilTheKeyboardHides() throws Exception {
		AppDialog.showOnScreenKeyboard();
		EditText field = keyboardField();
		assertTrue(field.hasFocus());

		field.setText("hi");
		// The GL-thread call comes later than the UI one, so the test waits for both.
		assertTrue(TestHost.runUntil(() -> Engine.calls.size() == 2));
		// The order matters: the UI call first, then the same text on the GL thread.
		assertEquals(List.of("0 hi ui", "1 hi gl"), Engine.calls);

		AppDialog.hideOnScreenKeyboard();
		assertEquals(null, keyboardField());
	}
}
