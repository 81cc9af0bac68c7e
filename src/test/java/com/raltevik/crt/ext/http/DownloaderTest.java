package com.raltevik.crt.ext.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.MD5;
import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.PlatformDetector;
import com.raltevik.crt.ext.TestHost;
import com.raltevik.crt.ext.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The resource server is a local static HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private TestServer server;
	private AppGlue game;
	private final List<String> outcomes = new ArrayList<String>();
	private Downloader downloader;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		// Records the outcomes in the order they happen.
		downloader = new Downloader(game, new Downloader.Handler() {
			public void onComplete() { outcomes.add("complete"); }
			public void onCancel() { outcomes.add("cancel"); }
		});
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static void yes(AlertDialog dialog) throws Exception {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work started by the click run before the test goes on.
		TestHost.settle();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aListsStarLinesGoToTheSecondFolderAndLinesLeadingOutAreSkipped() throws Exception {
		File norm = new File(PlatformDetector.internalFilesDir, "res");
		File star = new File(PlatformDetector.externalFilesDir, "res");
		// The downloader is given "/list" but fetches "/list/"; names are relative to it, and
		// "../escape.txt" would resolve to "/escape.txt".
		server.serve("/list/", "a.txt\n*b.txt\n../escape.txt\n*sub/c.txt\n");
		// escape.txt is served, so only the skip, and no 404, keeps it out.
		server.serve("/list/a.txt", "A").serve("/list/b.txt", "B").serve("/list/sub/c.txt", "C").serve("/escape.txt", "X");

		downloader.downloadSimple(server.url("/list"), norm.getPath(), star.getPath());
		yes(TestHost.waitingAlert("Download resources"));
		assertTrue(TestHost.runUntil(() -> outcomes.contains("complete")));

		assertEquals("A", read(new File(norm, "a.txt")));
		assertEquals("B", read(new File(star, "b.txt")));
		assertEquals("C", read(new File(star, "sub/c.txt")));
		assertFalse(new File(PlatformDetector.internalFilesDir, "escape.txt").exists());
		assertFalse(server.requests.contains("/escape.txt"));
	}

	@Test
	public void theConfirmationGivesTheSizesAndAMatchingFileIsNotFetchedAgain() throws Exception {
		byte[] ready = "already here".getBytes(StandardCharsets.UTF_8);
		File readyFile = new File(PlatformDetector.internalFilesDir, "ready.bin");
		Files.write(readyFile.toPath(), ready);
		File partial = new File(PlatformDetector.externalFilesDir, "big.bin");
		// Half of big.bin, 1500 of 3000 bytes, already lies on external storage.
		Files.write(partial.toPath(), new byte[1500]);
		// ready.bin's server copy differs, so fetching it would change the file checked below.
		server.serve("/big.bin", new byte[3000]).serve("/small.bin", new byte[5000]).serve("/ready.bin", "changed");

		// Size and MD5 match the local file, so it must not be fetched.
		downloader.addResource(new FileResourceEntry(server.url("/ready.bin"), readyFile.getPath(), ready.length, MD5.getMd5Digest(ready)));
		downloader.addResource(new FileResourceEntry(server.url("/big.bin"), partial.getPath(), 3000, MD5.getMd5Digest(new byte[3000])));
		// No digest is given for this file.
		downloader.addResource(new FileResourceEntry(server.url("/small.bin"), PlatformDetector.internalFilesDir + "/small.bin", 5000, null));
		downloader.downloadCollected(true);

		AlertDialog confirm = TestHost.waitingAlert("Download resources");
		// 3000 + 5000 bytes show as 8 KB; the 1500-byte file being replaced shows as 2 KB freed.
		assertEquals("Download 8 KB?\nExternal storage: 3 KB, 2 KB freed\nInternal storage: 5 KB", String.valueOf(shadowOf(confirm).getMessage()));
		yes(confirm);
		assertTrue(TestHost.runUntil(() -> outcomes.contains("complete")));
		// ready.bin is never fetched; HEAD probes are not recorded.
		assertEquals(List.of("/big.bin", "/small.bin"), server.requests);
		assertEquals("already here", read(readyFile));
		assertEquals(3000, partial.length());
	}

	@Test
	public void aZipIsCompleteWhenItsLastBytesComeLate() throws Exception {
		File target = new File(PlatformDetector.internalFilesDir, "zip");
		// The last 60 bytes, where a zip's central directory ends, arrive half a second after the
		// rest.
		server.serve("/files.zip", TestHost.zip("a.txt", "A")).slowTail("/files.zip", 60);
		downloader.addResource(new ZipResourceEntry(server.url("/files.zip"), target.getPath(), 0, 0));
		// No confirmation dialog is waited for here.
		downloader.downloadCollected(false);

		assertTrue(TestHost.runUntil(() -> outcomes.contains("complete")));
		assertEquals("A", read(new File(target, "a.txt")));
	}

	@Test
	public void aShortDownloadFailsAndCanBeTriedAgain() throws Exception {
		File target = new File(PlatformDetector.internalFilesDir, "data/file.bin");
		server.serve("/file.bin", new byte[40]);
		// 100 bytes are expected but 40 served; the size mismatch is the failure.
		downloader.addResource(new FileResourceEntry(server.url("/file.bin"), target.getPath(), 100, null));
		downloader.downloadCollected(false);

		AlertDialog failed = TestHost.waitingAlert("Download failed");
		// Neither onComplete nor onCancel has run while the failure dialog waits.
		assertTrue(outcomes.isEmpty());
		server.serve("/file.bin", new byte[100]);
		yes(failed);
		assertTrue(TestHost.runUntil(() -> outcomes.contains("complete")));
		assertEquals(100, target.length());
		// One request per try: the retry fetches again.
		assertEquals(2, server.requests.size());
	}
}
