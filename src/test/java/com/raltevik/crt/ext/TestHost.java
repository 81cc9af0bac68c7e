package com.raltevik.crt.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import renderer.ShadowGLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part of a start, for the start and the tests: Android's installer signs every app,
 * and the main looper, the GL thread and the background tasks run until the app waits.
 */
public final class TestHost {
	/**
	 * Only static helpers; never instantiated.
	 */
	private TestHost() {
	}

	/** Gives the installed package a signing certificate, as Android's installer does. */
	public static void signPackage() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A fixed single certificate, the same on every run, so anything derived from it repeats.
		info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }) };
	}

	/** Runs the main looper and the GL thread, letting background threads work, until done says so or about ten seconds pass. */
	public static boolean runUntil(BooleanSupplier done) throws Exception {
		// 1000 rounds of at least 10 ms sleep each: about ten seconds plus the work done.
		return run(done, 1000);
	}

	/** Runs them for a while, for what must not happen. */
	public static void settle() throws Exception {
		// 30 rounds, about 0.3 s; the caller then checks that nothing happened.
		run(() -> false, 30);
	}

	private static boolean run(BooleanSupplier done, int rounds) throws Exception {
		for (int i = 0; i < rounds; ++i) {
			// Idled before and after the GL wait: GL work can post to the main looper, and
			// main-looper work can queue GL work.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowGLSurfaceView.waitForGlThread();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			// The paused looper does not run real threads; the sleep gives downloads and HTTP
			// handlers time.
			Thread.sleep(10);
		}
		return false;
	}

	/** Writes debug.xml, with the given keys and values, where PlatformDetector finds it. */
	public static void writeDebugConfig(String... keysAndValues) throws IOException {
		Properties properties = new Properties();
		// Keys and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The folder may already exist, so the result is not checked.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "debug.xml"))) {
			properties.storeToXML(out, null);
		}
	}

	/** A zip holding the given entries, names and texts in turn. */
	public static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Names and texts alternate as with writeDebugConfig; texts are stored as UTF-8.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		// Read only after the try, since closing the stream writes the zip's central directory;
		// without it the bytes would not be a complete zip.
		return bytes.toByteArray();
	}

	/** Starts the game as Android would and runs it until the engine's view exists. */
	public static AppGlue startGame() throws Exception {
		signPackage();
		final AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		// The view appears only after detection and start-up work on other threads.
		if (!runUntil(() -> game.getAppView() != null))
			throw new AssertionError("the engine's view was not created");
		return game;
	}

	/** Runs until an alert dialog with this title waits for the user, and gives it. */
	public static AlertDialog waitingAlert(String title) throws Exception {
		// The title goes through String.valueOf, so a missing title compares as "null" and does
		// not match.
		if (!runUntil(() -> waitingDialog() instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf((AlertDialog) waitingDialog()).getTitle()))))
			throw new AssertionError("no dialog " + title);
		return (AlertDialog) waitingDialog();
	}

	/** The views of a type in a view tree, in order. */
	public static <T extends View> List<T> findViews(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view's children are not searched, so a match inside a match is not listed.
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i)
				found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The dialog that waits for the user, or null. */
	public static Dialog waitingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is looked at, and a ProgressDialog never counts as waiting for
		// the user.
		return (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) ? dialog : null;
	}
}
