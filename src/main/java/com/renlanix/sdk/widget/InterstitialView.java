package com.renlanix.sdk.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.R;

@SuppressWarnings("unused")
class InterstitialView implements View.OnClickListener {
	public static final String TAG = InterstitialView.class.getSimpleName();

	private Activity ctx;
	private Interstitial interstitial;
	private Animation animIn, animOut, animOutSimple;
	private WebEngine web;

	private boolean isInterstitialPrepared = false;

    public InterstitialView(Interstitial interstitial, InterstitialConf config,
                            WebEngine web) {
		super();
		this.config = config;
		this.web = web;
		this.interstitial = interstitial;
		ctx = (Activity) web.getContext();
	}

	private ViewGroup webAndroid;
	private LinearLayout webScreenView;
	private FrameLayout webContainer;
	private LinearLayout progressContainer;
	private InterstitialConf config;

	private Animation.AnimationListener onAnimOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
            if (webAndroid != null) {
                webAndroid.removeView(webScreenView);
            }
		}
	};

	void prepareForShow(final Runnable onPrepared) {
		config.loadButtonImg(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "onButtonLoaded");
				if (!isInterstitialPrepared) {
					loadInterstitialView();
					loadRootFrame();
					isInterstitialPrepared = true;
				}

				View btnClose = webScreenView.findViewById(R.id.ad_close_img);
				setDrawable(btnClose, config.getButtonDrawable())
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								interstitial.hide();
							}
						});
				webContainer.setPadding(config.getButtonSize() / 2,
						config.getButtonSize() / 2, config.getButtonSize() / 2,
						config.getButtonSize() / 2);

				loadAnimations();

				onPrepared.run();
			}
		});

	}

	void show() {
		webScreenView.startAnimation(animIn);
		webAndroid.addView(webScreenView);
	}

	void hide() {
		webScreenView.startAnimation(animOut);
		webAndroid.removeView(webScreenView);
		webAndroid.removeView(progressContainer);

	}

	void showForwardingState() {
		Log.d(TAG, "forwarding");
		hide();
		progressContainer = new LinearLayout(ctx);
		progressContainer.setBackgroundColor(0x33000000);
		progressContainer.setSoundEffectsEnabled(false);
		progressContainer.setOnClickListener(this);
		android.view.ViewGroup.LayoutParams paramsParent = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams paramsChild = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ProgressBar progressIndicator = new ProgressBar(ctx);
		progressIndicator.setLayoutParams(paramsChild);
		progressIndicator.startAnimation(animIn);
		progressContainer.setGravity(Gravity.CENTER);
		progressContainer.setLayoutParams(paramsParent);
		progressContainer.addView(progressIndicator);
		webAndroid.addView(progressContainer);
	}

	@Override
	public void onClick(View v) {

	}

	private ViewGroup loadRootFrame() {
		FrameLayout contentFrame = (FrameLayout) ctx
				.findViewById(android.R.id.content);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			webAndroid = contentFrame;
		} else {
			webAndroid = ((ViewGroup) contentFrame.getParent().getParent());
			webScreenView.setPadding(0, config.getStatusBarHeight(), 0, 0);
		}
		return webAndroid;
	}

	private LinearLayout loadInterstitialView() {
		webScreenView = (LinearLayout) View.inflate(ctx,
				R.layout.interstitial, null);
		webScreenView.setSoundEffectsEnabled(false);
		webScreenView.setOnClickListener(this);

		web.setLayoutParams(config.getInterstitialLayoutParams(ctx));
		webContainer = (FrameLayout) webScreenView
				.findViewById(R.id.ad_container);
		webContainer.setSoundEffectsEnabled(false);
		webContainer.addView(web);

		return webScreenView;
	}

	@SuppressWarnings("deprecation")
	private View setDrawable(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d); // jelly bean
		} else {
			v.setBackgroundDrawable(d);
		}
		return v;
	}

	private void loadAnimations() {
            Animation[] anims = config.getAnimations();
            animIn = anims[0];
            animOut = anims[1];
            animOutSimple = anims[2];
            animOut.setAnimationListener(onAnimOutListener);
	}
}
