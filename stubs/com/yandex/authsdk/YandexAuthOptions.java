package com.yandex.authsdk;

import android.content.Context;

/**
 * STAND-IN for the Yandex auth SDK's options (the SDK is not served). It carries nothing.
 */
public class YandexAuthOptions {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder enableLogging() {
            return this;
        }

        public YandexAuthOptions build() {
            return new YandexAuthOptions();
        }
    }
}
