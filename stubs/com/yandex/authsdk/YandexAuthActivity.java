package com.yandex.authsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * STAND-IN for the Yandex sign-in screen (the auth SDK is not served and its sign-in needs Yandex's app or web
 * page): it signs the one local account in at once and answers RESULT_OK with a fresh token, which the app
 * keeps in its shared preferences (Settings).
 */
public class YandexAuthActivity extends Activity {

    static final String EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
        finish();
    }
}
