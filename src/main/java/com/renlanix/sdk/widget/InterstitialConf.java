/*
 * Holds an interstitial's settings and the creative's parsed config, and derives layout and
 * resources from them. Calls must follow an order. setRawCreativeConfig must run before
 * loadButtonImg or getAnimations. loadButtonImg must complete before getButtonSize or
 * getInterstitialLayoutParams, since both read the loaded close button drawable. The layout params
 * scale the creative into the screen area left after reserving room for the close button and
 * status bar, and keep the creative's aspect ratio.
 */
package com.renlanix.sdk.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.Renlanix;
import com.renlanix.sdk.RenlanixException;
import com.renlanix.sdk.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialConf {
	public static final int AD_UNIT_ID_NOT_SPECIFIED = -1;
	private static final String TAG = null;
	/**
	 * Stays -1 until set; Interstitial.startLoading refuses to load with this value.
	 */
	private int adUnitId = AD_UNIT_ID_NOT_SPECIFIED;
	private String url = Renlanix.URL;
	private Animation frameAnim;
	private int frameRes;
	private int buttonRes;
	private Drawable btnDrawable;
	private Activity ctx;
	private JSONObject rawCreativeConfig;
	private Point creativeSize;
	/**
	 * Empty by default, so the request URL carries no targeting parameter.
	 */
	private String targeting = "";

	InterstitialConf(Activity ctx) {
		this.ctx = ctx;
		buttonRes = R.drawable.ad_close;
		creativeSize = new Point(0, 0);

	}

	public void setFrameAnimation(Animation frameAnimation) {
		frameAnim = frameAnimation;

	}

	public Animation getFrameAnimation() {
		return frameAnim;
	}

	public void setFrameRes(int res) {
		frameRes = res;
	}

	public int getFrameRes() {
		return frameRes;
	}

	/**
	 * Returns id of the ad unit that will be shown in this interstitial.
	 * 
	 * @return id of the ad unit .
	 */
	public int getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(int adUnitId) {
		this.adUnitId = adUnitId;
	}

	Drawable getButtonDrawable() {
		return btnDrawable;
	}

	void setButtonDrawable(int res) {
		buttonRes = res;
	}

	int getButtonSize() {
		// The drawable's minimum width serves as the button size. Below 20 pixels, which includes
		// drawables with no intrinsic width, 64 is used instead.
		int size = btnDrawable.getMinimumWidth();
		if (size < 20) {
			Log.i(TAG, "returning 64 buttonsize");
			size = 64;
		}
		return size;
	}

	int getButtonRes() {
		return this.buttonRes;
	}

	void loadButtonImg(final Runnable onFinished) {

		final Resources res = ctx.getResources();
		final JSONObject raw = rawCreativeConfig;
		// With a closeButtonUrl, the image downloads on a background thread and onFinished then
		// runs on the main thread. Otherwise the resource drawable is set and onFinished runs at
		// once on the calling thread.
		if (raw.has("closeButtonUrl")) {
			new AsyncTask<Void, Void, Drawable>() {

				@Override
				protected Drawable doInBackground(Void... params) {
					Log.d(TAG, "loading button " + raw.optString("closeButtonUrl"));
					return imgFromUrl(raw.optString("closeButtonUrl"), res);
				}

				protected void onPostExecute(Drawable img) {
					super.onPostExecute(img);
					{
						btnDrawable = img;
						onFinished.run();
					}
				}

			}.execute();
		} else {
			Log.d(TAG, "loading button from res");
			btnDrawable = res.getDrawable(buttonRes);
			onFinished.run();
		}

	}

	private Drawable imgFromUrl(String urlSpec, Resources res) {
		try {
			// A null or empty URL, any exception, or bytes that don't decode to a bitmap all fall
			// back to the configured button resource.
			if (urlSpec != null && !urlSpec.equals("")) {
				URL url = new URL(urlSpec);
				HttpURLConnection con;

				con = (HttpURLConnection) url.openConnection();
				InputStream stream;

				stream = con.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				con.disconnect();
				if (bitmap != null) {
					return new BitmapDrawable(res, bitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res.getDrawable(buttonRes);
	}

	private Drawable imgFromBase64(final String base64, Resources res) {
		Log.d(TAG, "config has custom button");
		byte[] imgRaw = Base64.decode(base64.getBytes(), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imgRaw, 0, imgRaw.length);
		return new BitmapDrawable(res, bitmap);
	}

	FrameLayout.LayoutParams getInterstitialLayoutParams(Activity ctx) {
		WindowManager wm = ctx.getWindowManager();
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int screenWidth = display.getWidth();
		@SuppressWarnings("deprecation")
		int screenHeight = display.getHeight();

		Log.d(TAG, "screen width: " + screenWidth);
		Log.d(TAG, "screen height: " + screenHeight);

		// determine max size where user sees close button
		int availableWidth = screenWidth - getButtonSize();
		int availableHeight = screenHeight - getButtonSize()
				- getStatusBarHeight();

		Log.d(TAG, "available width: " + availableWidth);
		Log.d(TAG, "available height: " + availableHeight);

		// compute frame layout params
		int delta;
		// fixed width
		delta = availableWidth - getCreativeSize().x;

		int computedHeight = (int) (getCreativeSize().y + delta
				* getCreativeRatioHeiWi());
		int computedWidth;

		// When the height doesn't fit, the height is fitted instead. A 320x640 creative in 656x936
		// available space computes a height of 1312, so delta is -376 and width becomes 656 - 376
		// x 0.5 = 468, giving 468x936 at the same ratio.
		if (computedHeight > availableHeight) { // too high, fit height instead
			delta = availableHeight - computedHeight;
			computedWidth = (int) (availableWidth + delta
					* this.getCreativeRatioWiHei());
			computedHeight = availableHeight;
		} else {
			computedWidth = availableWidth;
		}

		FrameLayout.LayoutParams computedParams;
		computedParams = new FrameLayout.LayoutParams(computedWidth,
				computedHeight);

		Log.d(TAG, "computed width: " + computedWidth);
		Log.d(TAG, "computed height: " + computedHeight);

		computedParams.gravity = Gravity.CENTER;
		return computedParams;
	}

	int getStatusBarHeight() {
		int statusBarHeight = 0;
		WindowManager.LayoutParams attrs = ctx.getWindow().getAttributes();
		// A window with FLAG_LAYOUT_NO_LIMITS reserves nothing. Otherwise the top of the decor
		// view's visible display frame is used as the status bar height.
		if ((attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) {
			Log.d(TAG, "layout has no limit");
		} else {

			Rect rect = new Rect();
			Window win = ctx.getWindow();
			win.getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;
		}

		Log.d("computed status bar height " + statusBarHeight);
		return statusBarHeight;
	}

	Animation[] getAnimations() {

		// Reads effect, durationIn and durationOut from the creative's optional anim object and
		// returns show, hide and a second hide animation, in that order. Without anim, all three
		// are resource fades; an anim object that lacks a key ends in RenlanixException.
		JSONObject animConfig = getCreativeConfig().optJSONObject("anim");
		Animation showAnim;
		Animation hideAnim;
		Animation hideAnimSimple;

		if (animConfig != null) {
			try {
				String effect = animConfig.getString("effect");

				int durInAnim = animConfig.getInt("durationIn");
				int durOutAnim = animConfig.getInt("durationOut");

				showAnim = UtilScreen.buildAnim(effect, UtilScreen.AnimType.IN,
						durInAnim);
				hideAnim = UtilScreen.buildAnim(effect,
						UtilScreen.AnimType.OUT, durOutAnim);
				hideAnimSimple = UtilScreen.buildAnim(effect,
						UtilScreen.AnimType.OUT, durOutAnim);
			} catch (JSONException e) {
				e.printStackTrace();

				showAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
				hideAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
				hideAnimSimple = AnimationUtils.loadAnimation(ctx,
						R.anim.fade_out);

				throw new RenlanixException(
						"animations in creative are not configured properly...");
			}
		} else {
			showAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
			hideAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
			hideAnimSimple = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
		}

		return new Animation[] { showAnim, hideAnim, hideAnimSimple };
	}

	public void setCreativeSize(int w, int h) {
		this.creativeSize = new Point(w, h);

	}

	public Point getCreativeSize() {
		return this.creativeSize;
	}

	public double getCreativeRatioHeiWi() {
		// With a zero width, the size before any creative config is parsed, the double division
		// gives Infinity or NaN instead of throwing.
		return (double) creativeSize.y / creativeSize.x;
	}

	public double getCreativeRatioWiHei() {
		return (double) creativeSize.x / creativeSize.y;
	}

	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public JSONObject getCreativeConfig() {
		return rawCreativeConfig;
	}

	public void setRawCreativeConfig(JSONObject rawCreativeConfig)
			throws JSONException {
		// The raw config is stored before width and height are read. If either is missing, the new
		// config is kept, the previous size remains, and JSONException propagates.
		this.rawCreativeConfig = rawCreativeConfig;
		this.creativeSize = new Point(rawCreativeConfig.getInt("width"),
				rawCreativeConfig.getInt("height"));
	}

	String getTargeting() {
		return targeting;
	}

	void setTargeting(String targetInfo) {
		try {
			// Example: "a b" becomes "&apps=a+b"; if the encoding is unsupported, targeting is
			// cleared.
			targeting = "&apps=" + URLEncoder.encode(targetInfo, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			targeting = "";
		}
	}
}
