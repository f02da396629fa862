/*
 * Resolves the locale from the language setting and pushes it into the JVM default and the
 * application resources. It can also build a separate configuration to read one string in another
 * locale without changing the app.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import valnovex.personalaccounting.Settings;

public class LocaleHelper {

    /**
     * The locale of the language chosen in Settings, or the device's when none is chosen.
     */
    public static Locale getCurrentLocale(Context context) {
        String language = Settings.get(context).getLanguage();
        if (StringUtils.isNullOrBlank(language) || language.equals(context.getString(valnovex.personalaccounting.R.string.system_language)))
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        return Locale.forLanguageTag(language);
    }

    public static Configuration getConfigurationByLocale(Locale locale, Context context) {
        // Copies the current configuration so only the locale differs and the context's own
        // configuration is left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return configuration;
    }

    public static String getStringByConfiguration(int stringResId, Configuration configuration, Context context) {
        return context.createConfigurationContext(configuration).getString(stringResId);
    }

    /**
     * Makes the app's resources and default locale follow the chosen language.
     */
    public static void applyLocale(Context context) {
        Locale locale = getCurrentLocale(context);
        // Setting the default also changes formatting done with default-locale formatters such as
        // DateFormat.
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = getConfigurationByLocale(locale, context);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}
