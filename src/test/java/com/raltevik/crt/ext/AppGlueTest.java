package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppGlue.class)
public class AppGlueTest {
	/**
	 * Handler calls in the order they were made, shared by every recorder and result handler.
	 */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void setUp() {
		ShadowAppGlue.reset();
		TestHost.signPackage();
	}

	private AppPauseResumeHandler recorder(final String name) {
		return new AppPauseResumeHandler() {
			public void onPause() { seen.add(name + " pause"); }
			public void onResume() { seen.add(name + " resume"); }
		};
	}

	private AppGlue.ActivityResultHandler resultHandler(final String name, final boolean takes) {
		return new AppGlue.ActivityResultHandler() {
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				seen.add(name + " " + requestCode);
				return takes;
			}
		};
	}

	@Test
	public void pauseAndResumeReachRegisteredHandlersTheViewAndTheEngine() throws Exception {
		ActivityController<NativeActivityNorm> controller = Robolectric.buildActivity(NativeActivityNorm.class).setup();
		final AppGlue game = controller.get();
		// Waits for the view so that the engine's GL-thread calls have a thread to run on.
		assertTrue(TestHost.runUntil(() -> game.getAppView() != null));
		AppPauseResumeHandler first = recorder("first"), second = recorder("second");
		game.registerPauseResumeHandler(first);
		game.registerPauseResumeHandler(second);
		// Drops what the start recorded, so only the pause and resume calls are checked.
		ShadowAppGlue.calls.clear();

		controller.pause();
		// Lets the GL thread run the queued onPause1 before the check.
		TestHost.runUntil(() -> true);
		assertEquals(Arrays.asList("first pause", "second pause"), seen);
		// onPause0 is on the UI thread, then onPause1 is on the GL thread. Handlers are told in
		// the order they were registered.
		assertEquals(Arrays.asList("onPause0", "onPause1 gl=true"), ShadowAppGlue.calls);

		game.unregisterPauseResumeHandler(first);
		seen.clear();
		ShadowAppGlue.calls.clear();
		controller.resume();
		TestHost.runUntil(() -> true);
		// The unregistered handler is no longer told.
		assertEquals(Arrays.asList("second resume"), seen);
		assertEquals(Arrays.asList("onResume0", "onResume1 gl=true"), ShadowAppGlue.calls);
	}

	@Test
	public void handlersAreToldEvenBeforeTheEngineIsLoaded() {
		// Only create(): the engine is never loaded, yet handlers still hear resume and pause, and
		// no native call is made.
		ActivityController<NativeActivityNorm> controller = Robolectric.buildActivity(NativeActivityNorm.class).create();
		controller.get().registerPauseResumeHandler(recorder("early"));
		controller.start().resume().pause();

		assertEquals(Arrays.asList("early resume", "early pause"), seen);
		assertTrue(ShadowAppGlue.calls.isEmpty());
	}

	@Test
	public void anActivityResultGoesToTheFirstHandlerThatTakesIt() {
		AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		game.addActivityResultHandler(resultHandler("declines", false));
		game.addActivityResultHandler(resultHandler("takes", true));
		// Never asked, because the handler before it takes the result.
		game.addActivityResultHandler(resultHandler("never asked", true));

		Intent request = new Intent("pick");
		game.startActivityForResult(request, 5);
		shadowOf(game).receiveResult(request, 0, null);
		assertEquals(2, seen.size());
		assertEquals(Arrays.asList("declines 5", "takes 5"), seen);
	}

	@Test
	public void keysGoToTheEngineFirstAndToTheActivityOnlyWhenItDeclines() throws Exception {
		AppGlue game = TestHost.startGame();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// FLAG_TRACKING marks the up as ending a tracked press. Activity finishes on Back only for
		// such an up.
		KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);
		ShadowAppGlue.calls.clear();

		ShadowAppGlue.keyHandled = true;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, down));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, up));
		assertFalse(game.isFinishing());
		// Key 4 is KEYCODE_BACK. The action is 0 for down and 1 for up.
		assertEquals(Arrays.asList("onKey0 4 0", "onKey0 4 1"), ShadowAppGlue.calls);

		ShadowAppGlue.keyHandled = false;
		// Declined keys fall through to Activity, whose Back finishes it.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		game.onKeyUp(KeyEvent.KEYCODE_BACK, up);
		assertTrue(game.isFinishing());
	}

	@Test
	public void withoutTheEngineKeysAreNotHandled() {
		// Only create(): without the engine, onKey0 is never called and the key is not handled.
		AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class).create().get();
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowAppGlue.calls.isEmpty());
		assertFalse(game.isFinishing());
	}
}
