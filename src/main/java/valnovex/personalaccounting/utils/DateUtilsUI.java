/*
 * Formats a timestamp as short date and time in the app's chosen language, falling back to the
 * device locale, rather than the JVM default.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class DateUtilsUI {

    /**
     * Date and time, short, in the app's language.
     */
    public static String getTimeStampFormattedLocale(Date date, Context context) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleHelper.getCurrentLocale(context)).format(date);
    }

}
