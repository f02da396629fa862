package com.yandex.authsdk;

/**
 * STAND-IN for the login options of the Yandex auth SDK (com.yandex.android:authsdk), which is not served here.
 * It carries nothing: the local sign-in (YandexAuthSdk, YandexAuthActivity) needs no option.
 */
public class YandexAuthLoginOptions {

    public static class Builder {
        public YandexAuthLoginOptions build() {
            return new YandexAuthLoginOptions();
        }
    }
}
