/*
 * Connects Google Play in-app billing, through IabHelper, to native callbacks. The constructor
 * creates and sets up the helper on the UI thread and registers the activity-result handler with
 * the AppGlue activity. It also sets _iabHelperInited, and a failed setup clears it. Each public
 * request checks that flag and then posts its work to the UI thread. Product info is requested by
 * clearing the id list, adding ids and then finishing, which queries inventory with details for
 * those ids. Purchases and restores report through onPurchaseFinished with a JSON receipt, but
 * consumable products are consumed first and reported only once consumption succeeds.
 */
package com.raltevik.monetization;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.monetization.util.IabHelper;
import com.raltevik.monetization.util.IabResult;
import com.raltevik.monetization.util.Inventory;
import com.raltevik.monetization.util.Purchase;
import com.raltevik.monetization.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayMonetizationAdapter
{
	private static final String TAG = "monetization.googleplay.java";

	private Activity _activity;
	private IabHelper _iabHelper;
	/**
	 * Set true before setup starts and cleared if setup fails or in finalize, so requests made
	 * while setup is still running pass the check.
	 */
	private boolean _iabHelperInited;
	/**
	 * Passed to launchPurchaseFlow so that the activity result for the purchase carries this code.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	
	AppGlue.ActivityResultHandler _activityResultHandler = new AppGlue.ActivityResultHandler() 
	{			
		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
		{
			boolean result = false;		
			// Results that arrive before the helper exists, or after setup failed, are reported as
			// unhandled (false).
			if (_iabHelperInited)
			{
				result = _iabHelper.handleActivityResult(requestCode, resultCode, data);
				Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data + ") result: " + result);
			}
			return result;
		}
	};
	
	public GooglePlayMonetizationAdapter(Activity activity, final String base64EncodedPublicKey, final boolean enableDebugLogging) 
	{
		Log.d(TAG, "(): enableDebugLogging: " + enableDebugLogging);
		_activity = activity;		
		// With a null key no helper is created and the flag stays false, so later requests only
		// log an error, and purchaseProduct also reports failure.
		if (null != base64EncodedPublicKey)
		{
			_activity.runOnUiThread(new Runnable () 
			{
				@Override				
				public void run() 
				{
					_iabHelper = new IabHelper(_activity, base64EncodedPublicKey);					
					_iabHelper.enableDebugLogging(enableDebugLogging, TAG+".i");
					AppGlue appGlue = (AppGlue)_activity;
					// The handler is registered whether or not setup succeeds, so finalize removes
					// it whenever _iabHelper is non-null.
					appGlue.addActivityResultHandler(_activityResultHandler);
					_iabHelperInited = true;
					_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@SuppressWarnings("synthetic-access")
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess()) 						
						{
							Log.e(TAG, "billing setup failed: " + result);
							// After a failed setup every later request is refused; the handler
							// stays registered but returns false.
							_iabHelperInited = false;
						}
						else
						{
							Log.d(TAG, "billing setup completed: " + result);
						}							
					}
					});				
					
				}				
	        });
		}
		else
		{
			Log.e(TAG, "(): key not found");
		}    
	}

	@Override
	protected void finalize() throws Throwable 
	{
		// clean up
		Log.d(TAG, "~()");		
		try 
		{			
			_iabHelperInited = false;
			// The helper exists only if the constructor's UI-thread task ran, so the handler is
			// removed only in that case.
			if (null != _iabHelper)
			{
				AppGlue appGlue = (AppGlue)_activity;
				appGlue.delActivityResultHandler(_activityResultHandler);			
				_iabHelper.dispose();
				_iabHelper = null;
			}
		} 
		finally
		{
			super.finalize();
		}
	}
	
	/**
	 * Shared result check for both inventory listeners; prolog is a prefix for the log lines, for
	 * example "restore: ".
	 */
	static private boolean _onQueryInventoryFinishedCommon(String prolog, IabResult result)
	{
		Log.d(TAG, prolog + "query inventory finished: " + result);			
		if (result.isFailure()) 
		{
			Log.e(TAG, prolog + "query inventory failed");
			return false;
		}
		Log.d(TAG, prolog+"query inventory completed successfully");
		return true;
	} 
	
	static private String _buildReceipt(Purchase p)
	{
		// originalJson is inserted unquoted as a JSON object and signature as a quoted string,
		// giving for example { "originalJson" : {...}, "signature" : "abc" }.
		final String json = "{ \"originalJson\" : %s, \"signature\" : \"%s\" }";		
		return String.format(json, p.getOriginalJson(), p.getSignature());
	}
	
	/**
	 * Filled by markProductConsumable; only membership is checked, so duplicates make no
	 * difference.
	 */
	private List<String> _consumableIds = new ArrayList<String>();
	public void markProductConsumable(String productId)
	{
		_consumableIds.add(productId);
	}	
	
	/**
	 * Returns true when the SKU is marked consumable and a consume has been started; the success
	 * report then comes from _consumeFinishedListener, not from the caller.
	 */
	private boolean _processConsumablePurchase(String prolog, Purchase p)
	{
		String productId = p.getSku();
		
		if (_consumableIds.contains(productId))
		{
			// This is a consumable item, but it is not still consumed!
			Log.d(TAG, prolog + "consumeAsync: " + productId + " (consumable item found, but it is not still consumed, start consuming it)");
			_iabHelper.consumeAsync(p, _consumeFinishedListener);
			return true;
		}
		return false;
	}

	IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onConsumeFinished(Purchase p, IabResult result) 
		{
			Log.d(TAG, "consumption finished, purchase: " + p + ", result: " + result);
			// A failed consume sends no callback to native code.
			if (! result.isSuccess()) 
			{
				Log.e(TAG, "consumption failed");
			}
			else
			{
				String productId = p.getSku();
				Log.d(TAG, "consumption successful: " + productId);
				String receipt = _buildReceipt(p);
				onPurchaseFinished(productId, true, receipt);
			}
		}
	};	

	public native static void onPurchaseFinished(String productId, boolean success, String receipt);
	
	
	private List<String> _productInfoIds = new ArrayList<String>();
	
	public native static void onProductInfoStart();
	public native static void onProductInfoValid(String productId, String price, String title, String descr);
	public native static void onProductInfoInvalid(String productId);
	public native static void onProductInfoFinish();	
	
		
	IabHelper.QueryInventoryFinishedListener _getInfoQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			// If the query fails, no product-info callback fires, not even start or finish.
			if (!_onQueryInventoryFinishedCommon("get info: ", result))
				return;
			
			// start consuming owned consumables that are still not consumed,
			// otherwise the client code would never know about the purchase
			final List<Purchase> purchases = inv.getAllPurchases();
			for (Purchase p : purchases)
			{
				_processConsumablePurchase("get info: ", p);
			}
			
			// Native code receives start, then one valid or invalid call per requested id in the
			// order added (duplicates repeat), then finish.
			onProductInfoStart();
			for (String sku : _productInfoIds)
			{
				if (inv.hasDetails(sku))
				{
					SkuDetails d = inv.getSkuDetails(sku);
					String price = d.getPrice();
					String title = d.getTitle();
					String descr = d.getDescription();
					onProductInfoValid(sku, price, title, descr);				
				}
				else
				{
					onProductInfoInvalid(sku);				
				}
			}
			onProductInfoFinish();
		}		
	};
		
	IabHelper.QueryInventoryFinishedListener _restoreQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{			
			// Non-consumable purchases are reported at once; consumable ones are reported only
			// after their consume succeeds.
			if (!_onQueryInventoryFinishedCommon("restore: ", result))
					return;
			
			// notify about success purchases
			List<Purchase> purchases = inv.getAllPurchases();
			for (Purchase p : purchases)
			{
				boolean consumable = _processConsumablePurchase("restore: ", p);
				if (!consumable)
				{
					String productId = p.getSku();
					Log.d(TAG, "restore: purchase successful: " + productId);
					String receipt = _buildReceipt(p);
					onPurchaseFinished(productId, true, receipt);
				}
			}
		}		
	};
	
	private String _purchaseProductId = null;

	IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{			
			Log.d(TAG, "purchase finished: " + result +", purchase: " + purchase);
			
			// The pending id is cleared before any report, so a new purchase can start even from
			// inside onPurchaseFinished.
			String requestedProductId = _purchaseProductId;
			_purchaseProductId = null;
			
			if (result.isFailure()) 
			{
				Log.e(TAG, "purchase failed: " + requestedProductId);
				onPurchaseFinished(requestedProductId, false, "");
				return;
			}
			
			String productId = purchase.getSku();
			// A purchase for a different SKU is reported as a failure of the requested id.
			if (!productId.equals(requestedProductId))
			{				
				Log.e(TAG, "purchase successful: " + productId + ", but SKU differ with requested: " + requestedProductId + ", so fail it");
				onPurchaseFinished(requestedProductId, false, "");
				return;
			}
			
			boolean consumable = _processConsumablePurchase("purchase: ", purchase);
			
			if (consumable)				
				return;				

			Log.d(TAG, "purchase successful: " + requestedProductId);				
			String receipt = _buildReceipt(purchase);
			onPurchaseFinished(requestedProductId, true, receipt);
		}
	};

	public void startProductInfoGetting()
	{
		_productInfoIds.clear();
	}
	
	public void prepareProductInfoGetting(String productId)
	{
		_productInfoIds.add(productId);
	}
	
	/**
	 * The list itself is handed to the query and read again in the listener, so changing it before
	 * the reply changes which ids are reported.
	 */
	public void finishProductInfoGetting()
	{
		if (_iabHelperInited)
		{
			_activity.runOnUiThread(new Runnable () 
			{
				@Override				
				public void run() 
				{
					Log.d(TAG, "get info: queryInventoryAsync: " + String.valueOf(_productInfoIds.size()));
					_iabHelper.queryInventoryAsync(true, _productInfoIds, _getInfoQueryInventoryFinishedListener);
				}
			});
		}
		else
		{
			Log.e(TAG, "finishProductInfoGetting failed: billing is not initialized");
		}
	}
	
	public void getPurchasedProducts()
	{
		if (_iabHelperInited)
		{
			_activity.runOnUiThread(new Runnable () 
			{
				@Override				
				public void run() 
				{
					Log.d(TAG, "restore: queryInventoryAsync: " + String.valueOf(_productInfoIds.size()));
					_iabHelper.queryInventoryAsync(true, _restoreQueryInventoryFinishedListener);
				}
			});			
		}
		else
		{
			Log.e(TAG, "getPurchasedProducts failed: billing is not initialized");
		}
	}
	
	public void purchaseProduct(final String productId, final String receipt)
	{
		Log.d(TAG, "purchaseProduct: " + productId);
		if (_iabHelperInited)
		{
			// Only one purchase may be in flight; the id is set here on the caller's thread and
			// cleared by the purchase listener.
			if (_purchaseProductId == null)
			{
				_purchaseProductId = productId;
				_activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Log.d(TAG, "launchPurchaseFlow: " + productId);
						_iabHelper.launchPurchaseFlow(_activity, _purchaseProductId, RC_REQUEST, _purchaseFinishedListener, receipt);
					}					
				});
				return;
			}
			else
			{
				Log.e(TAG, "purchaseProduct failed: purchase is already in progress for sku: " + _purchaseProductId);
			}
		}
		else
		{
			Log.e(TAG, "purchaseProduct failed: billing is not initialized");
		}
		
		// A refused request still gets a failure callback, posted to the UI thread like the
		// listener's callbacks.
		_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				onPurchaseFinished(productId, false, "");				
			}			
		});		
	}

}
