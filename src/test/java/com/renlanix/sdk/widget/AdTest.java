package com.renlanix.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.TestHost;
import com.raltevik.crt.ext.TestServer;
import com.raltevik.renlanix.RenlanixManager;
import com.renlanix.sdk.R;
import com.renlanix.sdk.Renlanix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad server is a local HTTP server serving the page that each test writes. Robolectric's
 * WebView runs no JavaScript, so the test plays the page's part: it calls onPageStarted and
 * onPageFinished on the view's client and answers the javascript: calls through the "webJs"
 * interface object, as the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AdTest.Engine.class, AdTest.Pages.class })
public class AdTest {
	/** The engine's callback, counted. */
	@Implements(RenlanixManager.class)
	public static class Engine {
		/**
		 * Static, so setUp resets it for each test.
		 */
		static int adsClosed;

		@Implementation
		protected static void onAdClosed() {
			adsClosed++;
		}
	}

	/** Robolectric's WebView, keeping each ad's view and the scripts run in it. */
	@Implements(WebView.class)
	public static class Pages extends ShadowWebView {
		/**
		 * Copy-on-write: the ad fetch may add a view while the test polls the list.
		 */
		static final List<WebView> views = new CopyOnWriteArrayList<WebView>();
		static final List<String> scripts = new CopyOnWriteArrayList<String>();

		@RealObject
		private WebView view;

		@Implementation
		@Override
		protected void setWebViewClient(WebViewClient client) {
			// Every WebView that gets a client is kept in creation order; playPage picks an ad by
			// that index.
			views.add(view);
			super.setWebViewClient(client);
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Only javascript: URLs are recorded; injectedParams searches them.
			if (url.startsWith("javascript:"))
				scripts.add(url);
			super.loadUrl(url);
		}
	}

	// The beacon div is taken out of the page that the view loads and kept apart (see getBeacon).
	// %s is filled with the pool's ad parameters.
	private static final String AD_PAGE = "<html><body>\n<div id='beacon_12'><img src='http://beacon/12.gif'/></div>\n"
			+ "<script>var javaBridge = {}; var pool = [%s];</script>\n</body></html>\n";

	private TestServer server;
	private String originalUrl;
	private AppGlue game;
	private RenlanixManager manager;

	@Before
	public void setUp() throws Exception {
		Engine.adsClosed = 0;
		Pages.views.clear();
		Pages.scripts.clear();
		server = new TestServer();
		// Renlanix.URL is a static shared by all tests, so it is restored in tearDown.
		originalUrl = Renlanix.URL;
		// The unit id is appended to this base URL: unit 400802 is fetched as
		// /ma/1.0/arh?auid=400802.
		Renlanix.URL = server.url("/ma/1.0/arh?auid=");
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		manager = new RenlanixManager(game, 400802, true);
	}

	@After
	public void tearDown() {
		Renlanix.URL = originalUrl;
		server.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answerScript(WebView view, String result) {
		((WebJs) shadowOf(view).getJavascriptInterface("webJs")).onResult(result);
		// The answer's handling is posted to the main looper, so the looper is idled before the
		// test goes on.
		idle();
	}

	/** Plays the part of the page that the ad's view loaded, as its script would. */
	private static WebView playPage(int adIndex) throws Exception {
		// The fetch runs off the test thread; this waits until the ad's view exists and has been
		// given the page.
		assertTrue(TestHost.runUntil(() -> Pages.views.size() > adIndex
				&& shadowOf(Pages.views.get(adIndex)).getLastLoadDataWithBaseURL() != null));
		WebView view = Pages.views.get(adIndex);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Started, then finished, as a real load would report.
		client.onPageStarted(view, page.baseUrl, null);
		client.onPageFinished(view, page.baseUrl);

		// The first answer says whether the bridge exists, and only then is the pool asked for.
		// For pool = [{"width":300}] the second answer is {"width":300}.
		boolean javaBridge = page.data.contains("var javaBridge");
		answerScript(view, Boolean.toString(javaBridge));
		if (javaBridge) {
			int start = page.data.indexOf("pool = [") + "pool = [".length();
			answerScript(view, page.data.substring(start, page.data.indexOf("];", start)));
		}
		return view;
	}

	private static String injectedParams() {
		for (String script : Pages.scripts)
			if (script.startsWith("javascript:javaBridge.onInject"))
				return script;
		return null;
	}

	@Test
	public void anAdLoadsShowsAndClosesOnTheEngine() throws Exception {
		server.serve("/ma/1.0/arh", String.format(AD_PAGE, "{\"width\":300,\"height\":250}"));
		manager.prepareNewAd();
		WebView view = playPage(0);

		assertEquals("/ma/1.0/arh?auid=400802", server.requests.get(0));
		assertEquals("<div id='beacon_12'><img src='http://beacon/12.gif'/></div>", ((WebEngine) view).getBeacon());
		// The beacon is removed from the data the view loads.
		assertFalse(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("beacon_"));
		assertNotNull(injectedParams());

		assertTrue(manager.showAd());
		idle();
		View close = game.getWindow().getDecorView().findViewById(R.id.ad_close_img);
		assertNotNull(close);
		// Showing the ad attaches its view to the game's window.
		assertTrue(view.isAttachedToWindow());

		close.performClick();
		idle();
		assertEquals(1, Engine.adsClosed);
	}

	@Test
	public void aPageReportingBeforeItIsAskedStillLoads() throws Exception {
		server.serve("/ma/1.0/arh", String.format(AD_PAGE, "{\"width\":300,\"height\":250}"));
		manager.prepareNewAd();
		assertTrue(TestHost.runUntil(() -> !Pages.views.isEmpty()));
		// An answer before any script asked must not derail the load that follows.
		answerScript(Pages.views.get(0), "{}");
		playPage(0);
		assertTrue(manager.showAd());
	}

	@Test
	public void anAdAskingForInstalledAppsStillLoads() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(game.getPackageManager()).installPackage(other);
		server.serve("/ma/1.0/arh", String.format(AD_PAGE, "{\"width\":300,\"height\":250,\"retrieveApps\":true}"));

		manager.prepareNewAd();
		playPage(0);
		// The parameters sit inside a JavaScript string literal, so their quotes appear escaped as
		// \" in the script.
		assertTrue(injectedParams().contains("\\\"apps\\\":[\\\"com.other.game\\\"]"));
		assertEquals("com-other.game", UtilTargeting.getAppsParam(game));
		assertTrue(manager.showAd());
	}

	@Test
	public void aPageWithoutTheBridgeHasNoAd() throws Exception {
		server.serve("/ma/1.0/arh", "<html><body><div id='beacon_1'><img src='http://beacon/1.gif'/></div>nothing</body></html>\n");
		manager.prepareNewAd();
		playPage(0);
		assertFalse(manager.showAd());
		// With no bridge the page is given no parameters.
		assertEquals(null, injectedParams());
	}

	@Test
	public void aFailedFetchIsDroppedAndAnOlderReadyAdIsShown() throws Exception {
		// No page is served yet, so this fetch fails and leaves nothing to show.
		manager.prepareNewAd();
		assertTrue(TestHost.runUntil(() -> server.requests.size() == 1));
		TestHost.settle();
		assertFalse(manager.showAd());

		server.serve("/ma/1.0/arh", String.format(AD_PAGE, "{\"width\":300,\"height\":250}"));
		manager.prepareNewAd();
		TestHost.settle();
		// The next fetch destroys the failed ad's view.
		assertTrue(shadowOf(Pages.views.get(0)).wasDestroyCalled());
		playPage(1);

		// This third fetch is never answered; showAd still shows the older ready ad and does not
		// destroy it.
		manager.prepareNewAd();
		assertTrue(manager.showAd());
		idle();
		assertTrue(Pages.views.get(1).isAttachedToWindow());
		assertFalse(shadowOf(Pages.views.get(1)).wasDestroyCalled());
	}

	@Test
	public void aBannerLoadsItsUnitAndRecoversFromErrors() {
		Banner banner = new Banner(game, Robolectric.buildAttributeSet().addAttribute(R.attr.adUnitId, "407379").build());
		game.addContentView(banner, new android.view.ViewGroup.LayoutParams(320, 50));
		String adUrl = "http://ad.adserver.example/ma/1.0/arh?auid=407379";
		// The banner's unit comes from its attribute, and its URL does not come from the
		// overridden Renlanix.URL.
		assertEquals(adUrl, shadowOf(banner).getLastLoadedUrl());
		assertEquals("loading...", ((TextView) banner.getChildAt(0)).getText().toString());
		WebViewClient client = shadowOf(banner).getWebViewClient();

		// An error while connected: the indicator goes, and the banner tries again later
		client.onReceivedError(banner, -2, "host lookup", adUrl);
		assertEquals(0, banner.getChildCount());
		// While connected, the banner retries within 10 seconds, and its indicator comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, banner.getChildCount());

		// Offline: it waits for a connection
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		client.onReceivedError(banner, -2, "host lookup", adUrl);
		// While offline, 20 seconds pass without a retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(0, banner.getChildCount());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The connectivity broadcast alone triggers the reload.
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, banner.getChildCount());
		assertEquals(adUrl, shadowOf(banner).getLastLoadedUrl());
	}
}
