package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

/**
 * ShadowAppGlue stands in for the engine, and the tests read the calls it recorded in
 * ShadowAppGlue.calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppGlue.class)
public class StartTest {
	/** A device whose cpuinfo lists NEON. */
	@Implements(PlatformDetector.class)
	public static class ShadowNeonDevice {
		/**
		 * Answers true for any cpuinfo, so only the NEON library's presence decides which activity
		 * starts.
		 */
		@Implementation
		public static boolean _initIsNeonSupported(String cpuinfo) {
			return true;
		}
	}

	@Before
	public void setUp() {
		// ShadowAppGlue keeps its record in static state shared by every test in the JVM, so it is
		// reset before each one.
		ShadowAppGlue.reset();
		// The package is signed before any launch; the platform info's package.keyhash is checked
		// further down.
		TestHost.signPackage();
	}

	private Intent launch() {
		// LauncherActivity must finish itself after handing over; the game activity is only
		// recorded by the shadow and is not created.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	@Config(shadows = ShadowNeonDevice.class)
	public void launcherStartsTheNeonActivityOnlyWhenNeonAndItsLibraryAreThere() throws Exception {
		// Without the library in nativeLibraryDir, even a NEON device gets the plain activity.
		assertEquals(NativeActivityNorm.class.getName(), launch().getComponent().getClassName());

		// The installer's library folder, holding the NEON build
		File libDir = Files.createTempDirectory("lib").toFile();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// The installer would set nativeLibraryDir; here it points at the temporary folder.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo.nativeLibraryDir = libDir.getPath();
		assertEquals(NativeActivityNorm.class.getName(), launch().getComponent().getClassName());
		// mapLibraryName gives the platform's file name, such as libCREAT-module-neon.so on Linux.
		assertTrue(new File(libDir, System.mapLibraryName("CREAT-module-neon")).createNewFile());
		assertEquals(NativeActivityNeon.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void gameActivityGetsThroughDetectionAndRunnerToItsViewAndTheEngine() throws Exception {
		Intent started = launch();
		assertEquals(NativeActivityNorm.class.getName(), started.getComponent().getClassName());

		AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class, started).setup().get();
		// The view and the first frame come after detection on other threads, so the main looper
		// and GL thread must be driven.
		assertTrue(TestHost.runUntil(() -> game.getAppView() != null && ShadowAppGlue.calls.contains("onDrawFrame1")));

		assertTrue(PlatformDetector.getInstance().isDataCollected());
		assertNotNull(PlatformDetector.getInstance().getPlatformInfo().get("package.keyhash"));
		assertTrue(ShadowAppGlue.calls.contains("onCreate0"));
		assertTrue(ShadowAppGlue.calls.contains("onResume1 gl=true"));
		assertTrue(ShadowAppGlue.calls.contains("onSurfaceCreated1 gl=true"));

		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		int w = metrics.widthPixels, h = metrics.heightPixels;
		int rotation = game.getWindowManager().getDefaultDisplay().getRotation();
		// Width, height and density are read from the same DisplayMetrics the view gets, so the
		// check holds for any screen Robolectric sets up.
		assertTrue(ShadowAppGlue.calls.contains(String.format("onSurfaceChanged1 %d %d %d 0 0 %d %d %d", rotation, w, h, w, h, metrics.densityDpi)));
	}

	@Test
	public void touchesReachTheEngineOnePointerAtATime() throws Exception {
		AppGlue game = TestHost.startGame();
		// Start-up calls are dropped so only those from this touch are counted.
		ShadowAppGlue.calls.clear();

		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 3;
		props[1].id = 7;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10; coords[0].y = 20;
		coords[1].x = 30; coords[1].y = 40;
		// A single ACTION_MOVE carries two pointers, ids 3 and 7, at (10, 20) and (30, 40).
		MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		game.getAppView().dispatchTouchEvent(move);

		// The two-pointer event reaches the engine as two calls in pointer order, each naming the
		// pointer's id rather than its index.
		assertEquals(2, ShadowAppGlue.calls.size());
		assertEquals(String.format("onTouchEvent0 %d 3 %d 10 20 2", MotionEvent.ACTION_MOVE, t), ShadowAppGlue.calls.get(0));
		assertEquals(String.format("onTouchEvent0 %d 7 %d 30 40 2", MotionEvent.ACTION_MOVE, t), ShadowAppGlue.calls.get(1));
	}
}
