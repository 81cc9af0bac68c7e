/*
 * Wraps one interstitial ad. The constructor posts creation and loading to the UI thread, and SDK
 * callbacks set volatile ready and error flags that the manager polls. Closing is forwarded to the
 * manager. _created marks the end of that UI-thread setup, whether it succeeded or threw, and
 * destroy waits for it before posting disposal.
 */
package com.raltevik.renlanix;

import android.util.Log;

import com.renlanix.sdk.widget.Interstitial;
import com.renlanix.sdk.widget.InterstitialEventListener;

class RenlanixAd implements InterstitialEventListener
{
	private static final String TAG = "RenlanixAd";
	
	private final RenlanixManager _manager;
	
	private volatile boolean _ready;
	private volatile boolean _error;
	
	/**
	 * Set in the finally block so that destroy's wait ends even when creation throws.
	 */
	private volatile boolean _created;
	
	private Interstitial _interstitial;
	
	public RenlanixAd(RenlanixManager manager) 
	{
		_manager = manager;
		_ready = false;
		_error = false;
		_created = false;
		_interstitial = null;
		_manager.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					_interstitial = new Interstitial(_manager.getActivity(), RenlanixAd.this);
					Log.d(TAG, "Created Interstitial.");
					_interstitial.setAdUnitId(_manager.getAdUnitId());
					_interstitial.startLoading();
					Log.d(TAG, "Started Interstitial loading.");						
				}
				catch (Throwable e)
				{
					_error = true;
					Log.e(TAG, "Failed to initialize Interstitial: " + e);					
				} 
				finally
				{
					// exception is not thrown out, still mark creation as finished
					_created = true;
				}
			}
		});		
	}
	
	public void destroy() 
	{
		// This loop busy-waits, so destroy must not run on the UI thread while the constructor's
		// task is still queued, or the wait never ends.
		while (!_created)
			Thread.yield();
		if (null != _interstitial)
		{
			_manager.getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					_interstitial.dispose();
					_interstitial = null;
				}
			});
		}
	}

	public boolean isReady() 
	{
		return _ready;
	}
	
	public boolean isError() 
	{
		return _error;
	}

	/**
	 * The manager calls this only after isReady is true, which requires that the interstitial was
	 * created and loaded.
	 */
	public void show() 
	{
		_manager.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				_interstitial.show();						
			}
		});
	}

	@Override
	public void onLoadingAdFinished(Interstitial interstitial) 
	{
		// loading finished
		Log.d(TAG, "Interstitial loaded.");		
		_ready = true;
	}

	@Override
	public void onLoadingAdFailed() 
	{
		// loading failed
		Log.w(TAG, "Interstitial loading failed!");
		_error = true;
	}

	@Override
	public void onNoAdAvailable() 
	{
		Log.w(TAG, "Interstitial not available!");
		_error = true;
	}

	@Override
	public void onInterstitialShown() 
	{
		Log.d(TAG, "Interstitial shown.");
	}

	@Override
	public void onInterstitialClosed() 
	{
		Log.d(TAG, "Interstitial closed.");		
		// The manager forwards every close to native code.
		_manager.onAdClosed(this);		
	}

	@Override
	public void onUserClickedAd() 
	{
		Log.d(TAG, "Interstitial was clicked by user.");
		_interstitial.hide();		
	}
	
}
