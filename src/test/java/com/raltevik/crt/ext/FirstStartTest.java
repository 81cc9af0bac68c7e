package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The resource server is a local static HTTP server; debug.xml's droidapp points the app at it. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		TestHost.signPackage();
		// Points the app's droidapp at the local server, so every resource request reaches it.
		TestHost.writeDebugConfig("droidapp", server.address());
	}

	@After
	public void tearDown() {
		// Set per case in theGlExtensionsPickTheTextureSet and cleared so that later tests do not
		// inherit it.
		System.clearProperty("host.gl.extensions");
		server.close();
	}

	private AppGlue startUntilAsked() throws Exception {
		AppGlue game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		assertTrue(TestHost.runUntil(() -> TestHost.waitingDialog() != null));
		return game;
	}

	private static String nativeZipName() {
		PlatformDetector detector = PlatformDetector.getInstance();
		// For example, native_10_armv7_neon.dat on ARMv7 with NEON. Anything that is not ARMv7
		// gets armv6.
		return "native_10_" + (!detector.isARMv7() ? "armv6" : PlatformDetector.isNeonSupported ? "armv7_neon" : "armv7_norm") + ".dat";
	}

	/** The script URLs answer with the URLs of the files, as the resource server does. */
	private void serveResources(String textureSet) throws Exception {
		// Each script answers with one file URL on a line, so every resource costs two requests.
		server.serve("/common.dat", server.url("/files/common.zip") + "\n");
		// The zip holds a data/ directory entry and data/levels.txt.
		server.serve("/files/common.zip", TestHost.zip("data/", "", "data/levels.txt", "level 1"));
		server.serve("/" + nativeZipName(), server.url("/files/native.zip") + "\n");
		server.serve("/files/native.zip", TestHost.zip("libCREAT-module.so", "engine"));
		server.serve("/textures." + textureSet + ".ga", server.url("/files/textures") + "\n");
		server.serve("/files/textures", "texture bytes");
	}

	private static String read(String dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void theFirstStartAsksDownloadsUnpacksAndStartsAndTheNextOneDoesNotConnect() throws Exception {
		AppGlue game = startUntilAsked();
		AlertDialog ask = TestHost.waitingAlert("Download resources");
		assertEquals("The game downloads its resources on the first start.", String.valueOf(shadowOf(ask).getMessage()));
		serveResources("mali");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(TestHost.runUntil(() -> game.getAppView() != null));
		assertEquals("level 1", read(PlatformDetector.externalFilesDir, "data/levels.txt"));
		// Only levels.txt lands in data: the directory entry makes no file.
		assertEquals(List.of("levels.txt"), List.of(new File(PlatformDetector.externalFilesDir, "data").list()));
		assertEquals("engine", read(PlatformDetector.internalFilesDir, "libCREAT-module.so"));
		assertEquals("texture bytes", read(PlatformDetector.externalFilesDir, "textures.mali.ga"));
		int requests = server.requests.size();
		// Six requests: three scripts and the three files they name.
		assertEquals(6, requests);

		AppGlue next = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		assertTrue(TestHost.runUntil(() -> next.getAppView() != null));
		// The second start sends no request, because the resources are already in place.
		assertEquals(requests, server.requests.size());
	}

	@Test
	public void cancellingTheAskFinishes() throws Exception {
		AppGlue game = startUntilAsked();
		// Cancelling the first question finishes the activity before any request is sent.
		TestHost.waitingAlert("Download resources").cancel();
		TestHost.settle();
		assertTrue(game.isFinishing());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aFailedConnectionCanBeTriedAgainOrEndTheStart() throws Exception {
		AppGlue game = startUntilAsked();
		// Nothing is served yet, so /common.dat fails.
		TestHost.waitingAlert("Download resources").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestHost.waitingAlert("Connection failed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The retry is the second request to /common.dat.
		assertTrue(TestHost.runUntil(() -> server.requests.size() == 2));
		AlertDialog failed = TestHost.waitingAlert("Connection failed");
		assertEquals(List.of("/common.dat", "/common.dat"), server.requests);
		assertFalse(game.isFinishing());

		// The negative button ends the start instead of retrying.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.settle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void theBackKeyDuringTheDownloadAsksAndCancels() throws Exception {
		AppGlue game = startUntilAsked();
		serveResources("mali");
		// Keeps the common zip's answer pending, so the download view stays up.
		server.hold("/files/common.zip");
		TestHost.waitingAlert("Download resources").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestHost.runUntil(() -> downloadView(game) != null && server.requests.contains("/files/common.zip")));

		// Back goes to the download view, which asks before cancelling.
		downloadView(game).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog cancel = TestHost.waitingAlert("Cancel download");
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
		assertTrue(game.isFinishing());
	}

	/** Downloader's view, once it shows. */
	private static View downloadView(AppGlue game) {
		List<ProgressBar> bars = TestHost.findViews(game.getWindow().getDecorView(), ProgressBar.class);
		// The download view is the progress bar's grandparent.
		View view = bars.isEmpty() ? null : (View) bars.get(0).getParent().getParent();
		// Null while the view is hidden.
		return (view != null && view.getVisibility() == View.VISIBLE) ? view : null;
	}

	@Test
	public void theGlExtensionsPickTheTextureSet() throws Exception {
		// Extension lists and the texture set each should pick. ETC1 with a lone DXT1 picks mali,
		// while all three DXT formats pick tegra.
		String[][] cases = {
				{ "GL_OES_rgb8_rgba8 GL_AMD_compressed_ATC_texture", "adreno" },
				{ "GL_IMG_texture_compression_pvrtc", "powervr" },
				{ "GL_EXT_texture_compression_dxt1 GL_EXT_texture_compression_dxt3 GL_EXT_texture_compression_dxt5", "tegra" },
				{ "GL_EXT_texture_compression_dxt1 GL_OES_compressed_ETC1_RGB8_texture", "mali" },
		};
		// Only common.dat and native are served. Each round ends at Connection failed, after the
		// textures script was requested.
		server.serve("/common.dat", server.url("/files/common.zip") + "\n");
		for (String[] each : cases) {
			System.setProperty("host.gl.extensions", each[0]);
			startUntilAsked();
			// Served after the start, because nativeZipName asks the running app's
			// PlatformDetector.
			server.serve("/" + nativeZipName(), server.url("/files/native.zip") + "\n");
			TestHost.waitingAlert("Download resources").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestHost.waitingAlert("Connection failed").dismiss();
			// The last request is the textures script, named by the set the extensions picked.
			assertEquals(each[1], "/textures." + each[1] + ".ga", server.requests.get(server.requests.size() - 1));
		}
	}
}
