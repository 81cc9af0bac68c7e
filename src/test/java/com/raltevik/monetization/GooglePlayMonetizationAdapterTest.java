package com.raltevik.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.NativeActivityNorm;
import com.raltevik.crt.ext.TestHost;
import com.raltevik.monetization.util.IabHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The Engine shadow takes the place of the engine's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayMonetizationAdapterTest.Engine.class)
public class GooglePlayMonetizationAdapterTest {
	/** The engine's callbacks, recorded. */
	@Implements(GooglePlayMonetizationAdapter.class)
	public static class Engine {
		static final List<String> calls = new ArrayList<String>();
		static final List<String> receipts = new ArrayList<String>();

		@Implementation
		protected static void onPurchaseFinished(String productId, boolean success, String receipt) {
			calls.add("purchase " + productId + " " + success);
			receipts.add(receipt);
		}

		@Implementation
		protected static void onProductInfoStart() { calls.add("info start"); }

		@Implementation
		protected static void onProductInfoValid(String productId, String price, String title, String descr) {
			calls.add("info valid " + productId + " " + price + " " + title + " " + descr);
		}

		@Implementation
		protected static void onProductInfoInvalid(String productId) { calls.add("info invalid " + productId); }

		@Implementation
		protected static void onProductInfoFinish() { calls.add("info finish"); }
	}

	private AppGlue game;
	private GooglePlayMonetizationAdapter adapter;

	@Before
	public void setUp() {
		Engine.calls.clear();
		Engine.receipts.clear();
		// IabHelper's catalogue and purchases persist between tests unless cleared.
		IabHelper.clearStore();
		TestHost.signPackage();
		game = Robolectric.buildActivity(NativeActivityNorm.class).setup().get();
		adapter = new GooglePlayMonetizationAdapter(game, "PUBLIC-KEY", true);
	}

	private static void idle() {
		// Runs what the adapter posted to the main looper before the calls are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void productInfoGivesDetailsOfKnownIdsAndMarksTheOthersInvalid() {
		IabHelper.addToCatalogue("gold", "$0.99", "Gold", "A bag of gold");
		adapter.startProductInfoGetting();
		// Ids are collected between start and finish and asked for only at finish.
		adapter.prepareProductInfoGetting("gold");
		adapter.prepareProductInfoGetting("unknown");
		adapter.finishProductInfoGetting();
		idle();
		// Start, one line per id in the order given, then finish.
		assertEquals(List.of("info start", "info valid gold $0.99 Gold A bag of gold", "info invalid unknown", "info finish"), Engine.calls);
	}

	@Test
	public void anUnpaidPurchaseFails() {
		adapter.purchaseProduct("gold", "payload");
		idle();
		assertEquals(List.of("purchase gold false"), Engine.calls);
		// A failed purchase's receipt is an empty string.
		assertEquals(List.of(""), Engine.receipts);
	}

	@Test
	public void aPaidPurchaseIsReportedWithItsReceipt() throws Exception {
		IabHelper.markPaid("sword");
		adapter.purchaseProduct("sword", "payload-1");
		idle();
		assertEquals(List.of("purchase sword true"), Engine.calls);

		// The receipt is JSON with an originalJson object and a signature.
		JSONObject receipt = new JSONObject(Engine.receipts.get(0));
		JSONObject originalJson = receipt.getJSONObject("originalJson");
		assertEquals("sword", originalJson.getString("productId"));
		assertEquals("payload-1", originalJson.getString("developerPayload"));
		assertFalse(originalJson.getString("orderId").isEmpty());
		assertFalse(receipt.getString("signature").isEmpty());
		// A product not marked consumable stays held after purchase.
		assertTrue(IabHelper.isHeld("sword"));
	}

	@Test
	public void aPaidConsumableIsConsumedBeforeItIsReported() {
		adapter.markProductConsumable("gold");
		IabHelper.markPaid("gold");
		adapter.purchaseProduct("gold", "");
		idle();
		assertEquals(List.of("purchase gold true"), Engine.calls);
		// Consumed, so no longer held, yet still reported as a success.
		assertFalse(IabHelper.isHeld("gold"));
	}

	@Test
	public void aSecondPurchaseWhileOneRunsFailsAtOnce() {
		IabHelper.markPaid("sword");
		adapter.purchaseProduct("sword", "");
		adapter.purchaseProduct("shield", "");
		idle();
		// The second purchase fails while the first is open, and its failure comes before the
		// first's success.
		assertEquals(List.of("purchase shield false", "purchase sword true"), Engine.calls);
	}

	@Test
	public void restoreReportsHeldItemsAndConsumesHeldConsumables() {
		adapter.markProductConsumable("gold");
		IabHelper.holdPurchase("sword", "");
		IabHelper.holdPurchase("gold", "");
		adapter.getPurchasedProducts();
		idle();
		// Held items are reported in the order they were held; only the consumable one is
		// consumed.
		assertEquals(List.of("purchase sword true", "purchase gold true"), Engine.calls);
		assertTrue(IabHelper.isHeld("sword"));
		assertFalse(IabHelper.isHeld("gold"));
	}

	@Test
	public void withoutAKeyNothingIsSetUpAndAPurchaseFails() {
		GooglePlayMonetizationAdapter keyless = new GooglePlayMonetizationAdapter(game, null, false);
		IabHelper.markPaid("sword");
		keyless.purchaseProduct("sword", "");
		keyless.finishProductInfoGetting();
		idle();
		// Without a key the purchase fails and finishing product info reports nothing.
		assertEquals(List.of("purchase sword false"), Engine.calls);
	}
}
