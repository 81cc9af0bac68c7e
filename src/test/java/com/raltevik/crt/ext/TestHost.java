package com.raltevik.crt.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import renderer.ShadowGLSurfaceView;

/**
 * The host's part of a start, for the start and the tests: Android's installer signs every app,
 * and the main looper, the GL thread and the background tasks run until the app waits.
 */
public final class TestHost {
	private TestHost() {
	}

	/** Gives the installed package a signing certificate, as Android's installer does. */
	public static void signPackage() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }) };
	}

	/** Runs the main looper and the GL thread, letting background threads work, until done says so or about ten seconds pass. */
	public static boolean runUntil(java.util.function.BooleanSupplier done) throws Exception {
		return run(done, 1000);
	}

	/** Runs them for a while, for what must not happen. */
	public static void settle() throws Exception {
		run(() -> false, 30);
	}

	private static boolean run(java.util.function.BooleanSupplier done, int rounds) throws Exception {
		for (int i = 0; i < rounds; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowGLSurfaceView.waitForGlThread();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Writes debug.xml, with the given keys and values, where PlatformDetector finds it. */
	public static void writeDebugConfig(String... keysAndValues) throws java.io.IOException {
		java.util.Properties properties = new java.util.Properties();
		for (int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		java.io.File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		dir.mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "debug.xml"))) {
			properties.storeToXML(out, null);
		}
	}

	/** A zip holding the given entries, names and texts in turn. */
	public static byte[] zip(String... namesAndTexts) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Starts the game as Android would and runs it until the engine's view exists. */
	public static AppGlue startGame() throws Exception {
		signPackage();
		final AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		if (!runUntil(() -> game.getAppView() != null))
			throw new AssertionError("the engine's view was not created");
		return game;
	}

	/** Runs until an alert dialog with this title waits for the user, and gives it. */
	public static android.app.AlertDialog waitingAlert(String title) throws Exception {
		if (!runUntil(() -> waitingDialog() instanceof android.app.AlertDialog
				&& title.equals(String.valueOf(shadowOf((android.app.AlertDialog) waitingDialog()).getTitle()))))
			throw new AssertionError("no dialog " + title);
		return (android.app.AlertDialog) waitingDialog();
	}

	/** The views of a type in a view tree, in order. */
	public static <T extends android.view.View> java.util.List<T> findViews(android.view.View root, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); ++i)
				found.addAll(findViews(((android.view.ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The dialog that waits for the user, or null. */
	public static Dialog waitingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) ? dialog : null;
	}
}
