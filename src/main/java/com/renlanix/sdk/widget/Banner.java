/*
 * Shows a banner ad in a web view that requests its ad from the constructor, using the ad unit id
 * from the layout's adUnitId attribute. A "loading..." text overlay covers the view while that
 * request is pending and is removed when the page finishes, reports no ad, or fails. WebClient
 * routes failures to resolveError, which retries after ten seconds, up to twice in a row, while a
 * connection exists. Without a connection it waits for a connectivity broadcast before reloading.
 */
package com.renlanix.sdk.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.R;
import com.renlanix.sdk.Renlanix;

public class Banner extends WebEngine {
	protected static final String TAG = Banner.class.getSimpleName();
	private BannerConfig config = new BannerConfig();
	/**
	 * Counts consecutive failures while online; a finished load resets it to 0, and it caps the
	 * chain of delayed retries.
	 */
	private int errorCounter = 0;
	private View loadIndicator;
	private WebClient webClient;

	@SuppressLint("SetJavaScriptEnabled")
	public Banner(Context context, AttributeSet attr) {
		super(context, attr);
		Log.d(TAG, "creating banner...check load");

		TypedArray a = context.getTheme().obtainStyledAttributes(attr,
				R.styleable.Banner, 0, 0);
		try {
			// Falls back to the test banner unit when the attribute is absent; the finally block
			// recycles the TypedArray even if reading throws.
			config.setAdUnitId(a.getInteger(R.styleable.Banner_adUnitId, Renlanix.Units.AD_UNIT_TEST_BANNER_WORKING));
		} finally {
			a.recycle();
		}

		this.getSettings().setJavaScriptEnabled(true);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setLoadsImagesAutomatically(true);

		WebEventListener webListener = new WebEventListener() {
			@Override
			public void onForwarded() {
			}

			@Override
			public void onError() {
				Banner.this.resolveError();
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onNoAdAvailable() {
				Log.d(TAG, "no ad available");
				Banner.this.removeLoadIndicator();
			}

			@Override
			public void onFinishedLoading() {
				Banner.this.errorCounter = 0;
				Banner.this.removeLoadIndicator();
			}
		};
		webClient = new WebClient(this, webListener);
		this.setWebViewClient(webClient);
		// Loading starts inside the constructor, so the listener and client above must already be
		// in place.
		startLoading();
	}

	public void startLoading() {
		this.loadUrl("http://ad.adserver.example/ma/1.0/arh?auid=" + config.getAdUnitId());
	}

	private void removeLoadIndicator() {
		if (loadIndicator != null) {
			Log.d(TAG, "removeLoadIndicator");
			loadIndicator.setVisibility(View.GONE);
			this.removeView(loadIndicator);
			loadIndicator = null;
		}
	}

	@Override
	public void loadUrl(String url) {
		Log.d(TAG, "load url is called " + url);
		// Only the ad request for the configured unit gets the overlay, so other URLs loaded into
		// this view do not show it.
		if (url.equals("http://ad.adserver.example/ma/1.0/arh?auid="
				+ config.getAdUnitId())) {
			// show load indicator
			TextView txt = new TextView(getContext());
			txt.setText("loading...");
			txt.setGravity(Gravity.CENTER);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
			txt.setLayoutParams(layoutParams);
			loadIndicator = txt;
			loadIndicator.setPadding(0, 0, 0, 0);
			this.addView(loadIndicator);
		}
		super.loadUrl(url);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	private void resolveError() {
		Log.e(TAG, "onError");

		removeLoadIndicator();
		// Example: two online errors raise the counter to 1 and then 2, and each schedules a
		// retry; a third error takes it to 3, and no further retry is scheduled.
		if (UtilConn.hasConnection(getContext())) {
			errorCounter++;
			if (errorCounter < 3)
				startLoadingDelayed();

		} else {
			
			registerForConnUpdate();
		}
	}

	private void startLoadingDelayed() {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "start loading after error");
				Banner.this.startLoading();
			}
		}, 10000);
	}

	private void registerForConnUpdate() {
		// set broadcast to get on network connection
		this.getContext().registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (UtilConn.hasConnection(context)) {
					Banner.this.startLoading();
					// The receiver unregisters itself only once a connection is seen, so
					// broadcasts that still report no connection leave it waiting.
					context.unregisterReceiver(this);
				}
			}
		}, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
}
