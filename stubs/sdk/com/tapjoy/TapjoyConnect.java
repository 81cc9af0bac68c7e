/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect. Tapjoy is an ad service that can't be had here:
 * this plain stand-in keeps one connected session, with only the members that TapjoyManager
 * calls, and logs what the service would do.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";

	private static boolean _loggingEnabled;
	private static TapjoyConnect _instance;

	private final String _appId;
	private String _userId;

	private TapjoyConnect(String appId) {
		_appId = appId;
	}

	public static void enableLogging(boolean enable) {
		_loggingEnabled = enable;
	}

	/**
	 * Connects when both the app id and the secret key are given and not empty.
	 */
	public static boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			Log.e(TAG, "connect refused: app id and secret key are required");
			return false;
		}
		_instance = new TapjoyConnect(appId);
		if (_loggingEnabled)
			Log.d(TAG, "connected app " + appId + " of " + context.getPackageName());
		return true;
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return _instance;
	}

	public void appPause() {
		Log.i(TAG, "session of app " + _appId + " paused");
	}

	public void appResume() {
		Log.i(TAG, "session of app " + _appId + " resumed");
	}

	public void setUserID(String userId) {
		_userId = userId;
	}

	public void showOffers() {
		Log.i(TAG, "offer wall shown for user " + _userId);
	}
}
