/*
 * Exercises the SMS parsing rule list and the scheduler under Robolectric. Screens are opened from
 * the settings screen through SettingsActivityTest's helpers, alarms are read from the shadow
 * AlarmManager, and the scheduler's broadcast receiver is called directly with its action intents.
 * Scheduler rows are inserted straight into the SchedulerTransactions table, and the results are
 * read back from Transactions and from the shadow NotificationManager.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.personalaccounting.activity.SettingsActivityTest.click;
import static valnovex.personalaccounting.activity.SettingsActivityTest.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.scheduler.SchedulerAlarmReceiver;

/**
 * Messages and scheduler: the SMS parsing rules list, the scheduler list, its switch and alarms.
 */
public class SmsRulesAndSchedulerTest extends AppTestBase {

    private static RecyclerView list(Activity activity, int id) {
        // The list is laid out with 4000 as the size so its rows exist before they are counted or
        // read.
        RecyclerView list = activity.findViewById(id);
        layOut(list, 4000);
        return list;
    }

    private static String text(View view, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void smsRulesScreenListsTheSixSeededRules() throws Exception {
        // Both SMS permissions are granted before the rule list is reached through its settings
        // preference.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        FragmentActivity activity = settings();
        click(activity, "map_sms_parsing_rules");
        Activity rules = startNext(activity);
        assertTrue(rules instanceof SmsParsingRuleListActivity);
        RecyclerView list = list(rules, R.id.sms_parsing_rule_recycler_view);
        // Six rules are seeded. The first shows the example address, the income direction, the
        // disabled state, and the first example template as its details.
        assertEquals(6, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals(context().getString(R.string.sms_address_example) + "|" + context().getString(R.string.direction_income) + "|"
                        + context().getString(R.string.rule_disabled),
                text(first, R.id.list_item_sms_parsing_rule_title_text_view) + "|" + text(first, R.id.list_item_sms_parsing_rule_direction_text_view)
                        + "|" + text(first, R.id.list_item_sms_parsing_rule_enabled_text_view));
        assertEquals(context().getString(R.string.sms_template_example1), text(first, R.id.list_item_sms_parsing_rule_details_text_view));
    }

    @Test
    public void schedulerScreenOpensEmptyAndTheSwitchSetsAndCancelsTheAlarms() throws Exception {
        FragmentActivity activity = settings();
        click(activity, "map_scheduler_transactions_setup");
        Activity scheduler = startNext(activity);
        assertTrue(scheduler instanceof SchedulerListActivity);
        // With no scheduler rows, the empty text is visible and the list has no rows.
        assertEquals(View.VISIBLE, scheduler.findViewById(R.id.scheduler_empty_text_view).getVisibility());
        assertEquals(0, list(scheduler, R.id.scheduler_recycler_view).getChildCount());

        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The switch is checked by alarm count: the first click leaves no alarms, the second sets
        // three, and the third clears them again.
        click(activity, "map_scheduler_transactions");
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        click(activity, "map_scheduler_transactions");
        // the daily posting alarm and the two reminders (reminders are on by default)
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        // The first scheduled alarm repeats every AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarmManager).getScheduledAlarms().get(0).getIntervalMs());
        click(activity, "map_scheduler_transactions");
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void theAppPlansTheAlarmsOnStartAndTheRemindersSwitchStopsAndRestartsItsOwn() {
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Building the start screen on its own plans the three alarms.
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());

        FragmentActivity activity = settings();
        click(activity, "map_reminder_switch");
        // only the daily posting alarm stays
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // The reminders switch touches only its own alarms; turning it back on brings the count
        // back to three.
        click(activity, "map_reminder_switch");
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void theDailyAlarmPostsADueRowAndMovesItsNextDateOn() {
        // The row falls due yesterday, so a single run of ACTION_CREATE_TRANSACTIONS must post it.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, -1);
        SQLiteDatabase db = DbSchemaHelper.get(context()).getOperationDatabase();
        db.insert("SchedulerTransactions", null, monthlyRow("Rent", due, 50000));

        // The receiver is called directly, as the alarm would call it, without waiting for any
        // scheduled alarm.
        new SchedulerAlarmReceiver().onReceive(context(), new Intent(SchedulerAlarmReceiver.ACTION_CREATE_TRANSACTIONS));

        try (Cursor c = db.rawQuery("select account_id, direction, article_id, amount, posting_date from Transactions", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The posted transaction copies account 1, direction 2, article 25 and amount 50000
            // from the row, and is dated at the due time rather than the run time.
            assertEquals("1|2|25|50000|" + due.getTimeInMillis(), c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|" + c.getLong(4));
        }
        // The row moves on by one month: next_posting_date becomes the due time plus a month, and
        // last_posting_date becomes the due time itself, which is recovered by taking the month
        // back.
        due.add(Calendar.MONTH, 1);
        try (Cursor c = db.rawQuery("select next_posting_date, last_posting_date from SchedulerTransactions", null)) {
            c.moveToFirst();
            assertEquals(due.getTimeInMillis(), c.getLong(0));
            due.add(Calendar.MONTH, -1);
            assertEquals(due.getTimeInMillis(), c.getLong(1));
        }
    }

    /** A monthly expense from the start date, due then, with the same-day reminder. */
    private static ContentValues monthlyRow(String name, Calendar start, long amount) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("direction", 2);
        row.put("account_id", 1);
        row.put("article_id", 25);
        row.put("curr_id", "USD");
        row.put("amount", amount);
        row.put("amount_original", amount);
        row.put("period_type", 2);
        row.put("period_value", 1);
        // start_date and next_posting_date are both the start time, so the row is due from that
        // moment on; amount and amount_original are equal.
        row.put("start_date", start.getTimeInMillis());
        row.put("next_posting_date", start.getTimeInMillis());
        row.put("notification_same_day", 1);
        return row;
    }

    @Test
    public void theSameDayReminderAfterTheMorningPostingNamesTheRowPostedToday() {
        SQLiteDatabase db = DbSchemaHelper.get(context()).getOperationDatabase();
        Calendar today = Calendar.getInstance();
        // Only the hour is set to 0, so Rent flat falls due earlier today and is posted by the
        // morning run.
        today.set(Calendar.HOUR_OF_DAY, 0);
        db.insert("SchedulerTransactions", null, monthlyRow("Rent flat", today, 37500));
        // posted yesterday, next due next month: neither due nor posted today
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ContentValues gym = monthlyRow("Gym", yesterday, 37500);
        gym.put("last_posting_date", yesterday.getTimeInMillis());
        yesterday.add(Calendar.MONTH, 1);
        gym.put("next_posting_date", yesterday.getTimeInMillis());
        db.insert("SchedulerTransactions", null, gym);

        // Order matters here: posting runs first, so the same-day reminder finds Rent flat already
        // posted today.
        new SchedulerAlarmReceiver().onReceive(context(), new Intent(SchedulerAlarmReceiver.ACTION_CREATE_TRANSACTIONS));
        new SchedulerAlarmReceiver().onReceive(context(), new Intent(SchedulerAlarmReceiver.ACTION_NOTIFY_SAME_DAY));

        List<Notification> shown = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is shown and it names Rent flat only; Gym produces none.
        assertEquals(1, shown.size());
        assertEquals(context().getString(R.string.scheduler_notification_today, "Rent flat"),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
