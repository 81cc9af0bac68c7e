/*
 * Runs purchase-related HTTP queries and SMS sends as an Android service that keeps a static
 * reference to its running instance. Callers start it with actionStart, then call request with an
 * action code, optional data and a listener. Each request gets its own thread in a shared thread
 * group, and a mutex makes those threads do their work one at a time. onCreate reads the SIM
 * operator once into a query fragment that some request URLs carry. Results reach the listener
 * only through callback with an MC_ code from IPurchasing, either from the worker thread or from a
 * broadcast receiver for SMS.
 */
package app.ifree.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DataService extends Service implements IPurchasing {

    /**
     * Written for both codes in the MCC_MNC fragment when no usable SIM operator is known.
     */
    public final static String UNAVAILABLE = "na";
    /**
     * Response code kept when no HTTP response was read; processUrl maps it to
     * MC_NETWORK_UNAVAILABLE.
     */
    public final static int NO_CONNECTION = 0;

    /**
     * Only asks the system to start the service; instance is set later in onCreate, so request
     * calls made before then are dropped silently.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, DataService.class);
        context.startService(intent);
    }

    /**
     * Clears instance at once so request and getSimStatus stop using this service even before
     * onDestroy runs.
     */
    public static void actionStop() {
        if (instance != null) {
            instance.stopSelf();
            instance = null;
        }
    }

    /**
     * Does nothing when the service is not running, and the listener then never gets a callback.
     */
    public static void request(int action, Object data, IPurchaseListener listener) {
        if (instance != null) {
            instance.requestInner(action, data, listener);
        }
    }

    /**
     * Static flag that outlives the service; when true, getSimStatus reports SIM_UNAVAILABLE even
     * with a ready SIM.
     */
    public static void setWiFiPurchase(boolean device_wifi) {
        force_wifi = device_wifi;
    }

    /**
     * SIM_NO_INFORMATION until onCreate has run, SIM_UNAVAILABLE when no SIM was found or WiFi
     * purchase is forced, otherwise SIM_AVAILABLE.
     */
    public static int getSimStatus() {
        return (instance == null) ? SIM_NO_INFORMATION :
                (instance.no_simcard || force_wifi) ? SIM_UNAVAILABLE : SIM_AVAILABLE;
    }

    /**
     * Held for the whole of each request thread's work, so requests run one after another.
     */
    private final Object mutex = new Object();
    private static DataService instance;
    private boolean no_simcard;
    /**
     * Query fragment such as "&mcc=250&mnc=01", appended to the URLs of C_GET_SMS_INFO and
     * C_CHECK_PURCHASE requests.
     */
    private String MCC_MNC;
    /**
     * Every request thread joins this group so onDestroy can interrupt them all at once.
     */
    private ThreadGroup threads;
    private static boolean force_wifi;

    public DataService() {
        threads = new ThreadGroup("DataService threads " + this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StringBuilder mcc_mnc = new StringBuilder();
        mcc_mnc.append(URL_P_MCC);
        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Any SIM state other than ready counts as no SIM.
            no_simcard = telephony.getSimState() != TelephonyManager.SIM_STATE_READY;
            if (no_simcard) {
                mcc_mnc.append(UNAVAILABLE).append(URL_P_MNC).append(UNAVAILABLE);
            } else {
                // Example: operator "25001" gives mcc "250" and mnc "01"; a string shorter than
                // four characters cannot hold both, so it takes the na branch.
                String mmcmnc = telephony.getSimOperator();
                if (mmcmnc != null && mmcmnc.length() >= 4) {
                    mcc_mnc.append(mmcmnc.substring(0, 3)).append(URL_P_MNC).append(mmcmnc.substring(3));
                } else {
                    no_simcard = true;
                    mcc_mnc.append(UNAVAILABLE).append(URL_P_MNC).append(UNAVAILABLE);
                }
            }
        } catch (Exception e) {
            // Any exception while reading telephony info is treated like a missing SIM.
            no_simcard = true;
            mcc_mnc.append(UNAVAILABLE).append(URL_P_MNC).append(UNAVAILABLE);
        }
        MCC_MNC = mcc_mnc.toString();
        HackedLog.d(LOG_TAG, "Data service was created");
        HackedLog.d(LOG_TAG, "sim card : " + !no_simcard);
        HackedLog.d(LOG_TAG, "MCC,MNC : " + MCC_MNC);
        // Set last, so request reaches this instance only once MCC_MNC is filled in.
        instance = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        HackedLog.d(LOG_TAG, "Data service was started");
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Threads still waiting for mutex see the flag after acquiring it and return without a
        // callback; a thread already past that check runs on.
        threads.interrupt();
        threads = null;
        HackedLog.d(LOG_TAG, "Data service was stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void requestInner(final int type, final Object data, final IPurchaseListener listener) {
        // The name joins the listener and the action name, used only in log lines.
        Thread thread = new Thread(threads, listener + "_" + getType(type)) {
            @Override
            public void run() {
                HackedLog.d(LOG_TAG, "--> " + getType(type) + " (" + this + ")");
                synchronized (mutex) {
                    // Checked after taking the mutex, so queued requests are abandoned once
                    // onDestroy interrupts the group.
                    if (isInterrupted()) {
                        HackedLog.d(LOG_TAG, "Thread interrupted : " + this);
                        return;
                    }
                    // For URL actions data is the base URL; non-String data leaves it empty, the
                    // URL cannot be opened, and processUrl reports MC_NETWORK_UNAVAILABLE.
                    String url = "";
                    if (data instanceof String) {
                        url = (String) data;
                    }
                    // An action code matching no case gets no callback.
                    switch (type) {
                        case C_GET_SMS_INFO:
                        case C_CHECK_PURCHASE:
                            url += MCC_MNC;
                            // fall through: these requests also carry the operator codes
                        case C_GET_COUNTRY:
                        case C_GET_WIFI_SMS_INFO:
                            processUrl(type, url, listener);
                            break;
                        case C_SEND_SMS:
                            // Here data is a ContentValues with phone, body and id, not a URL.
                            sendSms(data, listener);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Opens the URL, reads the HTTP status and, for actions other than a purchase check, parses a
     * 200 body with DataParser. The finally block then picks one listener callback from status_ok,
     * respond_code and the parsed data.
     */
    private void processUrl(final int type, String _url, final IPurchaseListener listener) {
        InputStream stream = null;
        int respond_code = NO_CONNECTION;
        boolean status_ok = false;

        ContentValues data_out = null;

        try {
            HackedLog.d(LOG_TAG, "Open url:" + _url);

            URL url = new URL(_url);
            URLConnection conn = url.openConnection();
            // Only a read timeout is set; the connect timeout stays at the platform default.
            conn.setReadTimeout(20 * 1000);
            conn.connect();
            // The cast needs an http or https URL; any other scheme throws here and ends as
            // MC_NETWORK_UNAVAILABLE, since respond_code is still zero.
            respond_code = ((HttpURLConnection) conn).getResponseCode();
            switch (type) {
                case C_CHECK_PURCHASE:
                    // For a purchase check a 404 is a valid answer, so both 200 and 404 count as
                    // success and no body is read.
                    status_ok = respond_code == HttpURLConnection.HTTP_OK ||
                            respond_code == HttpURLConnection.HTTP_NOT_FOUND;
                    break;
                case C_GET_WIFI_SMS_INFO:
                case C_GET_SMS_INFO:
                case C_GET_COUNTRY:
                default:
                    // Example: a 500 leaves status_ok false and ends as MC_NETWORK_ERROR with
                    // "500" as data.
                    if (respond_code == HttpURLConnection.HTTP_OK) {
                        stream = conn.getInputStream();
                        if (stream != null) {
                            DataParser parser = new DataParser();
                            // Parsed values are looked up below by the TAG_ keys; a null result is
                            // reported as MC_DATA_UNAVAILABLE.
                            data_out = parser.readInfo(stream);
                        }
                        // Set even when the stream is null, in which case data_out stays null and
                        // the listener gets MC_DATA_UNAVAILABLE.
                        status_ok = true;
                    }
                    break;
            }
        } catch (Exception e) {
            HackedLog.e(LOG_TAG, "DataService > " + getType(type) + "  #1", e);
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {
                HackedLog.e(LOG_TAG, "DataService > " + getType(type) + "  #2", e);
            }
            // Picking the callback inside finally means an exception still ends in a reply.
            // Example: connect throws, code stays 0, giving MC_NETWORK_UNAVAILABLE; parsing throws
            // after a 200, status_ok stays false, giving MC_NETWORK_ERROR with "200".
            if (status_ok) {
                if (type == C_CHECK_PURCHASE) {
                    switch (respond_code) {
                        case HttpURLConnection.HTTP_OK:
                            HackedLog.d(LOG_TAG, "<-- MC_STATUS_OK");
                            listener.callback(MC_STATUS_OK, null);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            HackedLog.d(LOG_TAG, "<-- MC_STATUS_NOT_OK");
                            listener.callback(MC_STATUS_NOT_OK, "" + respond_code);
                            break;
                        default:
                            break;
                    }
                } else if (data_out == null) {
                    HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #1");
                    listener.callback(MC_DATA_UNAVAILABLE, null);
                } else if (data_out.get(TAG_ERROR) != null) {
                    HackedLog.d(LOG_TAG, "<-- MC_SERVER_ERROR_MESSAGE");
                    listener.callback(MC_SERVER_ERROR_MESSAGE, data_out);

                } else {
                    switch (type) {
                        case C_GET_COUNTRY:
                            // Each action needs its own entry: country for C_GET_COUNTRY, phone
                            // for C_GET_SMS_INFO, no_sim for C_GET_WIFI_SMS_INFO; without it the
                            // reply is MC_DATA_UNAVAILABLE.
                            if (data_out.get(TAG_COUNTRY) != null) {
                                HackedLog.d(LOG_TAG, "<-- MC_COUNTRY_DATA_READY");
                                listener.callback(MC_COUNTRY_DATA_READY, data_out);
                            } else {
                                HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #2");
                                listener.callback(MC_DATA_UNAVAILABLE, null);
                            }
                            break;
                        case C_GET_SMS_INFO:
                            if (data_out == null || data_out.get(TAG_PHONE) == null) {
                                HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #4");
                                listener.callback(MC_DATA_UNAVAILABLE, null);
                            } else {
                                HackedLog.d(LOG_TAG, "<-- MC_DATA_READY");
                                listener.callback(MC_DATA_READY, data_out);
                            }
                            break;
                        case C_GET_WIFI_SMS_INFO:
                            if (data_out.get(TAG_NO_SIM) != null) {
                                HackedLog.d(LOG_TAG, "<-- MC_WIFI_DATA_READY");
                                listener.callback(MC_WIFI_DATA_READY, data_out);
                            } else {
                                HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #3");
                                listener.callback(MC_DATA_UNAVAILABLE, null);
                            }
                            break;
                    }
                }
            } else {

                switch (respond_code) {
                    case NO_CONNECTION:
                        HackedLog.d(LOG_TAG, "<-- MC_NETWORK_UNAVAILABLE");
                        listener.callback(MC_NETWORK_UNAVAILABLE, "Net unavailable");
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        HackedLog.d(LOG_TAG, "<-- MC_DATA_NOT_FOUND");
                        listener.callback(MC_DATA_NOT_FOUND, "Not found");
                        break;
                    default:
                        HackedLog.d(LOG_TAG, "<-- MC_NETWORK_ERROR");
                        listener.callback(MC_NETWORK_ERROR, "" + respond_code);
                        break;
                }

            }
        }
    }

    /**
     * Sends one text message and reports the result through a broadcast receiver registered for an
     * action unique to this send. Any exception, including data that is not a ContentValues, is
     * only logged and the listener gets no callback.
     */
    private void sendSms(Object data, final IPurchaseListener listener) {
        try {
            ContentValues cv = (ContentValues) data;
            String phone = cv.getAsString(TAG_PHONE);
            String message = cv.getAsString(TAG_BODY);

            // Example: id "item7" at time 123456 gives "item7123456", so receivers for separate
            // sends do not catch each other's results.
            final String intent_id = cv.getAsString(TAG_ID) + System.currentTimeMillis();

            // The system broadcasts this intent once the radio has a send result.
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(intent_id), 0);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // Unregisters on the first result, since this single-part send yields one sent
                    // broadcast.
                    unregisterReceiver(this);
                    // RESULT_OK means the message left the device; any other code maps to
                    // MC_CANT_SEND_SMS.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            HackedLog.d(LOG_TAG, "<-- MC_SMS_WAS_SENT");
                            listener.callback(MC_SMS_WAS_SENT, null);
                            break;
                        default:
                            HackedLog.d(LOG_TAG, "<-- MC_CANT_SEND_SMS");
                            listener.callback(MC_CANT_SEND_SMS, null);
                            break;
                    }
                }
            }, new IntentFilter(intent_id));

            SmsManager sms = SmsManager.getDefault();
            // No delivery intent is passed, so only the sent result is reported, not delivery.
            sms.sendTextMessage(phone, null, message, sentPI, null);
        } catch (Exception e) {
            HackedLog.e(LOG_TAG, "DataService.sendSms", e);
        }
    }

    /**
     * Names a code for logs by reflection: returns the name of a public int field of IPurchasing
     * equal to type, else the number as text. String fields make getInt throw and are skipped.
     * Small numbers are shared by several groups, so the name shown for them may come from another
     * group.
     */
    private static String getType(int type) {
        Field[] fields = IPurchasing.class.getFields();
        for (Field f : fields) {
            try {
                if (f.getInt(null) == type) {
                    return f.getName();
                }
            } catch (Exception e) {
            }
        }
        return "" + type;
    }

}
