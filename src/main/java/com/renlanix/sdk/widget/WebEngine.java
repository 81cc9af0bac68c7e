package com.renlanix.sdk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renlanix.sdk.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebEngine extends WebView {
    public static final String TAG = WebEngine.class.getSimpleName();
    private String beacon;
    public String getBeacon() {
        return beacon;
    }

    private InterstitialEventListener onEventListener;
    WebEngine(Context ctx, InterstitialEventListener listener) {
        super(ctx);
        onEventListener = listener;
        init();
    }

    class NoBeaconLoad extends AsyncTask<String, Integer, String[]> {
        final Pattern pattern = Pattern
                .compile("<div.*beacon_\\d+.*<img src='.+'/></div>");

        StringBuilder loadFromUrl(String stringUrl) throws Exception {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            StringBuilder build = new StringBuilder();
            try {
                URL url = new URL(stringUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                String readLine = null;
                while ((readLine = reader.readLine()) != null) {
                    build.append(readLine).append('\n');
                }
                return build;

            } catch (Exception e) {
                throw e;
            } finally {
                if (reader != null)
                    reader.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

        }

        String cutBeacon(StringBuilder htmlBuild) {
            String html = null;
            Matcher mat = pattern.matcher(htmlBuild);
            if (mat.find()) {
                beacon = mat.group();
                Log.d(TAG, "THE BEACON IS: \n" + beacon);
                html = htmlBuild.substring(mat.end(), htmlBuild.length() - 1);
            } else {
                Log.e(TAG, "failed to find BEACON");
                html = htmlBuild.toString();
            }
            return html;
        }

        @Override
        protected String[] doInBackground(String... params) {
            try {
                StringBuilder loadFromUrl = loadFromUrl(params[0]);
                String html = cutBeacon(loadFromUrl);

                return new String[]{params[0], html};
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (result != null) {
                loadDataWithBaseURL(result[0], result[1], "text/html", null,
                        null);
            } else {
                onEventListener.onLoadingAdFailed();
            }
        }

    }

    void loadNoBeacon(String url) {
        new NoBeaconLoad().execute(url);
    }

    WebEngine(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init() {
        // over SDK version 11 (HONEYCOMB)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // render into a software layer
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundResource(android.R.color.transparent);

        webJs = new WebJs(this);

    }

    protected WebJs webJs;

    WebJs getJsEngine() {
        return webJs;
    }

}
