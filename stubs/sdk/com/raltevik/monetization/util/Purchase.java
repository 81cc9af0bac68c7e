/*
 * Part of the stand-in for the client of Google Play's billing service, which can't be had here
 * (see IabHelper).
 */
package com.raltevik.monetization.util;

public class Purchase {
	private final String _sku;
	private final String _originalJson;
	private final String _signature;

	Purchase(String sku, String originalJson, String signature) {
		_sku = sku;
		_originalJson = originalJson;
		_signature = signature;
	}

	public String getSku() {
		return _sku;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + _originalJson;
	}
}
