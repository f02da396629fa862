/*
 * revokeAccess here just signs out, while Google's client also revokes the granted access.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * STAND-IN for Google's sign-in client (see GoogleSignIn).
 */
public class GoogleSignInClient {

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, GoogleSignIn.SignInActivity.class);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(mContext);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }

}
