package com.yandex.authsdk;

/**
 * STAND-IN for the login options of the Yandex auth SDK (com.yandex.android:authsdk), which is not
 * served here. It carries nothing: the sign-in it would start always fails (see
 * valnovex.personalaccounting.sync.yandex.YandexAuth).
 */
public class YandexAuthLoginOptions {
}
