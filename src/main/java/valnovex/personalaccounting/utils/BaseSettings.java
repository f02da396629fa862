/*
 * Reads and writes typed values in the app's default SharedPreferences, and reads boolean, integer
 * and string resources, all through the application context kept at construction.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Typed access to the default SharedPreferences, the same store the preference screen writes.
 */
public class BaseSettings {

    private final Context mContext;

    public BaseSettings(Context context) {
        // The application context outlives any activity, so an instance kept for a long time holds
        // on to no screen.
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, Boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without waiting.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public void setInt(String key, Integer value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public void setLong(String key, Long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Gives null when the key is missing.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * The resource getters read the app's resources, not the preferences.
     */
    public boolean getResourceBoolean(int resId) {
        return mContext.getResources().getBoolean(resId);
    }

    public int getResourceInt(int resId) {
        return mContext.getResources().getInteger(resId);
    }

    public String getResourceString(int resId) {
        return mContext.getString(resId);
    }

}
