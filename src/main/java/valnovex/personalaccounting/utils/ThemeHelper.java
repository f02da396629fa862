/*
 * Stores and applies the app's day/night choice. selectTheme lets the user pick a mode and saves
 * the ThemeModes in Settings. updateApplicationTheme maps the saved mode to an AppCompatDelegate
 * night mode, and getCurrentDisplayTheme gives its title. A mode missing from Settings is read as
 * SYSTEM, and the mode's ordinal indexes THEME_TITLES, so the enum and the array must keep the
 * same order.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

public class ThemeHelper {

    public enum ThemeModes {
        /**
         * fromInteger searches by these values, not by ordinal.
         */
        SYSTEM(0), LIGHT(1), DARK(2);

        private final int mValue;

        ThemeModes(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ThemeModes fromInteger(int value) {
            for (ThemeModes mode : values()) {
                if (mode.mValue == value)
                    return mode;
            }
            // An unknown value gives null, which callers must handle.
            return null;
        }
    }

    public static boolean isDarkThemeOn(Context context) {
        // Reads the night bit of the current configuration, which reflects the mode in effect, not
        // necessarily the one saved in Settings.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public interface OnSelectTheme {
        void onCompleted();
    }

    /**
     * Indexed by ThemeModes ordinal: SYSTEM 0, LIGHT 1, DARK 2.
     */
    private static final int[] THEME_TITLES = {R.string.theme_system, R.string.theme_light, R.string.theme_dark};

    /**
     * Lets the user pick a theme; the pick is saved in Settings, then the callback runs.
     */
    public static void selectTheme(FragmentActivity activity, OnSelectTheme callback) {
        ThemeModes[] modes = ThemeModes.values();
        String[] titles = new String[modes.length];
        for (int i = 0; i < modes.length; i++)
            titles[i] = activity.getString(THEME_TITLES[i]);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.setting_theme_type_settings)
                .setSingleChoiceItems(titles, getCurrentTheme(activity).ordinal(), (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    // Saving alone does not change the look; updateApplicationTheme has to run for
                    // the new mode to take effect.
                    Settings.get(activity).setThemeType(modes[which]);
                    if (!Utils.isNull(callback))
                        callback.onCompleted();
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        UIUtils.showDialog(dialog);
    }

    /**
     * Makes the app follow the theme saved in Settings (day, night or the system's).
     */
    public static void updateApplicationTheme(Context context) {
        switch (getCurrentTheme(context)) {
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                // SYSTEM and any other value follow the device setting.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * The title of the theme saved in Settings.
     */
    public static String getCurrentDisplayTheme(Context context) {
        return context.getString(THEME_TITLES[getCurrentTheme(context).ordinal()]);
    }

    private static ThemeModes getCurrentTheme(Context context) {
        ThemeModes mode = Settings.get(context).getThemeType();
        return Utils.isNull(mode) ? ThemeModes.SYSTEM : mode;
    }

}
