package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

/**
 * STAND-IN for Dropbox's Android sign-in (served dropbox-core-sdk 7.0.0 holds no com.dropbox.core.android, and
 * the real flow needs Dropbox's app or web page). startOAuth2PKCE starts the stand-in sign-in screen, AuthActivity;
 * getDbxCredential hands over the fresh token it made once it has run, and the app keeps it in its shared
 * preferences (Settings).
 */
public class Auth {

    static DbxCredential sCredential;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
        sCredential = null;
        context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static DbxCredential getDbxCredential() {
        return sCredential;
    }
}
