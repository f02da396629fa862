package com.yandex.authsdk;

/**
 * STAND-IN for the Yandex auth SDK's error (the SDK is not served).
 */
public class YandexAuthException extends Exception {
}
