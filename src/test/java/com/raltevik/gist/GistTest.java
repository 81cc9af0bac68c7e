package com.raltevik.gist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltevik.crt.ext.AppGlue;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gist server is a local static HTTP server; debug.xml's gist points the app at it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GistTest.Engine.class)
public class GistTest {
	/** The engine's callback, recorded. */
	@Implements(Gist.class)
	public static class Engine {
		/**
		 * Copy-on-write, since the callback may come from a download thread while the test reads.
		 */
		static final List<Boolean> downloaded = new CopyOnWriteArrayList<Boolean>();

		/**
		 * Takes the place of the engine's callback and records each result.
		 */
		@Implementation
		protected static void onContentDownloaded(Gist gist, boolean isSuccess) { downloaded.add(isSuccess); }
	}

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		// Static, so it is cleared before each test.
		Engine.downloaded.clear();
		server = new TestServer();
		TestHost.signPackage();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Gist gistOfGame() throws Exception {
		AppGlue game = TestHost.startGame();
		return new Gist(game);
	}

	@Test
	public void theContentIsFetchedAndUnpackedOnce() throws Exception {
		// debug.xml's gist key points the app at the local server.
		TestHost.writeDebugConfig("gist", server.url("/gist"));
		// The script at common.add lists the zip's URL, one per line.
		server.serve("/gist/common.add", server.url("/files/common.add.zip") + "\n");
		server.serve("/files/common.add.zip", TestHost.zip("extra/map.txt", "map 2"));
		Gist gist = gistOfGame();
		assertFalse(gist.isContentDownloaded());

		gist.startContentDownload();
		assertTrue(TestHost.runUntil(() -> !Engine.downloaded.isEmpty()));
		assertEquals(List.of(true), Engine.downloaded);
		// The zip is unpacked into externalFilesDir.
		assertEquals("map 2", new String(Files.readAllBytes(new File(PlatformDetector.externalFilesDir, "extra/map.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(gist.isContentDownloaded());
	}

	@Test
	public void withoutAGistServerItReportsFalseAtOnce() throws Exception {
		Gist gist = gistOfGame();
		gist.startContentDownload();
		// With no gist server the false report comes at once, without running any looper.
		assertEquals(List.of(false), Engine.downloaded);
		// True here even though the report was false.
		assertTrue(gist.isContentDownloaded());
	}

	/** Starts the download with no script on the server, and returns once its first connect has failed. */
	private Gist gistAfterAFailedConnect() throws Exception {
		TestHost.writeDebugConfig("gist", server.url("/gist"));
		Gist gist = gistOfGame();
		gist.startContentDownload();
		// The first request is the script, answered 404.
		assertTrue(TestHost.runUntil(() -> server.requests.size() == 1));
		// Lets the failure be handled before the test changes the server.
		TestHost.settle();
		return gist;
	}

	@Test
	public void aFailedConnectTriesAgain() throws Exception {
		Gist gist = gistAfterAFailedConnect();
		assertTrue(Engine.downloaded.isEmpty());

		server.serve("/gist/common.add", server.url("/files/common.add.zip") + "\n");
		server.serve("/files/common.add.zip", TestHost.zip("extra/map.txt", "map 2"));
		// The retry waits on the main looper's clock, which only idleFor moves; two seconds is
		// enough for it here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(TestHost.runUntil(() -> !Engine.downloaded.isEmpty()));
		assertEquals(List.of(true), Engine.downloaded);
		// The failed script request, its retry, then the zip.
		assertEquals(List.of("/gist/common.add", "/gist/common.add", "/files/common.add.zip"), server.requests);
	}

	private static long downloaderFailures() {
		// Counts Downloader's failure log lines, each failed zip fetch.
		return ShadowLog.getLogsForTag("java.Downloader").stream().filter(item -> item.msg.startsWith("download fail")).count();
	}

	@Test
	public void aCancelDuringTheWaitToReconnectStopsIt() throws Exception {
		Gist gist = gistAfterAFailedConnect();

		gist.cancelContentDownload();
		server.serve("/gist/common.add", server.url("/files/common.add.zip") + "\n");
		server.serve("/files/common.add.zip", TestHost.zip("extra/map.txt", "map 2"));
		// Ten seconds is well past the two that brought the retry above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestHost.settle();
		assertEquals(List.of(false), Engine.downloaded);
		// Only the first, failed request ever reached the server.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void aCancelledDownloadStopsRetryingAndReportsFalseOnce() throws Exception {
		TestHost.writeDebugConfig("gist", server.url("/gist"));
		// The zip is not served yet, so each fetch fails with 404 and is retried.
		server.serve("/gist/common.add", server.url("/files/common.add.zip") + "\n");
		Gist gist = gistOfGame();
		gist.startContentDownload();
		// One failure, then two seconds of looper time bring a second.
		assertTrue(TestHost.runUntil(() -> downloaderFailures() == 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(TestHost.runUntil(() -> downloaderFailures() == 2));

		gist.cancelContentDownload();
		int requestsAtCancel = server.requests.size();
		// Served now, any further retry would succeed, so the unchanged request count shows the
		// retries stopped.
		server.serve("/files/common.add.zip", TestHost.zip("extra/map.txt", "map 2"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestHost.settle();
		assertEquals(List.of(false), Engine.downloaded);
		assertEquals(requestsAtCancel, server.requests.size());
	}
}
