/*
 * Holds the banner's ad unit id, which Banner sets from its layout attribute and uses in the
 * request URL.
 */
package com.renlanix.sdk.widget;

class BannerConfig {
	public static final String URL = "http://ad.adserver.example/ma/1.0/arh?auid=";
	private int adUnitId;
	private int changeInterval = 30000;
	
	public int getAdUnitId() {
		return adUnitId;
	}
	
	public void setAdUnitId(int adUnitId) {
		this.adUnitId = adUnitId;
	}
}
