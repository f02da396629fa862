package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.oauth.DbxCredential;

import java.util.UUID;

/**
 * STAND-IN for Dropbox's sign-in screen (its real flow needs Dropbox's app or web page): it signs the one local
 * account in at once with a fresh token, which Auth.getDbxCredential then hands over, and finishes.
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.sCredential = new DbxCredential(UUID.randomUUID().toString());
        finish();
    }
}
