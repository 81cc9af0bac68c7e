package com.renlanix.sdk.widget;

interface WebInterface {
    void injectParams(String data);

    void onInject(String data);

    void onEvent(String type, String data);

    void onShow(String data);

    void onClose(String data);
}
