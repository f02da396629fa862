package valnovex.personalaccounting.utils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getShortTimeSimpleFormatted(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * The date with its weekday, for example "Fri, 10 May 2024".
     */
    public static String getDateWithDayOfWeekFormatted(Date date) {
        return new SimpleDateFormat("EEE, ", Locale.getDefault()).format(date) + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * The same day at 00:00:00.000.
     */
    public static Date resetTimeToDateStart(Date date) {
        return setTimeOfDay(date, 0, 0, 0, 0);
    }

    /**
     * The same day at 23:59:59.999; null stays null.
     */
    public static Date resetTimeToDateEnd(Date date) {
        if (Utils.isNull(date))
            return null;
        return setTimeOfDay(date, 23, 59, 59, 999);
    }

    private static Date setTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    /**
     * The weekday names in java.util.Calendar order, Sunday (1) to Saturday (7).
     */
    public static String[] getWeekdayTitles() {
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        String[] result = new String[7];
        System.arraycopy(weekdays, Calendar.SUNDAY, result, 0, 7);
        return result;
    }

    /**
     * The name of a java.util.Calendar weekday (1 = Sunday .. 7 = Saturday).
     */
    public static String getWeekdayTitleByIndex(Integer index) {
        return DateFormatSymbols.getInstance().getWeekdays()[index];
    }

    /**
     * The date in the short form of the default locale (as the CSV files hold it).
     */
    public static String getShortDateFormatted(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Reads a date written by getShortDateFormatted; throws ParseException on anything else.
     */
    public static Date parseDate(String value) throws ParseException {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        dateFormat.setLenient(false);
        return dateFormat.parse(value);
    }

    /**
     * The date as the exchange-rate service reads and answers it: yyyy-MM-dd.
     */
    public static String getDateRestApiFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

}
