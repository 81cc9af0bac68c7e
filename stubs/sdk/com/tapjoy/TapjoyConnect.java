/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect. Tapjoy is an ad service that can't be had here:
 * this plain stand-in keeps one connected session, with only the members that TapjoyManager
 * calls, and logs what the service would do. Its offer wall is a plain dialog with a close button.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";

	private static boolean _loggingEnabled;
	private static TapjoyConnect _instance;

	private final String _appId;
	private final Context _context;
	private String _userId;
	private Runnable _offerWallCloseListener;

	private TapjoyConnect(String appId, Context context) {
		_appId = appId;
		_context = context;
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
		_instance = new TapjoyConnect(appId, context);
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

	/** The one listener told when the user closes the offer wall. */
	public void setOfferWallCloseListener(Runnable listener) {
		_offerWallCloseListener = listener;
	}

	public void showOffers() {
		Log.i(TAG, "offer wall shown for user " + _userId);
		final String userId = _userId;
		new Handler(_context.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(_context)
						.setTitle("Offer wall")
						.setMessage("Offers for user " + userId)
						.setPositiveButton("Close", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (_offerWallCloseListener != null)
									_offerWallCloseListener.run();
							}
						}).show();
			}
		});
	}
}
