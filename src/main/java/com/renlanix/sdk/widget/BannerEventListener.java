/*
 * Callback contract for banner ad loading, display and close events.
 */
package com.renlanix.sdk.widget;

public interface BannerEventListener {
	void onLoadingAdFinished();
	void onInterstitialShown(); 
	void onInterstitialClosed();
	void onLoadingAdFailed();
	void onNoAdAvailable();
}
