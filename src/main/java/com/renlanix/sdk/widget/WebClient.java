package com.renlanix.sdk.widget;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlanix.sdk.Log;
import com.renlanix.sdk.Renlanix;

import org.json.JSONException;
import org.json.JSONObject;

class WebClient extends WebViewClient {
    private static final String TAG = WebClient.class.getSimpleName();
    private String onPageStartedUrl;
    private boolean ignoreCallbacks = false;

    private WebEventListener webEvent;

    public WebClient(WebEngine web, WebEventListener onWebEvent) {
        webEvent = onWebEvent;
        web.setWebChromeClient(webChromeClient);
    }
    private WebChromeClient webChromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            Log.d(TAG, "onProgressChanged " + progress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("Console.log", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && !ignoreCallbacks) {
                ignoreCallbacks = true;
                webEvent.onError();
            }
            return true;
        }

        @Override
        public void onConsoleMessage(
                String message, int lineNumber, String sourceID) {
            Log.d("Console.log", message);
            if (message.toLowerCase().contains("error")) {
                ignoreCallbacks = true;
                webEvent.onError();
            }
        }

    };

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = false;
        Log.d(TAG, "shouldOverrideUrl? " + url);
        if (url.matches("^market://.*") || url.matches("^https://play\\.google\\.com.*") || url.matches("^http://play\\.google\\.com.*")) {
            Log.d(TAG, "shouldOverrideUrl branch 0 - default " + url);
            Util.openGooglePlay(view.getContext(), url);
            webEvent.onDone();
            ret = true;
        } else {
            if (url.contains(Renlanix.URL)) {
                Log.d(TAG, "shouldOverrideUrl branch 2 - " + Renlanix.URL + " " + url);
            } else {
                webEvent.onForwarded();
                Log.d(TAG, "shouldOverrideUrl branch 3 - onForwarded gets called " + url);
            }
            ret = false;
        }
        return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (url.startsWith(Renlanix.URL)) {
            ignoreCallbacks = false;
        }
        Log.d(TAG, "onPageStarted " + url + " in view " + view.getUrl());
        onPageStartedUrl = url;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d(TAG, "onLoadResource " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "onPageFinished " + url);

        // check that the bridge (javaBridge) is defined before injecting
        if (!ignoreCallbacks && url.startsWith(Renlanix.URL)
                && !url.startsWith(Renlanix.URL + Renlanix.Units.AD_UNIT_TEST_DEV)) {
            if (url.equals(onPageStartedUrl)) {
                final WebEngine jsWebView = (WebEngine) view;
                jsWebView.getJsEngine().execJs("typeof javaBridge !== 'undefined'", new WebJs.WebRun() {
                    public void run(String data) {
                        if (data.equals("true")) {// javaBridge is defined, proceed
                            jsWebView.getJsEngine().extractCreativeConfigFromJs(new WebJs.WebRun() {
                                public void run(String rawConfig) {
                                    try {
                                        JSONObject config = new JSONObject(rawConfig);
                                        jsWebView.getJsEngine()
                                                .setCreativeConfig(config);
                                        onInject(jsWebView);
                                        jsWebView.getJsEngine().onEvent("custom test event", "{bool:true}");
                                        ignoreCallbacks = true;
                                        webEvent.onFinishedLoading();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ignoreCallbacks = true;
                                        webEvent.onError();
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG, "no ad available");
                            ignoreCallbacks = true;
                            webEvent.onNoAdAvailable();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e("onReceivedError " + failingUrl + description + errorCode);
        view.stopLoading();
        ignoreCallbacks = true;
        webEvent.onError();
    }

    private void onInject(WebEngine view) {
        try {
            String jsonParams = Util
                    .buildJavaParams(view.getContext(),
                            view.getJsEngine().getCreativeConfig()).toString();
            view.getJsEngine()
                    .onInject(jsonParams);
        } catch (Exception e) {
            e.printStackTrace();
            ignoreCallbacks = true;
            webEvent.onError();
        }
    }
}
