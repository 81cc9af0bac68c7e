/*
 * Drives a full-screen ad through an InterstitialState. startLoading requests the ad in a
 * WebEngine, and WebClient callbacks update the state and notify the InterstitialEventListener.
 * When a page finishes, its creative config is parsed into InterstitialConf, and InterstitialView
 * prepares itself before the ad counts as loaded. show and hide switch between LOADED and SHOWING
 * and tell the page's JS engine about each change. Errors, no-ad responses and ad clicks reset the
 * state to NONE.
 */
package com.renlanix.sdk.widget;

import android.app.Activity;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.Renlanix;
import com.renlanix.sdk.R;

import org.json.JSONException;

/**
 * Instructions: create the interstitial with an InterstitialEventListener,
 * set the ad unit id and call startLoading(). Once
 * InterstitialEventListener.onLoadingAdFinished is called, the content is
 * ready and show() can be called.
 * */
public final class Interstitial {
	public static final String TAG = Interstitial.class.getSimpleName();
	private WebEngine web;
	private InterstitialView interstView;
	private InterstitialConf config;
	private Activity ctx;
	private InterstitialState state = new InterstitialState();
	private InterstitialEventListener interstitialEventListener;

	private Interstitial(InterstitialEventListener listener, Activity ctx) {
		this.ctx = ctx;
		interstitialEventListener = listener;

		config = new InterstitialConf(ctx);
		web = new WebEngine(ctx, listener);
		// config and web must be created first because the view is built from both.
		interstView = new InterstitialView(this, config, web);
		web.setWebViewClient(new WebClient(web, new WebEventListener() {

			@Override
			public void onForwarded() {
				Log.d(TAG, "onForwarded");
				showForwardingState();
			}

			@Override
			public void onError() {

				Log.e(TAG, "onError");
				onLoadingAdFailed();
			}

			@Override
			public void onDone() {

				Log.d(TAG, "onDone");
				state.clear();
				interstView.hide();
				interstitialEventListener.onUserClickedAd();
			}

			@Override
			public void onNoAdAvailable() {
				Log.d(TAG, "onNoAdAvailble");
				state.clear();
				interstitialEventListener.onNoAdAvailable();
			}

			@Override
			public void onFinishedLoading() {
				try {
					// A creative config without width or height throws JSONException here, which
					// turns into a failed load.
					config.setRawCreativeConfig(web.getJsEngine()
							.getCreativeConfig());

					interstView.prepareForShow(new Runnable() {

						@Override
						public void run() {
							onLoadingAdFinished();
						}
					});

				} catch (JSONException e) {
					onLoadingAdFailed();
				}
			}
		}));

	}

	public Interstitial(Activity ctx, InterstitialEventListener listener) {
		this(ctx, -1, R.drawable.ad_close, listener);
	}

	public Interstitial(Activity ctx, int frameRes, int buttonRes,
			InterstitialEventListener listener) {
		this(listener, ctx);
		config.setFrameRes(frameRes);
		// -1 selects the default close button drawable.
		config.setButtonDrawable(buttonRes == -1 ? R.drawable.ad_close
				: buttonRes);
	}

	public Interstitial startLoading() {
		// Calls made while loading or showing are ignored; from NONE, LOADED or FORWARDING a new
		// request starts. Example: unit 400802 with no targeting requests Renlanix.URL followed by
		// "400802".
		if (state.loading() || state.showing()) {
			Log.d(TAG, "interstital is already being loaded");
		} else if (config.getAdUnitId() != InterstitialConf.AD_UNIT_ID_NOT_SPECIFIED) {
			state.setLoading();
			String loadUrl = Renlanix.URL + config.getAdUnitId()
					+ config.getTargeting();
			Log.d(TAG, "startLoading");
			web.loadNoBeacon(loadUrl);
		} else {
			Log.e(TAG, "You must provide ad unit id");
			onLoadingAdFailed();
		}
		return this;
	}

	/**
	 * Sets id of an ad unit that will be loaded for this interstitial. Use
	 * Renlanix predefined units or your own.
	 * 
	 * @param id
	 *            id of the ad unit
	 * @return this Intersitial object
	 */
	public Interstitial setAdUnitId(int id) {
		config.setAdUnitId(id);
		return this;
	}

	public void show() {
		// Only a LOADED ad can be shown; otherwise the call just logs.
		if (isLoaded()) {
			interstView.show();
			state.setShowing();
			interstitialEventListener.onInterstitialShown();
			web.getJsEngine().onShow(web.getBeacon());
		} else {
			Log.d(TAG,
					"ad content not loaded yet. use OnInterstitialEventListener.onLoadingAdFinished to get informed about when it's safe to call show.");
		}
	}

	public void hide() {
		Log.d(TAG, "hide: current state " + state.is);
		if (state.showing() || state.fowarding()) {
			interstView.hide();
			// The state returns to LOADED rather than NONE, so the same ad can be shown again
			// without reloading.
			state.setLoaded();
			web.getJsEngine().onClose(null);
			interstitialEventListener.onInterstitialClosed();
		}
	}

	public void dispose() {
		Log.d("dispose");
		hide();

		// After this the engine reference is null, so later calls that reach it, such as
		// stopLoading, throw NullPointerException; dispose must be the last call.
		web.destroy();
		web = null;
	}

	public Interstitial stopLoading() {
		web.stopLoading();
		state.clear();
		return this;
	}

	public Interstitial improveTargeting() {
		try {
			// Targeting applies only to requests started after this call; a JSONException leaves
			// the previous targeting in place.
			config.setTargeting(UtilTargeting.getAppsParam(ctx));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public boolean isLoaded() {
		return state.loaded();
	}

	public boolean isLoading() {
		return state.loading();
	}

	public boolean isShowing() {
		return state.showing();
	}

	public int getAdUnitId() {
		return config.getAdUnitId();
	}

	void showForwardingState() {
		Log.d(TAG, "forwarding");
		// Forwarding is entered only from SHOWING; in any other state the call has no effect.
		if (isShowing()) {
			interstView.showForwardingState();
			state.setForwarding();
		}
	}

	void onLoadingAdFailed() {
		Log.d(TAG, "loading ad failed");
		state.clear();
		interstitialEventListener.onLoadingAdFailed();
	}

	void onLoadingAdFinished() {
		Log.d(TAG, "loading ad finished");
		state.setLoaded();
		interstitialEventListener.onLoadingAdFinished(this);
	}

	Interstitial setUrl(String url) {
		config.setUrl(url);
		return this;
	}

	WebEngine getWebEngine() {
		return web;
	}
}
