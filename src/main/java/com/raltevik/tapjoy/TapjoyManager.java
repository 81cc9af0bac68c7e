/*
 * Connects the app to Tapjoy at construction, with logging switched on or off by the debug flag.
 * It forwards the app's pause and resume events to the Tapjoy instance only when connecting
 * succeeded. showOfferWall tags the offers with a user ID and shows them, and closing the wall is
 * reported to native code on the UI thread.
 */
package com.raltevik.tapjoy;

import android.app.Activity;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.AppPauseResumeHandler;
import com.tapjoy.TapjoyConnect;

class TapjoyManager implements AppPauseResumeHandler {
	
	private final AppGlue _activity;
	
	public TapjoyManager(Activity activity, String strAppID, String strAppSecret, boolean enableDebug) {

        // The activity must also be an AppGlue, or this cast throws ClassCastException.
        _activity = (AppGlue)activity;

		TapjoyConnect.enableLogging(enableDebug);
		boolean ret = TapjoyConnect.requestTapjoyConnect(activity, strAppID, strAppSecret);
		if (ret) {
			// Registered only on success, so onPause and onResume run only after a connection
			// request that returned true.
			_activity.registerPauseResumeHandler(this);
			Log.i("TapjoyManager", "Initialized.");
		}
		
		else {
			Log.e("TapjoyManager", "Failed to Initialize!");
		}
	}
	
    public void onPause(){
    	TapjoyConnect tj = TapjoyConnect.getTapjoyConnectInstance();
    	tj.appPause();
    }
    
    public void onResume(){
    	TapjoyConnect tj = TapjoyConnect.getTapjoyConnectInstance();
    	tj.appResume();
    }
	
	public void showOfferWall(String strUser) {
		Log.d("TapjoyManager", "Showing OfferWall...");
    	TapjoyConnect tj = TapjoyConnect.getTapjoyConnectInstance();
		// The user ID is set before showOffers so the offer wall is tied to this user.
		tj.setUserID(strUser);
		tj.setOfferWallCloseListener(new Runnable() {
			public void run() {
				_onOfferWallClosed();
			}
		});
		tj.showOffers();
	}
	
	/**
	 * Called when the user closes the offer wall; it hands the closed event to the native side on the UI thread.
	 */
	private void _onOfferWallClosed() {
		Log.d("TapjoyManager", "OfferWall closed.");
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				TapjoyManager.onOfferWallClosed();
			}
		});
	}
	
	private static native void onOfferWallClosed();
}
