package com.raltevik.crt.ext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's side of AppGlue as the tests see it: each native call is recorded, with its thread
 * where that matters; onKey0 answers keyHandled.
 */
@Implements(AppGlue.class)
public class ShadowAppGlue extends ShadowActivity {
	/**
	 * Copy-on-write, because native calls are recorded from both the UI and the GL thread.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile, since onKey0 may read it on a thread other than the test's.
	 */
	public static volatile boolean keyHandled;

	/**
	 * The lists are static and outlive each test, so tests call this in setUp.
	 */
	public static void reset() {
		calls.clear();
		keyHandled = false;
	}

	private static boolean onGlThread() {
		// GLSurfaceView names its render thread GLThread followed by a number.
		return Thread.currentThread().getName().startsWith("GLThread");
	}

	@Implementation
	protected void onCreate0() {
		calls.add("onCreate0");
	}

	@Implementation
	protected static boolean onKey0(int key, int action) {
		calls.add("onKey0 " + key + " " + action);
		return keyHandled;
	}

	@Implementation
	protected static void onSurfaceCreated1() {
		calls.add("onSurfaceCreated1 gl=" + onGlThread());
	}

	@Implementation
	protected static void onSurfaceChanged1(int rotation, int physWidth, int physHeight, int screenLeft, int screenTop, int screenWidth, int screenHeight, int dpi) {
		// All eight arguments are recorded so the screen area and dpi can be checked.
		calls.add(String.format("onSurfaceChanged1 %d %d %d %d %d %d %d %d", rotation, physWidth, physHeight, screenLeft, screenTop, screenWidth, screenHeight, dpi));
	}

	@Implementation
	protected static void onDrawFrame1() {
		calls.add("onDrawFrame1");
	}

	@Implementation
	protected static void onTouchEvent0(int event, int num, long time, float x, float y, int pointerCount) {
		calls.add(String.format("onTouchEvent0 %d %d %d %.0f %.0f %d", event, num, time, x, y, pointerCount));
	}

	@Implementation
	protected static void onPause0() {
		calls.add("onPause0");
	}

	@Implementation
	protected static void onPause1() {
		calls.add("onPause1 gl=" + onGlThread());
	}

	@Implementation
	protected static void onResume0() {
		calls.add("onResume0");
	}

	@Implementation
	protected static void onResume1() {
		calls.add("onResume1 gl=" + onGlThread());
	}
}
