package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * STAND-IN for Google sign-in (play-services-auth), which needs Google's own app and pages: it
 * signs one local account in with a fresh token, kept in shared preferences. Its sign-in screen
 * (SignInActivity) does that at once and returns the account.
 */
public class GoogleSignIn {

    static final String ACCOUNT_NAME = "Local User";
    static final String ACCOUNT_EMAIL = "user@localhost";
    private static final String PREFERENCES = "google_sign_in_stand_in";
    private static final String KEY_TOKEN = "token";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String token = preferences(context).getString(KEY_TOKEN, null);
        return token == null ? null : new GoogleSignInAccount(ACCOUNT_NAME, ACCOUNT_EMAIL, token);
    }

    /**
     * The account the sign-in screen returned, or a failed task when it returned none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(KEY_TOKEN);
        if (token == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(new GoogleSignInAccount(ACCOUNT_NAME, ACCOUNT_EMAIL, token));
    }

    static void signOut(Context context) {
        preferences(context).edit().remove(KEY_TOKEN).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The sign-in screen: signs the local account in with a fresh token and returns it.
     */
    public static class SignInActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String token = UUID.randomUUID().toString();
            preferences(this).edit().putString(KEY_TOKEN, token).apply();
            setResult(RESULT_OK, new Intent().putExtra(KEY_TOKEN, token));
            finish();
        }
    }

}
