package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;
import java.util.UUID;

/**
 * STAND-IN for Dropbox's Android sign-in (served dropbox-core-sdk 7.0.0 holds no com.dropbox.core.android, and
 * the real flow needs Dropbox's app or web page). startOAuth2PKCE signs the one local account in at once with a
 * fresh token; getDbxCredential hands it over, and the app keeps it in its shared preferences (Settings).
 */
public class Auth {

    private static DbxCredential sCredential;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
        sCredential = new DbxCredential(UUID.randomUUID().toString());
    }

    public static DbxCredential getDbxCredential() {
        return sCredential;
    }
}
