/*
 * Part of the stand-in for the client of Google Play's billing service, which can't be had here
 * (see IabHelper).
 */
package com.raltevik.monetization.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final List<Purchase> _purchases = new ArrayList<Purchase>();
	private final Map<String, SkuDetails> _details = new HashMap<String, SkuDetails>();

	void addPurchase(Purchase purchase) {
		_purchases.add(purchase);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		_details.put(sku, details);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(_purchases);
	}

	public boolean hasDetails(String sku) {
		return _details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return _details.get(sku);
	}
}
