package com.yandex.authsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Yandex auth SDK 2.x entry (the SDK is not served): the login intent opens the local sign-in
 * screen (YandexAuthActivity), and extractToken reads the token from its answer.
 */
public class YandexAuthSdk {

    private final Context mContext;

    public YandexAuthSdk(Context context, YandexAuthOptions options) {
        mContext = context;
    }

    public Intent createLoginIntent(YandexAuthLoginOptions options) {
        return new Intent(mContext, YandexAuthActivity.class);
    }

    /** The token of a sign-in that ended with RESULT_OK, else null. */
    public YandexAuthToken extractToken(int resultCode, Intent data) throws YandexAuthException {
        String token = data == null ? null : data.getStringExtra(YandexAuthActivity.EXTRA_TOKEN);
        return resultCode == Activity.RESULT_OK && token != null ? new YandexAuthToken(token) : null;
    }

    /** The accounts signed in on this device: the SDK keeps none, the app keeps the token. */
    public List<YandexAuthToken> getAccounts() throws YandexAuthException {
        return new ArrayList<>();
    }
}
