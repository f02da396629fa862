/*
 * Static helpers that keep scheduled transactions running. getNextPostingDate derives a row's next
 * date from its start date, period, last posting and end date, and
 * recalculateSchedulerNextPostingDates stores that date for enabled rows. Daily repeating alarms,
 * one per action and told apart by it, reach SchedulerAlarmReceiver. The receiver calls
 * postDueSchedulerTransactions to insert transactions and move the dates on, or
 * notifyDueSchedulerTransactions to send a reminder. startSchedulerAlarms always sets the posting
 * alarm and sets the two reminder alarms only while reminders are on; stopSchedulerAlarms cancels
 * all three.
 */
package valnovex.personalaccounting.scheduler;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.scheduler_transactions.SchedulerTransactionDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.Utils;

/**
 * Scheduled transactions: their next posting dates, and the daily alarms that post them (at the
 * create-transactions time) and remind of them (same day and day before, while reminders are on).
 */
public class SchedulerHelper {

    /**
     * The notification channel id, created before each reminder is shown on Android O and later.
     */
    private static final String CHANNEL_ID = "scheduler";
    /**
     * Base notification id: today's reminder uses it and tomorrow's uses it plus one, so neither
     * replaces the other.
     */
    private static final int NOTIFICATION_ID = 0x5C0;

    /**
     * Sets each enabled row's next posting date: the first date of its series after the last
     * posting, or from today on when it was never posted; none past its end date.
     */
    public static void recalculateSchedulerNextPostingDates(Context context) {
        for (SchedulerTransaction item : SchedulerTransactionDbHelper.get(context).getActiveSchedulerTransactions()) {
            if (!DbSchema.ENABLED.equals(item.getEnabled()))
                continue;
            // Recomputed from the last posting rather than from the stored next date. A null
            // result, from no start date or a date past the end date, is stored as well. Disabled
            // rows keep whatever dates they had.
            item.setNextPostingDate(getNextPostingDate(item));
            SchedulerTransactionDbHelper.get(context).updatePostingDates(item);
        }
    }

    public static void startSchedulerAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Settings settings = Settings.get(context);
        // The posting alarm is set regardless of the reminder setting.
        setDailyAlarm(alarmManager, SchedulerAlarmReceiver.ACTION_CREATE_TRANSACTIONS, settings.getSchedulerCreateTransactionsTime(), context);
        if (settings.isReminder()) {
            setDailyAlarm(alarmManager, SchedulerAlarmReceiver.ACTION_NOTIFY_SAME_DAY, settings.getSchedulerNotificationTimeSameDay(), context);
            setDailyAlarm(alarmManager, SchedulerAlarmReceiver.ACTION_NOTIFY_BEFORE_DAY, settings.getSchedulerNotificationTimeBeforeDay(), context);
        } else {
            // Cancelling works because getAlarmIntent builds an equal PendingIntent for the same
            // action.
            alarmManager.cancel(getAlarmIntent(SchedulerAlarmReceiver.ACTION_NOTIFY_SAME_DAY, context));
            alarmManager.cancel(getAlarmIntent(SchedulerAlarmReceiver.ACTION_NOTIFY_BEFORE_DAY, context));
        }
    }

    public static void stopSchedulerAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(SchedulerAlarmReceiver.ACTION_CREATE_TRANSACTIONS, context));
        alarmManager.cancel(getAlarmIntent(SchedulerAlarmReceiver.ACTION_NOTIFY_SAME_DAY, context));
        alarmManager.cancel(getAlarmIntent(SchedulerAlarmReceiver.ACTION_NOTIFY_BEFORE_DAY, context));
    }

    /**
     * Restarts the alarms (with changed times) while scheduled transactions are on.
     */
    public static void startSchedulerAlarmsIfPossible(Context context) {
        if (Settings.get(context).isSchedulerTransactions())
            startSchedulerAlarms(context);
    }

    /**
     * Posts every enabled income and expense row that is due, once per missed date, and moves its
     * dates on. Transfers are left to the transfer screen.
     */
    public static void postDueSchedulerTransactions(Context context) {
        Date now = new Date();
        for (SchedulerTransaction item : SchedulerTransactionDbHelper.get(context).getActiveSchedulerTransactions()) {
            // Disabled rows and transfers are skipped, and their dates are left unchanged.
            if (!DbSchema.ENABLED.equals(item.getEnabled()) || DbSchema.TRANSFER.equals(item.getDirection()))
                continue;
            boolean posted = false;
            // Catches up on missed dates. Each pass posts at the next date, makes it the last
            // posting and asks for the following date, stopping when that is null or later than
            // now. A monthly row from Jan 10, with last posting Jan 10 and now Mar 15, posts Feb
            // 10 and Mar 10 and leaves Apr 10 as next.
            while (!Utils.isNull(item.getNextPostingDate()) && !item.getNextPostingDate().after(now)) {
                Transaction transaction = new Transaction();
                transaction.setDirection(item.getDirection());
                transaction.setAccountID(item.getAccountID());
                transaction.setArticleID(item.getArticleID());
                transaction.setSubArticleID(item.getSubArticleID());
                transaction.setCurrID(item.getCurrID());
                // The transaction carries the scheduled date, not the moment it was actually
                // posted.
                transaction.setPostingDate(item.getNextPostingDate());
                transaction.setAmount(item.getAmount());
                transaction.setAmountOriginal(item.getAmountOriginal());
                transaction.setComment(item.getComment());
                transaction.copyTags(item);
                // Links the posted transaction back to its scheduler row.
                transaction.setSchedulerID(item.getID());
                TransactionDbHelper.get(context).insert(transaction);
                item.setLastPostingDate(item.getNextPostingDate());
                item.setNextPostingDate(getNextPostingDate(item));
                posted = true;
            }
            // Dates are saved once per row, and only if something was posted.
            if (posted)
                SchedulerTransactionDbHelper.get(context).updatePostingDates(item);
        }
    }

    /**
     * Shows one notification naming the enabled rows due in daysAhead days (0: today, where a row
     * already posted today counts too) that ask for that reminder; nothing when none is due.
     */
    public static void notifyDueSchedulerTransactions(Context context, int daysAhead) {
        Calendar day = Calendar.getInstance();
        // The time of day is kept, but isSameDay compares only the calendar date.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        List<String> names = new ArrayList<>();
        for (SchedulerTransaction item : SchedulerTransactionDbHelper.get(context).getActiveSchedulerTransactions()) {
            // Picks the reminder flag for this kind of reminder; null or DbSchema.NO turns the
            // reminder off for this row.
            Integer flag = daysAhead == 0 ? item.getNotificationSameDay() : item.getNotificationBeforeDay();
            boolean due = !Utils.isNull(item.getNextPostingDate()) && isSameDay(item.getNextPostingDate(), day);
            // the day's reminder comes after that day's posting has moved the next date on
            boolean postedToday = daysAhead == 0 && !Utils.isNull(item.getLastPostingDate()) && isSameDay(item.getLastPostingDate(), day);
            // A row qualifies when it is enabled, its flag is on, and it is either due that day
            // or, for today only, was already posted today.
            if (!DbSchema.ENABLED.equals(item.getEnabled()) || Utils.isNull(flag) || DbSchema.NO.equals(flag) || !(due || postedToday))
                continue;
            names.add(item.getName());
        }
        if (names.isEmpty())
            return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.scheduler_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.scheduler_notification_title))
                .setContentText(context.getString(daysAhead == 0 ? R.string.scheduler_notification_today
                        : R.string.scheduler_notification_tomorrow, String.join(", ", names)))
                .setAutoCancel(true);
        // Vibration follows the reminder-vibration setting.
        if (Settings.get(context).isReminderVibro())
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        notificationManager.notify(NOTIFICATION_ID + daysAhead, builder.build());
    }

    /**
     * The first date of the row's series (start date plus whole periods) after its last posting,
     * or from the start of today when it was never posted; null past the end date.
     */
    private static Date getNextPostingDate(SchedulerTransaction item) {
        if (Utils.isNull(item.getStartDate()))
            return null;
        // Midnight of today, so a never-posted row whose series date falls earlier today keeps
        // today's date. A monthly row starting Jan 1 09:00, with today Mar 15, steps through Feb 1
        // and Mar 1 to Apr 1. A row starting Mar 15 09:00 stays at Mar 15 09:00.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar next = Calendar.getInstance();
        next.setTime(item.getStartDate());
        // Each step recomputes from the start date plus a number of whole periods instead of
        // adding to the previous date, so month ends don't drift. Jan 31 plus one month is Feb 28
        // or 29 and plus two months is Mar 31, whereas adding a month to Feb 28 would give Mar 28.
        int steps = 0;
        // A never-posted row steps while its date is before today's midnight. A posted row steps
        // while its date is not after the last posting, so a date equal to the last posting is
        // passed over.
        while (Utils.isNull(item.getLastPostingDate()) ? next.before(today) : !next.getTime().after(item.getLastPostingDate())) {
            steps++;
            next.setTime(item.getStartDate());
            addPeriods(next, item, steps);
        }
        // A date on the end date itself is still allowed; only dates after it give null.
        if (!Utils.isNull(item.getEndDate()) && next.getTime().after(item.getEndDate()))
            return null;
        return next.getTime();
    }

    private static void addPeriods(Calendar calendar, SchedulerTransaction item, int count) {
        // The period value is at least 1, since null, 0 and negative values become 1, so every
        // step moves forward. A two-week period at step 3 adds 6 weeks.
        int value = Math.max(1, Utils.isNull(item.getPeriodValue()) ? 1 : item.getPeriodValue()) * count;
        // A null or unrecognised period type counts as months.
        int type = Utils.isNull(item.getPeriodType()) ? SchedulerTransaction.PERIOD_MONTH : item.getPeriodType();
        switch (type) {
            case SchedulerTransaction.PERIOD_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, value);
                break;
            case SchedulerTransaction.PERIOD_WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, value);
                break;
            case SchedulerTransaction.PERIOD_YEAR:
                calendar.add(Calendar.YEAR, value);
                break;
            default:
                calendar.add(Calendar.MONTH, value);
                break;
        }
    }

    /**
     * Compares year and day of year, both read in the default time zone.
     */
    private static boolean isSameDay(Date date, Calendar day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Repeats every day at the time of day of the given date, from its next occurrence.
     */
    private static void setDailyAlarm(AlarmManager alarmManager, String action, Date timeOfDay, Context context) {
        Calendar time = Calendar.getInstance();
        time.setTime(timeOfDay);
        Calendar trigger = Calendar.getInstance();
        // Only the hour and minute of timeOfDay are used, and seconds are zeroed. For a time of
        // 08:30, now 09:00 gives tomorrow 08:30, and now 08:00 gives today 08:30.
        trigger.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        trigger.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // A trigger equal to the current moment also moves to tomorrow.
        if (!trigger.after(Calendar.getInstance()))
            trigger.add(Calendar.DAY_OF_MONTH, 1);
        // Repeats every INTERVAL_DAY and wakes the device. Setting it again with an equal
        // PendingIntent replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                getAlarmIntent(action, context));
    }

    private static PendingIntent getAlarmIntent(String action, Context context) {
        Intent intent = new Intent(context, SchedulerAlarmReceiver.class).setAction(action);
        // All three alarms share request code 0, so the action alone tells their PendingIntents
        // apart. FLAG_UPDATE_CURRENT reuses an existing one, and FLAG_IMMUTABLE makes it
        // unchangeable.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
