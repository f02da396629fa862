/*
 * The builder here ignores the requested scopes and email, which Google's records.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * STAND-IN for Google's sign-in options (see GoogleSignIn); the local account needs none.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }

}
