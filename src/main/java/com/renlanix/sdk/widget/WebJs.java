/*
 * Runs JavaScript in a WebView and hands each result back to Java through a callback. The
 * constructor registers the object in the page as webJs. execJs wraps an expression in a call to
 * webJs.onResult, and onResult posts the returned string to the stored callback on the handler's
 * thread. The remaining methods call optional javaBridge hooks in the page.
 */
package com.renlanix.sdk.widget;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renlanix.sdk.Log;

import org.json.JSONObject;

/**
 *
 * JAVA<->JavaScript interface
 *
 * To exec JS code on the WebView:
 * pass the JS expression to execJs; its value is handed back
 * through webJs.onResult
 *
 * JS code in the page can report a result itself; e.g.:
 *
 * <script>
 *    if('webJs' in window)
 *       webJs.onResult(JSON.stringify());
 * </script>
 *
 */

class WebJs implements WebInterface {
    private static final String TAG = WebJs.class.getSimpleName();

    private WebView webView = null;
    /**
     * Holds only the callback of the latest execJs, so a result still pending from an earlier call
     * goes to the newer callback.
     */
    private WebRun onResult;
    private String expression;
    private JSONObject creativeConfig = null;
    /**
     * Bound to the Looper of the thread that builds this object, so that thread must have one, and
     * callbacks run there.
     */
    private Handler handler = new android.os.Handler();

    interface WebRun {
        void run(String data);
    }

    public WebJs(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, "webJs");
    }

    public void execJs(String expression, final WebRun onResult) {

        this.expression = expression;
        this.onResult = onResult;

        Log.i(TAG, "execJs - expression is " + expression);

        // For example, expression JSON.stringify({a:1}) yields javascript:
        // webJs.onResult(JSON.stringify({a:1})); and the callback receives {"a":1}.
        String js = "javascript: webJs.onResult(" + expression + ");";

        Log.i(TAG, "execJs " + js);

        webView.loadUrl(js);
    }

    @JavascriptInterface
    public void onResult(final String result) {
        Log.i(TAG, "onResult: " + result);
        // JavascriptInterface methods run on a WebView background thread, so the callback is
        // posted to the handler instead of being called here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (WebJs.this.onResult != null)
                    WebJs.this.onResult.run(result);
            }
        });
    }

    JSONObject getCreativeConfig() {
        return creativeConfig;
    }

    void setCreativeConfig(JSONObject config) {
        this.creativeConfig = config;
    }

    void extractCreativeConfigFromJs(final WebRun onConfigExtracted) {
        Log.d(TAG, "extracting config from js ");
        // The callback receives the config as JSON text; it is not stored through
        // setCreativeConfig here.
        this.execJs("typeof theCreative.getConfig !== 'undefined' ? JSON.stringify(theCreative.getConfig()) : JSON.stringify(pool[0])", onConfigExtracted);
    }

    @Override
    public void onShow(String params) {
        Log.d(TAG, "onShow " + params);
        if(params != null) {
            // JSONObject.quote turns params into a JavaScript string literal, so quotes inside it
            // cannot end the call early.
            webView.loadUrl("javascript: javaBridge.onShow ? javaBridge.onShow(" + JSONObject.quote(params) + ") : console.log('no onShow')");
        } else {
            webView.loadUrl("javascript: javaBridge.onShow ? javaBridge.onShow() : console.log('no onShow')");
        }
    }

    @Override
    public void onClose(String params) {
        webView.loadUrl("javascript: javaBridge.onClose ? javaBridge.onClose(" + JSONObject.quote(String.valueOf(params)) + ") : console.log('no onClose');");
    }

    @Override
    public void injectParams(String params) {
        webView.loadUrl("javascript: javaBridge.injectParams( " + JSONObject.quote(String.valueOf(params)) + ")");
    }

    @Override
    public void onInject(String params) {
        String quotedParams = JSONObject.quote(String.valueOf(params));
        // The fallback parses params with JSON.parse, so params must be JSON text; null becomes
        // the string null and parses to null.
        webView.loadUrl("javascript:javaBridge.onInject ? javaBridge.onInject( " + quotedParams + ") : function(){ console.log('no onInject'); javaBridge.javaParams=JSON.parse(" + quotedParams + "); }()");
    }

    @Override
    public void onEvent(String name, String params) {
        // params goes in without quoting, so it must already be a valid JavaScript expression such
        // as a JSON object.
        webView.loadUrl("javascript: javaBridge.onEvent ? javaBridge.onEvent(" + JSONObject.quote(String.valueOf(name)) + ", " + params + ") : console.log('no onClose');");
    }
}
