/*
 * Gives the name to show for the language setting. It returns the system-language text when
 * nothing or that text is stored, else the language's own name, capitalized.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;

import java.util.Locale;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

public class LanguageUtils {

    /**
     * The chosen language's own name, or "system language" when the device's is followed.
     */
    public static String getCurrentDisplayLanguage(Context context) {
        String language = Settings.get(context).getLanguage();
        if (StringUtils.isNullOrBlank(language) || language.equals(context.getString(R.string.system_language)))
            return context.getString(R.string.system_language);
        // For the tag "en" this yields "English".
        Locale locale = Locale.forLanguageTag(language);
        return StringUtils.capitalize(locale.getDisplayLanguage(locale));
    }

}
