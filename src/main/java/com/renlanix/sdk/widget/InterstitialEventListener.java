/*
 * Callbacks that Interstitial delivers as an ad loads, fails, shows, closes or is clicked.
 */
package com.renlanix.sdk.widget;

public interface InterstitialEventListener {
	void onLoadingAdFinished(Interstitial finishedInterstitial);
	void onInterstitialShown(); 
	void onInterstitialClosed();
	void onLoadingAdFailed();
	void onNoAdAvailable();
	void onUserClickedAd();
}
