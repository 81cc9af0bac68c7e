package com.renlanix.sdk.widget;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.Renlanix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    static ByteArrayOutputStream readFromInput(InputStream in)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out;
    }

    static void openGooglePlay(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri original = Uri.parse(url);
        String query = original.getEncodedQuery();
        try {
            intent.setData(android.net.Uri.parse("market://details?"
                    + query));
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            intent.setData(android.net.Uri
                    .parse("http://play.google.com/store/apps/details?"
                            + query));
            context.startActivity(intent);
        }
        Log.d(TAG, "opening Google Play: " + intent.getDataString());
    }

    static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No browser installed. Can't proceed",
                    Toast.LENGTH_LONG).show();
        }
    }

    static String buildQueryParams(Context context) {
        String query = "aff_sub3=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        int res = context.checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            query += "&aff_sub2=" + telephonyManager.getDeviceId();
        }
        Log.d(TAG, "buildQueryParams " + query);
        return Uri.encode(query);
    }

    static JSONObject buildJavaParams(Context context, JSONObject creativeConfig) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject json = new JSONObject();
        int res = context.checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            json.put("aff_sub2", telephonyManager.getDeviceId());
            json.put("deviceId", telephonyManager.getDeviceId());
        }
        String connectionType = UtilConn.getNetworkType(context);
        String androidVersion = Build.VERSION.SDK_INT + "";
        JSONObject aff_sub5 = new JSONObject().put("con", connectionType).put("ver", androidVersion);
        json.put("aff_sub5", aff_sub5)
                .put("sdkVersion", Renlanix.SDK_VERSION)
                .put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("aff_sub3", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("locale", getUserLocale());

        Log.d(TAG, json.toString());
        if (creativeConfig.has("retrieveApps") && creativeConfig.getBoolean("retrieveApps")) {
            json.put("apps", UtilTargeting.getApps(context));
        }
        return json;
    }

    public static JSONObject getUserLocale() throws JSONException {
        return new JSONObject().put("language", Locale.getDefault().getISO3Language())
                .put("country", Locale.getDefault().getISO3Country());
    }

}
