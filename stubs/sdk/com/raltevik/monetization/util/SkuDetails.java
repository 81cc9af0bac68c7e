/*
 * Part of the stand-in for the client of Google Play's billing service, which can't be had here
 * (see IabHelper).
 */
package com.raltevik.monetization.util;

public class SkuDetails {
	private final String _price;
	private final String _title;
	private final String _description;

	SkuDetails(String price, String title, String description) {
		_price = price;
		_title = title;
		_description = description;
	}

	public String getPrice() {
		return _price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
