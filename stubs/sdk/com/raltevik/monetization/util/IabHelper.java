/*
 * Stand-in for the client of Google Play's billing service, which can't be had here. The store is
 * kept in this process: its catalogue, the purchases it holds and the paid marks are set only by a
 * test's own calls to the static methods below. A purchase flow answers unpaid unless its SKU was
 * marked paid; answers reach the listeners on the UI thread.
 */
package com.raltevik.monetization.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final Map<String, SkuDetails> _catalogue = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> _heldPurchases = new LinkedHashMap<String, Purchase>();
	private static final Set<String> _paidSkus = new HashSet<String>();
	private static int _lastOrderNumber;

	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	private final String _publicKey;
	private boolean _debugLog;
	private String _debugTag = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// The store's side, for a test's own calls

	public static synchronized void addToCatalogue(String sku, String price, String title, String description) {
		_catalogue.put(sku, new SkuDetails(price, title, description));
	}

	public static synchronized void markPaid(String sku) {
		_paidSkus.add(sku);
	}

	public static synchronized void holdPurchase(String sku, String developerPayload) {
		_heldPurchases.put(sku, _newPurchase(sku, developerPayload));
	}

	public static synchronized boolean isHeld(String sku) {
		return _heldPurchases.containsKey(sku);
	}

	public static synchronized void clearStore() {
		_catalogue.clear();
		_heldPurchases.clear();
		_paidSkus.clear();
	}

	private static Purchase _newPurchase(String sku, String developerPayload) {
		try {
			String json = new JSONObject()
					.put("orderId", String.format("%d.%d", System.currentTimeMillis(), ++_lastOrderNumber))
					.put("productId", sku)
					.put("developerPayload", developerPayload)
					.toString();
			// This signature is a Base64 SHA-256 digest of the JSON, not one made with Google
			// Play's RSA key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return new Purchase(sku, json, Base64.encodeToString(digest, Base64.NO_WRAP));
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	// The client's side, as the adapter calls it

	public IabHelper(Context context, String base64PublicKey) {
		_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		_debugLog = enable;
		_debugTag = tag;
	}

	private void _log(String msg) {
		if (_debugLog)
			Log.d(_debugTag, msg);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		_log("setup with public key of " + _publicKey.length() + " characters");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : _heldPurchases.values())
				inv.addPurchase(p);
			// Only moreSkus get details here; the sample helper also asks for the SKUs of held
			// purchases.
			if (querySkuDetails && moreSkus != null)
				for (String sku : moreSkus)
					if (_catalogue.containsKey(sku))
						inv.addSkuDetails(sku, _catalogue.get(sku));
		}
		_uiHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		_log("purchase flow for " + sku + ", request code " + requestCode);
		final IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (_paidSkus.remove(sku)) {
				purchase = _newPurchase(sku, extraData);
				_heldPurchases.put(sku, purchase);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku);
			}
		}
		final Purchase info = purchase;
		_uiHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			_heldPurchases.remove(purchase.getSku());
		}
		_uiHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/**
	 * Always false, where the real helper takes its own request code's result and ends the
	 * purchase here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		_log("disposed");
	}
}
