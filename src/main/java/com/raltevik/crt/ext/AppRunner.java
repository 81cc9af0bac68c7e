/*
 * Decides before native startup whether the app may run. start(Handler) resolves an optional
 * droidapp address from debug properties and resources. It then allows at once when there is no
 * address, or when the subclass's checkResources passes and force is off; otherwise it hands over
 * to the subclass's start(), which must finish through allowRun or vetoRun. The dialog helpers
 * keep at most one alert in _alertDialog by closing the previous one before showing a new one.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

public abstract class AppRunner {

	public AppRunner(Activity activity) {
		_activity = activity;
	}
	
	/**
	 * Always resolves the address with force_droidapp off; only the force_droidapp debug property
	 * can turn forcing on here.
	 */
	public void start(Handler handler) {
		_handler = handler;
		_initDroidApp(false);
	
		if (_droidApp.address != null) {
			if (!_droidApp.force) {
				if (checkResources()) {
					Log.i(TAG, "resources are correct - allow running");
					_handler.onAllow();
					return;
				}

				Log.i(TAG, "resources are incorrect - continue connecting");
			}
			else Log.i(TAG, "force_droidapp: skip resources checking - continue connecting");
			
			start();
		}
		else allowRun("droidapp is not specified");
	}
	
	/**
	 * Closes any open alert before handing control back, so no dialog is left over the running
	 * app.
	 */
	protected void allowRun(String msg) {
		Log.i(TAG, String.format("allow run: %s", msg));
		closeAlertDialog();
		_handler.onAllow();
	}
	
	protected void vetoRun(String msg) {
		Log.w(TAG, String.format("veto run: %s", msg));
		closeAlertDialog();
		_handler.onVeto();
	}
	
	protected void closeAlertDialog() {
		if (_alertDialog != null) {
			_alertDialog.dismiss();
			_alertDialog = null;
		}
	}
	
	protected void showAskInetDialog(final Runnable onOkRunnable) {
		closeAlertDialog();

		_alertDialog = AppDialog.createAlertDialogBuilder()
			.setTitle(R.string.runner_ask_inet_head)
			.setMessage(R.string.runner_ask_inet_msg)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
				dlg.dismiss();
				onOkRunnable.run();
			}})
			.setCancelable(false)
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
				Log.i(TAG, "connecting disallowed");
				dlg.dismiss();
				_handler.onVeto();
			}})
			.create();
		
		_alertDialog.show();
	}
	
	/**
	 * Has no negative button; cancelling the dialog, for example with Back, vetoes the run.
	 */
	protected void showCustomAskInetDialog(final Runnable onOkRunnable) {
		closeAlertDialog();

		_alertDialog = AppDialog.createAlertDialogBuilder()
			.setTitle(AppDialog.getPrintableResourceString("custom_ask_inet_head"))
			.setMessage(AppDialog.getPrintableResourceString("custom_ask_inet_msg"))
			.setPositiveButton(AppDialog.getPrintableResourceString("custom_ask_inet_button"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
				dlg.dismiss();
				onOkRunnable.run();
			}})
			.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dlg) {
				Log.i(TAG, "connecting disallowed");
				dlg.dismiss();
				_handler.onVeto();
			}})
			.create();
		
		_alertDialog.show();
	}
	
	/**
	 * Not cancelable, so the user must choose: Yes runs onOkRunnable, and No vetoes.
	 */
	protected void showFailedInetDialog(final Runnable onOkRunnable) {
		closeAlertDialog();

		_alertDialog = AppDialog.createAlertDialogBuilder()
			.setCancelable(false)
			.setTitle(R.string.runner_fail_head)
			.setMessage(R.string.runner_fail_msg)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
				dlg.dismiss();
				onOkRunnable.run();
			}})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
				dlg.dismiss();
				_handler.onVeto();
			}})
			.create();
		
		_alertDialog.show();
	}
	
	protected boolean handleBackKeyAsCancelDialog(int keyCode, KeyEvent keyEvent, final Runnable onCancelRunnable) {
		boolean handled = false;

		// Reacts only to the first down event of Back; repeats from a held key are ignored so the
		// prompt is not rebuilt.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getRepeatCount() == 0)) {
			closeAlertDialog();

			_alertDialog = AppDialog.createAlertDialogBuilder()
				.setCancelable(false)
				.setTitle(R.string.runner_cancel_head)
				.setMessage(R.string.runner_cancel_msg)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
					dlg.dismiss();
					Log.i(TAG, "connection cancel required - initiate communication/download canceling");
					onCancelRunnable.run();
				}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
					// No only dismisses the prompt; the dialog it replaced stays closed.
					dlg.dismiss();
				}})
				.create();
				
			_alertDialog.show();
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Precedence: a non-empty config address always wins. Otherwise a debuggable build uses the
	 * resource address only when forced, and a release build uses it whenever it is non-empty.
	 * Example: debuggable, no config, resource "x", force off → address stays null and start()
	 * allows the run.
	 */
	private void _initDroidApp(boolean force_droidapp) {
		_droidApp = new DroidApp();
		_droidApp.force = force_droidapp;

		if (!_droidApp.force) {
			// Boolean.parseBoolean returns true only for "true" in any case; a missing property
			// gives false.
			_droidApp.force = Boolean.parseBoolean(PlatformDetector.debugProperties.getProperty("force_droidapp"));
			if (_droidApp.force)
				Log.i(TAG, "force_droidapp enabled by config");
		}
		else Log.i(TAG, "force_droidapp enabled explicitly");

		String droidappResources = AppDialog.getResourceString("droidapp");
		Log.i(TAG, String.format("resources droidapp: %s", droidappResources));
		// Empty strings count as absent so they never become an address.
		if ((droidappResources != null) && (droidappResources.isEmpty()))
			droidappResources = null;
	
		String droidappConfig = PlatformDetector.debugProperties.getProperty("droidapp");
		Log.i(TAG, String.format("config's  droidapp: %s", droidappConfig));
		if ((droidappConfig != null) && (droidappConfig.isEmpty()))
			droidappConfig = null;

		if (PlatformDetector.isDebuggable) {
			if (droidappConfig != null) {
				Log.i(TAG, "debuggable mode: using config's droidapp");
				_droidApp.address = droidappConfig;
			}
			else if (!_droidApp.force)
				Log.i(TAG, "debuggable mode: skip droidapp connecting");
			else if (droidappResources != null) {
				Log.i(TAG, "debuggable mode: using resource droidapp (force_droidapp enabled explicitly)");
				_droidApp.address = droidappResources;
			}
		}
		else {
			if (droidappConfig != null) {
				Log.w(TAG, "!!!! release mode: using config's droidapp !!!!");
				_droidApp.address = droidappConfig;
			}
			else if (droidappResources != null) {
				Log.i(TAG, "release mode: using resource droidapp");
				_droidApp.address = droidappResources;
			}
			else Log.i(TAG, "release mode: skip droidapp connecting");
		}
	}

	/**
	 * Used only when an address is set and force is off; true skips connecting and allows the run.
	 */
	protected abstract boolean checkResources();
	protected abstract void start();

	public interface Handler {
		public void onAllow();
		public void onVeto();
	}

	/**
	 * A null address means there is nothing to connect to; force skips the checkResources
	 * shortcut.
	 */
	protected static class DroidApp {
		String address;
		boolean force;
	};
	
	private static String TAG = "java.AppRunner";

	protected AlertDialog _alertDialog;
	
	protected Activity _activity;
	protected Handler _handler;
	DroidApp _droidApp;
}
