package com.renlanix.sdk.widget;

interface WebEventListener {
    void onFinishedLoading();
    void onForwarded();
    void onDone();
    void onNoAdAvailable();
    void onError();
}
