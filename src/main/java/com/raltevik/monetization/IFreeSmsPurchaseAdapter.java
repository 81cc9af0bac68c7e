/*
 * Runs an SMS or Wi-Fi payment through the ifree Purchase library and reports each outcome to
 * native code. purchaseProduct and restorePurchase each create a PurchaseContext, which is the
 * listener of its own Purchase; the library's callback codes then drive a progress dialog,
 * confirmation dialogs and repeated status checks until the context ends in _reportSuccess or
 * _reportFailure. Both endings remove the context from the shared _activePurchaseContexts list and
 * call the native onPurchaseFinished, plus onRestoreFinished for restorations. Purchase codes
 * shown to the user join the purchase id to five check digits mixed from the device id hash, so
 * restorePurchase can check a typed code. Dialog work is posted with runOnUiThread.
 */
package com.raltevik.monetization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import app.ifree.purchase.IPurchaseListener;
import app.ifree.purchase.IllegalPurchaseState;
import app.ifree.purchase.Purchase;

import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.PlatformDetector;

import java.util.LinkedList;
import java.util.List;

/**
 * Owns the activity, game id, device check digits and the list of pending purchase contexts that
 * every PurchaseContext shares.
 */
public class IFreeSmsPurchaseAdapter
{
    private static final String TAG = "monetization.ifree.sms.java";

    /**
     * Implemented in native code through JNI; called once per finished context, with an empty
     * signedData string.
     */
    public static native void onPurchaseFinished(String productId, boolean success, String signedData);
    /**
     * Native hook called when a restoration ends, whether by success, failure, cancel or an
     * invalid code.
     */
    public static native void onRestoreFinished();

    /**
     * Must be built with the activity that hosts the dialogs, because every context uses it for
     * strings, dialogs and runOnUiThread.
     */
    public IFreeSmsPurchaseAdapter(Activity activity, String gameId)
    {
        Log.d(TAG, "Constructing with gameId [" + gameId + "]...");
        _activity = activity;
        _gameId = gameId;
        _activePurchaseContexts = new LinkedList<PurchaseContext>();

        String uniqueDeviceId = PlatformDetector.getUniqueDeviceId();
        // use fake ANDROID_ID if method call returned null
        int deviceId = (uniqueDeviceId != null ? uniqueDeviceId.hashCode() : -200163106);
        // Computed once here, so every purchase code this adapter makes or checks uses the same
        // device digits.
        _deviceIdDigits = _extract5Digits(deviceId);
    }

    /**
     * Starting a purchase is all that happens here: the PurchaseContext constructor shows the
     * progress dialog and creates the Purchase, and the result comes back later through
     * onPurchaseFinished.
     */
    public void purchaseProduct(String productId, String signedData)
    {
        Log.d(TAG, "purchaseProduct() called with product [" + productId + "] and receipt [" + signedData + "].");
        int priceGroup = 2;
        PurchaseContext purchaseContext = new PurchaseContext(productId, priceGroup);
        // The list is also changed from UI-thread callbacks, so every access locks on the list
        // itself.
        synchronized (_activePurchaseContexts) {
            _activePurchaseContexts.add(purchaseContext);
        }
    }

    /**
     * Asks the user for a purchase code on the UI thread; only a code that passes
     * _extractValidPurchaseId starts a restoration context.
     */
    public void restorePurchase()
    {
        Log.d(TAG, "restorePurchase() called.");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                alert.setTitle(_activity.getString(R.string.purchase_restoration));
                alert.setMessage(_activity.getString(R.string.purchase_enter_reference_number));

                final EditText input = new EditText(_activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setPositiveButton(_activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // dismiss does not fire the OnCancelListener, so the OK path does not call
                        // onRestoreFinished twice; for a valid code the context calls it when it
                        // ends.
                        dialog.dismiss();
                        String purchaseCode = input.getText().toString();
                        String purchaseId = _extractValidPurchaseId(purchaseCode);
                        if (purchaseId != null) {
                            // A restoration always reports this one fixed product id, whatever
                            // product was bought.
                            PurchaseContext purchaseContext = new PurchaseContext("mwm_campaign_ep1_unlock_iphone", purchaseId);
                            synchronized (_activePurchaseContexts) {
                                _activePurchaseContexts.add(purchaseContext);
                            }
                        } else {
                            // An invalid or empty code (for example one with no '-') ends the
                            // restoration at once, with an error box.
                            onRestoreFinished();
                            _showMessageBoxOK(_activity.getString(R.string.purchase_error),
                                    _activity.getString(R.string.purchase_reference_number_invalid));
                        }
                    }
                });

                alert.setNegativeButton(_activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel, unlike dismiss, fires the OnCancelListener below, which is how
                        // Cancel ends the restoration.
                        dialog.cancel();
                    }
                });

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onRestoreFinished();
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * State machine for one purchase or restoration: it is the IPurchaseListener of its Purchase
     * and turns each callback code into UI steps and further check requests.
     */
    private class PurchaseContext implements IPurchaseListener
    {
        /**
         * New purchase: the progress dialog appears at 5% before the Purchase exists, and the
         * library's first callbacks continue from there.
         */
        private PurchaseContext(String productId, int priceGroup)
        {
            _productId = productId;
            _smsPossiblySent = false;
            _nofAuthorizationAttemptsMade = 0;
            _isRestoringPurchase = false;
            // start new purchase
            _reportProgress(5, _activity.getString(R.string.purchase_initializing));
            _purchase = new Purchase(priceGroup, _gameId, _activity, this);
        }

        /**
         * Restoration: the payment is assumed to have been made, so the flow jumps straight to the
         * authorization phase.
         */
        private PurchaseContext(String productId, String purchaseId)
        {
            _productId = productId;
           // Set true so that a failed restoration still shows the restore instructions with the
           // purchase code.
           _smsPossiblySent = true;
            _nofAuthorizationAttemptsMade = 0;
            _isRestoringPurchase = true;
            // start purchase restoration
            _reportAuthorizationProgress();
            _purchase = new Purchase(purchaseId, _gameId, _activity, this);
            // requestCheck may only be called once canCheck is true, so a background thread polls
            // every 100 ms and then requests the first status check.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // wait for purchase to be ready
                   while (!_purchase.canCheck()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    _purchase.requestCheck();
                }
            };
            t.start();
       }

        public String getProductId()
        {
            return _productId;
        }

        private void _sleep(long milliseconds)
        {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Posted to the UI thread because it touches dialogs; the order is report to native, end
         * the restoration, close progress, destroy the Purchase, then show the code.
         */
        private void _reportSuccess()
        {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    _onPurchaseFinished(PurchaseContext.this, true);
                    if (_isRestoringPurchase) {
                        onRestoreFinished();
                    }
                    _progressDialog.dismiss();
                    _purchase.destroy();
                    // The code is shown after success so the user can use it later on the restore
                    // screen.
                    String purchaseCode = _generatePurchaseCode(_purchase.getId());
                    _showMessageBoxOK(_activity.getString(R.string.purchase_succsessful),
                            String.format(_activity.getString(R.string.purchase_succsessful_message), purchaseCode));
                }
            });
        }

        /**
         * A null error means the user cancelled: the failure is still reported to native and the
         * Purchase destroyed, but no message box is shown.
         */
        private void _reportFailure(final String specifiedError)
        {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    _onPurchaseFinished(PurchaseContext.this, false);
                    if (_isRestoringPurchase) {
                        onRestoreFinished();
                    }
                    _progressDialog.dismiss();
                    _purchase.destroy();
                    if (specifiedError != null) {
                        String error = String.format(
                                _activity.getString(R.string.purchase_failed_message), specifiedError);
                        // Once an SMS may have gone out, or the user confirmed the Wi-Fi payment,
                        // the error text adds restore instructions with a purchase code the user
                        // can enter later.
                        if (_smsPossiblySent) {
                            String purchaseCode = _generatePurchaseCode(_purchase.getId());
                            error += "\n" + String.format(
                                    _activity.getString(R.string.purchase_failed_restore_instructions), purchaseCode);
                        }
                        _showMessageBoxOK(_activity.getString(R.string.purchase_error), error);
                    }
                }
            });
        }

        /**
         * Every progress update goes through here on the UI thread; a null text keeps the previous
         * message.
         */
        private void _reportProgress(final int progress, final String progressText)
        {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Created lazily on the first update and not cancelable, so only
                    // _reportSuccess or _reportFailure closes it.
                    if (_progressDialog == null) {
                        _progressDialog = new ProgressDialog(_activity);
                        _progressDialog.setTitle(_activity.getString(R.string.purchase_progress));
                        _progressDialog.setCancelable(false);
                        _progressDialog.show();
                    }
                    _progressDialog.setProgress(progress);
                    if (progressText != null) {
                        _progressDialog.setMessage(progressText);
                    }
                }
            });
        }

        private void _reportAuthorizationProgress()
        {
            // Maps attempts 0 to 9 onto 66% to 87% with integer division; attempt 0 gives 66,
            // attempt 9 gives 24*9/10+66 = 87, and the message shows the 1-based attempt number.
            int progress = 24 * _nofAuthorizationAttemptsMade / _NofAuthorizationAttempts + 66;
            _reportProgress(progress, String.format(_activity.getString(R.string.payment_authorizing),
                    _nofAuthorizationAttemptsMade + 1));
        }

        /**
         * Used only for logging; codes outside 0 to 14 are logged as UNKNOWN_ followed by the
         * number.
         */
        private String _getCallbackCodeDescription(int code)
        {
            String description;
            switch (code) {
                case 0: description = "MC_DATA_UNAVAILABLE"; break;
                case 1: description = "MC_DATA_READY"; break;
                case 2: description = "MC_SMS_WAS_SENT"; break;
                case 3: description = "MC_CANT_SEND_SMS"; break;
                case 4: description = "MC_COUNTRY_DATA_READY"; break;
                case 5: description = "MC_COUNTRY_DIALOG_CANCELED"; break;
                case 6: description = "MC_COUNTRY_SELECTED"; break;
                case 7: description = "MC_WIFI_DATA_READY"; break;
                case 8: description = "MC_STATUS_OK"; break;
                case 9: description = "MC_STATUS_NOT_OK"; break;
                case 10: description = "MC_NETWORK_ERROR"; break;
                case 11: description = "MC_NETWORK_UNAVAILABLE"; break;
                case 12: description = "MC_DATA_NOT_FOUND"; break;
                case 13: description = "MC_SERVER_ERROR_MESSAGE"; break;
                case 14: description = "MC_LOCALE_UNAVAILABLE"; break;
                default: description = "UNKNOWN_" + code; break;
            }
            return description;
        }

        /**
         * Main dispatch from the Purchase library; failure codes end the context, data-ready codes
         * open dialogs, and codes 2, 8 and 9 drive the status-check loop.
         */
        @Override
        public void callback(int requestCode, Object extraData)
        {
            Log.i(TAG, "Received callback with code [" + _getCallbackCodeDescription(requestCode) + "] and data [" + extraData + "].");
            switch (requestCode) {
                case 0: // MC_DATA_UNAVAILABLE
                    _reportFailure(_activity.getString(R.string.purchase_error_data_unavailable));
                    break;
                case 1: // MC_DATA_READY
                    _reportProgress(25, _activity.getString(R.string.purchase_waiting_for_payment_confirmation));
                    _onDataReady();
                    break;
                case 2: // MC_SMS_WAS_SENT
                    // From here on any failure adds the restore instructions.
                    _smsPossiblySent = true;
                    _reportAuthorizationProgress();
                    _purchase.requestCheck();
                    break;
                case 3: // MC_CANT_SEND_SMS
                    _reportFailure(_activity.getString(R.string.purchase_error_failed_to_send_sms));
                    break;
                case 4: // MC_COUNTRY_DATA_READY
                    _reportProgress(25, _activity.getString(R.string.purchase_waiting_for_country_selection));
                    _onCountryDataReady();
                    break;
                // No action here; a cancelled country choice is reported as failure by the cancel
                // listener passed in _onCountryDataReady.
                case 5: // MC_COUNTRY_DIALOG_CANCELED
                    break;
                case 6: // MC_COUNTRY_SELECTED
                    _reportProgress(33, _activity.getString(R.string.purchase_waiting_for_payment_information));
                    break;
                case 7: // MC_WIFI_DATA_READY
                    _reportProgress(50, _activity.getString(R.string.purchase_waiting_for_payment_confirmation));
                    _onWiFiDataReady();
                    break;
                case 8: // MC_STATUS_OK
                    _reportSuccess();
                    break;
                case 9: // MC_STATUS_NOT_OK
                    // Pre-increment counts this failed check, so ten NOT_OK answers in a row
                    // (counts 1 to 10) lead to the failure dialog, while counts 1 to 9 wait 5 s
                    // and check again.
                    if (++_nofAuthorizationAttemptsMade < _NofAuthorizationAttempts) {
                         // The wait blocks whatever thread delivered this callback for the full
                         // delay.
                         _sleep(_DelayBetweenRequests);
                         _reportAuthorizationProgress();
                         _purchase.requestCheck();
                    } else {
                        _onAuthorizationFailed();
                    }

                    break;
                case 10: // MC_NETWORK_ERROR
                    _reportFailure(_activity.getString(R.string.purchase_error_network_error));
                    break;
                case 11: // MC_NETWORK_UNAVAILABLE
                    _reportFailure(_activity.getString(R.string.purchase_error_network_unavailable));
                    break;
                case 12: // MC_DATA_NOT_FOUND
                    _reportFailure(_activity.getString(R.string.purchase_error_data_unavailable));
                    break;
                case 13: // MC_SERVER_ERROR_MESSAGE
                    _reportFailure(_activity.getString(R.string.purchase_error_server_error));
                    break;
                case 14: // MC_LOCALE_UNAVAILABLE
                    _reportFailure(_activity.getString(R.string.purchase_error_locale_unavailable));
                    break;
            }
        }

        /**
         * Reads id and price on the calling thread, then asks the user on the UI thread to confirm
         * the SMS price; only YES sends the SMS, and the library answers with MC_SMS_WAS_SENT or
         * MC_CANT_SEND_SMS.
         */
        private void _onDataReady()
        {
            String id = _purchase.getId();
            String price;
            try {
                price = _purchase.getPrice();
            } catch (IllegalPurchaseState e) {
                // this should never happen since .getPrice() is only called
                // after initialization (MC_DATA_READY) is complete
                Log.e(TAG, "Failed to get purchase price: " + e);
                // The trailing number 1 to 4 in internal errors tells which library call failed:
                // getPrice, sendSms, showCountrySelectionDialog, getWifiPurchaseInfo.
                _reportFailure(String.format(_activity.getString(R.string.purchase_error_internal_error), 1));
                return;
            }
            Log.i(TAG, "MC_DATA_READY received with id [" + id +"] and price [" + price + "]. Showing purchase confirmation dialog.");
            final String finalPrice = price;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AlertDialog dlg = AppDialog.createAlertDialogBuilder()
                            .setTitle(_activity.getString(R.string.payment_confirmation))
                            .setMessage(String.format(_activity.getString(R.string.payment_confirm_message), finalPrice))
                            .setPositiveButton(_activity.getString(R.string.payment_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "SMS purchase confirmation dialog: YES clicked.");
                                    dlg.dismiss();
                                    try {
                                        _purchase.sendSms();
                                    } catch (IllegalPurchaseState e) {
                                        // this should never happen since .sendSms() is only called
                                        // after initialization (MC_DATA_READY) is complete
                                        Log.e(TAG, "Exception occurred while sending SMS: " + e);
                                        _reportFailure(String.format(_activity.getString(R.string.purchase_error_internal_error), 2));
                                    }
                                }
                            }).setNegativeButton(_activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "SMS purchase confirmation dialog: NO clicked.");
                                    dlg.dismiss();
                                    // Declining fails silently, with no message box.
                                    _reportFailure(null);
                                }
                            }).setCancelable(false).create();
                    dlg.show();
                }
            });
        }

        /**
         * Lets the library show its own country picker; a country choice comes back as
         * MC_COUNTRY_SELECTED.
         */
        private void _onCountryDataReady()
        {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _purchase.showCountrySelectionDialog(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    _reportFailure(null);
                                }
                            });
                    } catch (IllegalPurchaseState e) {
                        // this should never happen since .showCountrySelectionDialog() is only called
                        // after initialization (MC_COUNTRY_DATA_READY) is complete
                        Log.e(TAG, "Failed to showCountrySelectionDialog(): " + e);
                        _reportFailure(String.format(_activity.getString(R.string.purchase_error_internal_error), 3));
                    }
                }
            });
        }

        /**
         * Shows the Wi-Fi payment instructions from the library; confirming is treated like a sent
         * SMS and starts the check loop.
         */
        private void _onWiFiDataReady()
        {
            final String info;
            try {
                info = _purchase.getWifiPurchaseInfo();
            }
            catch (IllegalPurchaseState e) {
                // this should never happen since .getWifiPurchaseInfo() is only called
                // after initialization (MC_WIFI_DATA_READY) is complete
                Log.e(TAG, "getWifiPurchaseInfo() failed: " + e);
                _reportFailure(String.format(_activity.getString(R.string.purchase_error_internal_error), 4));
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AlertDialog dlg = AppDialog.createAlertDialogBuilder()
                            .setTitle(_activity.getString(R.string.payment_instructions))
                            .setMessage(String.format(_activity.getString(R.string.payment_instructions_message), info))
                            .setPositiveButton(_activity.getString(R.string.payment_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "Wi-Fi purchase confirmation dialog: YES clicked.");
                                    dlg.dismiss();
                                    // The user may already have paid, so failures from here on
                                    // carry the restore code.
                                    _smsPossiblySent = true;
                                    _reportAuthorizationProgress();
                                    _purchase.requestCheck();
                                }
                            }).setNegativeButton(_activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "Wi-Fi purchase confirmation dialog: NO clicked.");
                                    dlg.dismiss();
                                    _reportFailure(null);
                                }
                            }).setCancelable(false).create();
                    dlg.show();
                }
            });
        }

        /**
         * Reached after the last allowed NOT_OK; the message shows how many checks were made and
         * the purchase code so a later restoration is possible.
         */
        private void _onAuthorizationFailed()
        {
            final String purchaseCode = _generatePurchaseCode(_purchase.getId());
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AlertDialog dlg = AppDialog.createAlertDialogBuilder()
                            .setTitle(_activity.getString(R.string.purchase_error))
                            .setMessage(String.format(_activity.getString(R.string.payment_authorization_failed),
                                    _nofAuthorizationAttemptsMade, purchaseCode))
                            .setPositiveButton(_activity.getString(R.string.payment_authorization_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "Wi-Fi authorization failure dialog: YES clicked.");
                                    dlg.dismiss();
                                    // Retry restarts a full round of checks, so the progress bar
                                    // goes back to 66%.
                                    _nofAuthorizationAttemptsMade = 0;
                                    _reportAuthorizationProgress();
                                    _purchase.requestCheck();
                                }
                            }).setNegativeButton(_activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    Log.i(TAG, "Wi-Fi authorization failure dialog: NO clicked.");
                                    dlg.dismiss();
                                    _reportFailure(null);
                                }
                            }).setCancelable(false).create();
                    dlg.show();
                }
            });
        }

        /**
         * Product id passed back to native when this context finishes.
         */
        private final String _productId;
        /**
         * When true, finishing also calls onRestoreFinished.
         */
        private final boolean _isRestoringPurchase;
        private Purchase _purchase;
        private ProgressDialog _progressDialog;
        /**
         * Decides whether failure messages include the restore code.
         */
        private boolean _smsPossiblySent;
        /**
         * Counts failed status checks in the current round; reset only by the retry button.
         */
        private int _nofAuthorizationAttemptsMade;
    }

    /**
     * Wait between status checks after MC_STATUS_NOT_OK.
     */
    private static final long _DelayBetweenRequests = 5000; // [milliseconds]
    /**
     * Status checks per round before the user is asked to retry or cancel.
     */
    private static final int _NofAuthorizationAttempts = 10;

    /**
     * Returns the lowest five decimal digits, lowest first; 1234567 gives {7, 6, 5, 4, 3}.
     */
    private int[] _extract5Digits(int number)
    {
        return new int[] {
                number % 10,
                number / 10 % 10,
                number / 100 % 10,
                number / 1000 % 10,
                number / 10000 % 10 };
    }

    /**
     * Common end of every context: it leaves the pending list, then native code gets the product
     * id and result.
     */
    private void _onPurchaseFinished(PurchaseContext purchaseContext, boolean success)
    {
        String signedData = "";
        synchronized (_activePurchaseContexts) {
            _activePurchaseContexts.remove(purchaseContext);
        }
        onPurchaseFinished(purchaseContext.getProductId(), success, signedData);
    }

    /**
     * Five check digits are mixed from the purchase id hash and the device digits, one operation
     * per position, and appended as "id-NNNNN"; a null id gives null.
     */
    private String _generatePurchaseCode(String purchaseId)
    {
        String purchaseCode = null;
        if (purchaseId != null) {
            int[] purchaseIdDigits = _extract5Digits(Math.abs(purchaseId.hashCode()));
            // Example: id digits {7,6,5,4,3} and device digits {2,8,3,9,1} give {9, 2, 5, 3, 3},
            // from 7+2, |6-8|, 5*3=15, 4^9=13, 3|1.
            int[] checkDigits = new int[] {
                    (purchaseIdDigits[0] + _deviceIdDigits[0]) % 10,
                    Math.abs(purchaseIdDigits[1] - _deviceIdDigits[1]) % 10,
                    (purchaseIdDigits[2] * _deviceIdDigits[2]) % 10,
                    Math.abs(purchaseIdDigits[3] ^ _deviceIdDigits[3]) % 10,
                    Math.abs(purchaseIdDigits[4] | _deviceIdDigits[4]) % 10 };
            int checkDigitsInt = 0;
            // Built from the last digit down, so checkDigits[0] ends up as the ones digit;
            // {9,2,5,3,3} becomes 33529, and {3,0,7,1,0} becomes 1703.
            for (int i = checkDigits.length - 1; i >= 0; i--) {
                checkDigitsInt = checkDigitsInt * 10 + checkDigits[i];
            }
            // %05d keeps leading zeros, so 1703 prints as "01703" and the code always ends in five
            // digits.
            purchaseCode = String.format("%s-%05d", purchaseId, checkDigitsInt);
        }
        return purchaseCode;
    }

    /**
     * Valid only if regenerating the code from the part before the last '-' gives exactly the
     * input string, which needs this device's digits.
     */
    private String _extractValidPurchaseId(String purchaseCode)
    {
        String purchaseId = null;
        // The last '-' is used, so a purchase id that itself contains '-' still splits correctly.
        final int idx = purchaseCode.lastIndexOf('-');
        if (idx != -1) {
            String checkPurchaseId = purchaseCode.substring(0, idx);
            String checkPurchaseCode = _generatePurchaseCode(checkPurchaseId);
            boolean isPurchaseIdValid = purchaseCode.equals(checkPurchaseCode);
            if (isPurchaseIdValid) {
                purchaseId = checkPurchaseId;
            }
        }
        return purchaseId;
    }

    /**
     * Plain dialog with only an OK button; used for success, errors and invalid codes.
     */
    private void _showMessageBoxOK(String title, String message)
    {
        AlertDialog dlg = AppDialog.createAlertDialogBuilder()
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(_activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
            })
            .create();
        dlg.show();
    }

    private final Activity _activity;
    private final String _gameId;
    /**
     * Five digits of the device id hash, fixed at construction and mixed into every purchase code.
     */
    private final int[] _deviceIdDigits;
    /**
     * Every started context stays in this list until _onPurchaseFinished removes it; guarded by
     * its own lock.
     */
    private final List<PurchaseContext> _activePurchaseContexts;
}
