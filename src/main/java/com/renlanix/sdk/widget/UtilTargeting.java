package com.renlanix.sdk.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.MediaStore;

import com.renlanix.sdk.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UtilTargeting {

    private static final String TAG = UtilTargeting.class.getSimpleName();
    private static JSONArray apps;
    private static String appsParam;

    static JSONArray getApps(Context context) throws JSONException {
        if (apps == null)
            build(context);
        return apps;
    }

    static String getAppsParam(Context context) throws JSONException {
        if (appsParam == null)
            build(context);
        return appsParam;
    }

    private static void build(Context context) {
        apps = new JSONArray();
        StringBuffer misc = new StringBuffer();
        StringBuffer coms = new StringBuffer("com-");
        List<PackageInfo> pkgList = context.getPackageManager()
                .getInstalledPackages(0);
        String thisApp = context.getPackageName();
        for (PackageInfo pi : pkgList) {
            String app = pi.packageName;
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (!app.equals(thisApp)) {
                    apps.put(app);
                    if (misc.length() + coms.length() < 1900) {
                        String[] components = app.split("\\.");
                        if (components[0].equals("com")) {
                            coms.append(merge(components))
                                    .append("~");
                        } else {
                            misc.append(app).append("~");
                        }
                    }
                }
            }
        }
        String miscPart = misc.toString().replaceFirst("~$", "");
        String comsPart = coms.toString().replaceFirst("~$", "");
        appsParam = miscPart + comsPart;
    }

    static String merge(String[] components) {
        String merged = components[1];
        for (int i = 2, j = components.length; i < j; i++) {
            merged += "." + components[i];
        }
        return merged;
    }

    static JSONArray tasteInMusic(Context context) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.GenresColumns.NAME }, null,
                null, null);
        JSONArray genres = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                genres.put(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        Log.d(TAG, "genres " + genres);
        return genres;
    }
}
