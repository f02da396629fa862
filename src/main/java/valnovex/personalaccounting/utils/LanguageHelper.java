/*
 * Shows a single-choice dialog of languages, with the system-language entry first and each shipped
 * tag after it, titled in its own language. The row matching the stored setting starts checked.
 * Picking a row stores its value, applies the locale at once and then notifies the optional
 * callback. Cancel leaves everything unchanged.
 */
package valnovex.personalaccounting.utils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

/**
 * Lets the user pick the app's language among those it has texts for.
 */
public class LanguageHelper {

    /** Language tags the app ships texts for. */
    private static final String[] LANGUAGES = {"en"};

    public interface OnCallback {
        void OnCompleted();
    }

    public static void selectLanguage(FragmentActivity activity, OnCallback callback) {
        String systemLanguage = activity.getString(R.string.system_language);
        String[] values = new String[LANGUAGES.length + 1];
        String[] titles = new String[LANGUAGES.length + 1];
        // Index 0 stores the system-language text itself as the value, which LocaleHelper treats
        // like an empty setting and so follows the device.
        values[0] = systemLanguage;
        titles[0] = systemLanguage;
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = Locale.forLanguageTag(LANGUAGES[i]);
            values[i + 1] = LANGUAGES[i];
            titles[i + 1] = StringUtils.capitalize(locale.getDisplayLanguage(locale));
        }
        String current = Settings.get(activity).getLanguage();
        // Stays 0 when the stored value matches no entry, such as an empty setting, so the system
        // row is checked.
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current))
                checked = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_language)
                .setSingleChoiceItems(titles, checked, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    Settings.get(activity).setLanguage(values[which]);
                    LocaleHelper.applyLocale(activity);
                    if (!Utils.isNull(callback))
                        callback.OnCompleted();
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        UIUtils.showDialog(dialog);
    }

}
