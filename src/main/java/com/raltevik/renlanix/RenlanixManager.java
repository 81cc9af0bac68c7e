package com.raltevik.renlanix;

import android.app.Activity;
import android.util.Log;

import com.renlanix.sdk.Renlanix;

public class RenlanixManager
{
	private static final String TAG = "RenlanixManager";
	
	private Activity _activity;
	private int _adUnitId;
	
	private RenlanixAd _currentAd;
	private RenlanixAd _fallbackAd;
	
	public Activity getActivity() { return _activity; }
	public int getAdUnitId() { return _adUnitId; } 
	
	public RenlanixManager(Activity activity, int adUnitId, boolean enableDebugLogging)
	{
		_activity = activity;
		_adUnitId = adUnitId;
		_currentAd = null;
		_fallbackAd = null;
		if (enableDebugLogging)
			Renlanix.enableLogging();
		Log.d(TAG, "RenlanixManager initialized with adUnitId [" + adUnitId + "].");
	}
	
	// Called before the time an ad is to be shown, so that it can load in advance
	public void prepareNewAd()
	{
		Log.d(TAG, "prepareNewAd() requested.");
		// Keeps at most two ads: one that is loading now and the last one with no error as a
		// fallback. An ad with an error is destroyed rather than kept.
		if (null != _currentAd)
		{			
			if (_currentAd.isError())
			{
				Log.d(TAG, "Current ad is invalid, destroying.");
				_currentAd.destroy();
			}
			else
			{
				// Only one fallback is kept, so the older one is disposed before it is replaced.
				if (null != _fallbackAd)
				{
					Log.d(TAG, "Terminating fallback ad.");
					_fallbackAd.destroy();
				}
				Log.d(TAG, "Current ad is OK, setting it as fallback ad.");
				_fallbackAd = _currentAd;
			}
		}
		_currentAd = new RenlanixAd(this);
	}
	
	// Called when the ad needs to be shown
	// true is returned if any ad was shown (from current or fallback), otherwise false is returned (ad not available)
	public boolean showAd()
	{
		Log.d(TAG, "showAd() requested.");
		// The newest ad is tried first. The older fallback is shown only when the newest one has
		// not finished loading.
		if ((null != _currentAd) && _currentAd.isReady())
		{
			Log.d(TAG, "Current ad is loaded, showing it.");
			_currentAd.show();
			return true;
		}
		if ((null != _fallbackAd) && _fallbackAd.isReady())
		{
			Log.d(TAG, "Fallback ad is loaded, showing it.");
			_fallbackAd.show();
			return true;
		}
		Log.d(TAG, "showAd() - no ads are ready.");
		return false;
	}
	
	void onAdClosed(RenlanixAd ad) 
	{
		Log.d(TAG, "Ad closed.");
		onAdClosed();
	}

	/**
	 * Implemented in native code; onAdClosed(RenlanixAd) forwards every close to it whichever ad was
	 * closed.
	 */
	static private native void onAdClosed();
}
