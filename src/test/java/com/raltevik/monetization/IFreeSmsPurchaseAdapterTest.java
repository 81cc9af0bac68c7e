package com.raltevik.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import app.ifree.purchase.DataService;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.TestHost;
import com.raltevik.crt.ext.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The purchase server is a billing service: a local HTTP server stands for it, reached through the
 * JVM's proxy settings, and answers a check unpaid (404) unless the test marked the purchase paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IFreeSmsPurchaseAdapterTest.Engine.class)
public class IFreeSmsPurchaseAdapterTest {
	/** The engine's callbacks, recorded. */
	@Implements(IFreeSmsPurchaseAdapter.class)
	public static class Engine {
		/**
		 * Callbacks can come from other threads while the test reads.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static void onPurchaseFinished(String productId, boolean success, String signedData) {
			calls.add("purchase " + productId + " " + success + " '" + signedData + "'");
		}

		@Implementation
		protected static void onRestoreFinished() {
			calls.add("restore finished");
		}
	}

	/**
	 * The price is shown in the confirmation, the id is the check's uid, and phone and body are
	 * the SMS's destination and text.
	 */
	private static final String PRICE_ANSWER = "<xml><price>30 RUB</price><id>771</id><phone>4444</phone><body>PAY 771</body></xml>";

	private TestServer server;
	private AppGlue game;
	private ServiceController<DataService> dataService;
	private IFreeSmsPurchaseAdapter adapter;

	@Before
	public void setUp() throws Exception {
		Engine.calls.clear();
		// SmsManager.getDefault() outlives a test; an earlier test's SMS must not pass for this one's.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Requests for inapps.purchase-server.example reach this local server through the JVM
		// proxy settings.
		server = new TestServer().asProxy();
		server.respond("/check", 404);
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		// "game-1" appears as gameId in every request.
		adapter = new IFreeSmsPurchaseAdapter(game, "game-1");
	}

	@After
	public void tearDown() {
		if (dataService != null)
			dataService.destroy();
		server.close();
	}

	/** Android creates the service that the purchase starts, on a device with or without a SIM. */
	private void startDataService(boolean sim) {
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(sim ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
		// Operator "25001" shows up as mcc=250 and mnc=01 in the price request.
		shadowOf(telephony).setSimOperator(sim ? "25001" : "");
		dataService = Robolectric.buildService(DataService.class).create();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
	}

	private String purchaseCode(String purchaseId) throws Exception {
		// _generatePurchaseCode is private; the tests call it to know the code that success shows
		// and restore takes.
		Method generate = IFreeSmsPurchaseAdapter.class.getDeclaredMethod("_generatePurchaseCode", String.class);
		generate.setAccessible(true);
		return (String) generate.invoke(adapter, purchaseId);
	}

	private boolean requested(String prefix) {
		// Prefix match, since requests may carry further parameters.
		for (String request : server.requests)
			if (request.startsWith(prefix))
				return true;
		return false;
	}

	private void smsSentByTheRadio() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Stands in for the radio: the SMS's sent intent comes back as an ordered broadcast with
		// RESULT_OK.
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		game.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
	}

	@Test
	public void aPurchaseWithASimIsConfirmedSentCheckedAndReported() throws Exception {
		server.serve("/price", PRICE_ANSWER);
		startDataService(true);
		adapter.purchaseProduct("gems", "");

		AlertDialog confirmation = TestHost.waitingAlert("Confirm payment");
		assertEquals("The purchase costs 30 RUB and is paid by SMS. Continue?", message(confirmation));
		// The price request carries the price group, the game id and the SIM's mcc and mnc.
		assertTrue(requested("http://inapps.purchase-server.example/price?priceGroup=pricegroup2&gameId=game-1&mcc=250&mnc=01"));
		click(confirmation, AlertDialog.BUTTON_POSITIVE);

		assertTrue(TestHost.runUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("4444", sms.getDestinationAddress());
		assertEquals("PAY 771", sms.getText());

		// Paid only from here on, so no check before the SMS went out can succeed.
		server.serve("/check", "");
		smsSentByTheRadio();
		AlertDialog success = TestHost.waitingAlert("Purchase successful");
		assertEquals(List.of("purchase gems true ''"), Engine.calls);
		assertTrue(requested("http://inapps.purchase-server.example/check?&uid=771&gameId=game-1&mcc=250&mnc=01"));
		// The success message holds the code a later restore accepts.
		assertTrue(message(success).contains(purchaseCode("771")));
	}

	@Test
	public void anUnpaidCheckKeepsThePurchaseAuthorizing() throws Exception {
		server.serve("/price", PRICE_ANSWER);
		startDataService(true);
		adapter.purchaseProduct("gems", "");
		click(TestHost.waitingAlert("Confirm payment"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(TestHost.runUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		smsSentByTheRadio();

		assertTrue(TestHost.runUntil(() -> requested("http://inapps.purchase-server.example/check")));
		// The check answers 404, so after settling there is still no callback and the progress
		// dialog stays.
		TestHost.settle();
		assertTrue(Engine.calls.isEmpty());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress.isShowing());
		assertEquals("Checking the payment (attempt 1)…", String.valueOf(shadowOf(progress).getMessage()));
	}

	@Test
	public void withoutASimTheCountryIsChosenAndTheInstructionsFollowed() throws Exception {
		server.serve("/country", "<xml><country>250|Russia,380|Ukraine</country></xml>");
		server.serve("/price", "<xml><no_sim>Send PAY 905 to 4444 from any phone</no_sim><id>905</id></xml>");
		startDataService(false);
		adapter.purchaseProduct("gems", "");

		// The country choice is an alert with a list of items, not a progress dialog.
		assertTrue(TestHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null));
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ukraine", String.valueOf(shadowOf(countries).getItems()[1]));
		assertTrue(requested("http://inapps.purchase-server.example/country?&locale=en"));
		// Item 1, Ukraine, turns into mcc=380 in the price request.
		shadowOf(countries).clickOnItem(1);

		AlertDialog instructions = TestHost.waitingAlert("Payment instructions");
		assertEquals("Send PAY 905 to 4444 from any phone", message(instructions));
		// Without a SIM the price request sends the chosen mcc and a locale but no mnc.
		assertTrue(requested("http://inapps.purchase-server.example/price?priceGroup=pricegroup2&gameId=game-1&mcc=380&locale=en"));

		server.serve("/check", "");
		click(instructions, AlertDialog.BUTTON_POSITIVE);
		TestHost.waitingAlert("Purchase successful");
		assertEquals(List.of("purchase gems true ''"), Engine.calls);
		// The check without a SIM sends mcc=na and mnc=na, not the chosen country.
		assertTrue(requested("http://inapps.purchase-server.example/check?&uid=905&gameId=game-1&mcc=na&mnc=na"));
	}

	@Test
	public void theServersErrorEndsThePurchase() throws Exception {
		server.serve("/price", "<xml><error>Service closed</error></xml>");
		startDataService(true);
		adapter.purchaseProduct("gems", "");

		// The server's own error text is not shown; the message is fixed.
		assertEquals("The purchase failed: server error", message(TestHost.waitingAlert("Purchase error")));
		assertEquals(List.of("purchase gems false ''"), Engine.calls);
	}

	@Test
	public void anUnreachableServerEndsThePurchase() throws Exception {
		int closedPort;
		// A port freed at once, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", Integer.toString(closedPort));
		startDataService(true);
		adapter.purchaseProduct("gems", "");

		assertEquals("The purchase failed: the network is unavailable", message(TestHost.waitingAlert("Purchase error")));
		assertEquals(List.of("purchase gems false ''"), Engine.calls);
	}

	private void restoreWith(String code) throws Exception {
		adapter.restorePurchase();
		AlertDialog ask = TestHost.waitingAlert("Restore purchase");
		((EditText) shadowOf(ask).getView()).setText(code);
		click(ask, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void anInvalidReferenceCodeIsRefused() throws Exception {
		startDataService(true);
		// Any code other than the valid one: "771-00000", or "771-00001" if that one is valid.
		restoreWith("771-00000".equals(purchaseCode("771")) ? "771-00001" : "771-00000");

		assertEquals("The reference code is not valid.", message(TestHost.waitingAlert("Purchase error")));
		// A refused code still reports restore finished, with no purchase call.
		assertEquals(List.of("restore finished"), Engine.calls);
	}

	@Test
	public void aValidReferenceCodeRestoresThePurchase() throws Exception {
		server.serve("/check", "");
		startDataService(true);
		restoreWith(purchaseCode("771"));

		TestHost.waitingAlert("Purchase successful");
		// A restored code reports this fixed product id, then restore finished.
		assertEquals(List.of("purchase mwm_campaign_ep1_unlock_iphone true ''", "restore finished"), Engine.calls);
		// Checked as a prefix, so any parameters after gameId are not pinned.
		assertTrue(requested("http://inapps.purchase-server.example/check?&uid=771&gameId=game-1"));
	}
}
