package com.yandex.authsdk;

/**
 * STAND-IN for the Yandex auth SDK's token (the SDK is not served).
 */
public class YandexAuthToken {

    private final String mValue;

    public YandexAuthToken(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
