package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.box.androidsdk.content.auth.BoxAuthentication;

import java.util.UUID;

import valnovex.personalaccounting.Settings;

/**
 * STAND-IN for the Box content SDK's session and its web sign-in (the SDK is not served and its sign-in needs
 * Box's web page). authenticate() signs the one local account (this machine's user) in with a fresh token, kept
 * in shared preferences, on the main looper's next turn (the real sign-in ends later) and tells the listener;
 * requests go to the cloud server address of Settings, or to Box when it is empty.
 */
public class BoxSession {

    private static final String PREFERENCES = "box_session";

    private final Context mContext;
    private BoxAuthentication.AuthListener mListener;

    public BoxSession(Context context) {
        mContext = context;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        mListener = listener;
    }

    public void authenticate(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String user = System.getProperty("user.name");
            preferences().edit().putString("token", UUID.randomUUID().toString())
                    .putString("name", user).putString("login", user + "@localhost").apply();
            if (mListener != null) {
                mListener.onAuthCreated(new BoxAuthentication.BoxAuthenticationInfo());
            }
        });
    }

    public void logout() {
        preferences().edit().clear().apply();
        if (mListener != null) {
            mListener.onLoggedOut(new BoxAuthentication.BoxAuthenticationInfo(), null);
        }
    }

    public BoxUser getUser() {
        SharedPreferences preferences = preferences();
        if (!preferences.contains("token")) {
            return null;
        }
        return new BoxUser(preferences.getString("name", null), preferences.getString("login", null));
    }

    public String getAccessToken() {
        return preferences().getString("token", "");
    }

    /** The API address and, for uploads, Box's upload host; both the local server when it is set. */
    public String getApiUrl(boolean upload) {
        String address = Settings.get(mContext).getSyncCloudServerAddress();
        if (address == null || address.isEmpty()) {
            return upload ? "https://upload.box.com/api/2.0" : "https://api.box.com/2.0";
        }
        return address + (upload ? "/api/2.0" : "/2.0");
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
