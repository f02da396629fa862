package valnovex.personalaccounting.others;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Builds the periods (pages) of the start screen and the widgets from the current period type of
 * Settings and its first day of the week and of the month.
 */
public class PageItemsHolder {

    private static PageItemsHolder sPageItemsHolder;

    private final Context mContext;

    private PageItemsHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    public static PageItemsHolder get(Context context) {
        if (Utils.isNull(sPageItemsHolder)) {
            sPageItemsHolder = new PageItemsHolder(context);
        }
        return sPageItemsHolder;
    }

    /**
     * The period of the current period type that contains the date. A week starts on the
     * Settings first day of the week (a Calendar day, 1 = Sunday); a month starts on the first day
     * of the month, and a quarter, half year or year on that day of its first month. ALL runs
     * from the beginning up to the end of the date's day; CUSTOM_PERIOD is the selected period
     * of Settings, whatever the date.
     */
    public PageItemContent getPageItemByDate(Date date) {
        return getPageItemByDate(date, Utils.coalesce(Settings.get(mContext).getCurrentPeriodType(), Settings.PeriodTypes.MONTH));
    }

    /**
     * The period of the given type that contains the date, by the rules above (the budgets'
     * periods).
     */
    public PageItemContent getPageItemByDate(Date date, Settings.PeriodTypes periodType) {
        Settings settings = Settings.get(mContext);
        Calendar from = getDayStart(date);
        Calendar to = (Calendar) from.clone();
        switch (periodType) {
            case WEEK:
                int daysAfterWeekStart = (from.get(Calendar.DAY_OF_WEEK) - settings.getFirstDayOfWeek() + 7) % 7;
                from.add(Calendar.DAY_OF_MONTH, -daysAfterWeekStart);
                to = (Calendar) from.clone();
                to.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case MONTH:
                setMonthsPeriod(from, to, 1, settings.getFirstDayOfMonth());
                break;
            case QUARTER:
                setMonthsPeriod(from, to, 3, settings.getFirstDayOfMonth());
                break;
            case HALF_YEAR:
                setMonthsPeriod(from, to, 6, settings.getFirstDayOfMonth());
                break;
            case YEAR:
                setMonthsPeriod(from, to, 12, settings.getFirstDayOfMonth());
                break;
            case ALL:
                from.setTimeInMillis(0);
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case CUSTOM_PERIOD:
                from = getDayStart(settings.getSelectedPeriodDateFrom());
                to = getDayStart(settings.getSelectedPeriodDateTo());
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
            default: // DAY
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        Date dateFrom = from.getTime();
        Date dateTo = new Date(to.getTimeInMillis() - 1);
        return new PageItemContent(dateFrom, dateTo, getPeriodTitle(periodType, dateFrom, dateTo));
    }

    /**
     * Sets from and to to the period of monthsCount months, starting on firstDayOfMonth, that
     * contains from. The periods are aligned to the year: a quarter starts in January, April,
     * July or October.
     */
    private static void setMonthsPeriod(Calendar from, Calendar to, int monthsCount, int firstDayOfMonth) {
        if (from.get(Calendar.DAY_OF_MONTH) < firstDayOfMonth) {
            from.add(Calendar.MONTH, -1);
        }
        from.set(Calendar.DAY_OF_MONTH, firstDayOfMonth);
        from.add(Calendar.MONTH, -(from.get(Calendar.MONTH) % monthsCount));
        to.setTimeInMillis(from.getTimeInMillis());
        to.add(Calendar.MONTH, monthsCount);
    }

    public static Calendar getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.resetTimeToDateStart(date));
        return calendar;
    }

    private static String getPeriodTitle(Settings.PeriodTypes periodType, Date dateFrom, Date dateTo) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        switch (periodType) {
            case DAY:
                return dateFormat.format(dateFrom);
            case ALL:
                return "… – " + dateFormat.format(dateTo);
            default:
                return dateFormat.format(dateFrom) + " – " + dateFormat.format(dateTo);
        }
    }
}
