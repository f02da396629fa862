package com.google.android.gms.auth.api.signin;

/**
 * STAND-IN for Google's signed-in account (see GoogleSignIn): the local account and its token.
 */
public class GoogleSignInAccount {

    private final String mDisplayName;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String displayName, String email, String idToken) {
        mDisplayName = displayName;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

}
