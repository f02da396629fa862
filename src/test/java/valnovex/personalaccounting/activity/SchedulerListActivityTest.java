/*
 * A single scenario test for scheduled transactions, following one schedule through its whole
 * life. It reaches the scheduler setup screen from the settings screen, adds a daily expense
 * through the add dialog, and sends the alarm broadcast by hand to post it. It then edits, cancels
 * an edit and deletes through the row's dialog. Each step is checked against the
 * SchedulerTransactions and Transactions tables and against the list row's texts. The steps rely
 * on one another, since every one of them works on the same single schedule row.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valnovex.personalaccounting.activity.SettingsActivityTest.click;
import static valnovex.personalaccounting.activity.SettingsActivityTest.settings;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.scheduler.SchedulerAlarmReceiver;

/**
 * Scheduled transactions: add, edit and delete on the setup screen, posting by the alarm.
 */
public class SchedulerListActivityTest extends AppTestBase {

    /**
     * Opens settings, clicks the scheduler entry and starts the activity that click launched; the
     * test calls it again later to get a fresh screen after the alarm.
     */
    private FragmentActivity setup() throws Exception {
        FragmentActivity settings = settings();
        click(settings, "map_scheduler_transactions_setup");
        return (FragmentActivity) startNext(settings);
    }

    /** The list's row views, laid out. */
    private static RecyclerView list(FragmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scheduler_recycler_view);
        // Laid out again on every call, so rows added or removed since the last call show up as
        // children.
        layOut(list, 2000);
        return list;
    }

    private static String details(FragmentActivity activity) {
        // Reads the details line of the first row, which holds the next posting date.
        return ((TextView) list(activity).getChildAt(0).findViewById(R.id.list_item_scheduler_details_text_view)).getText().toString();
    }

    /**
     * Formats the day that is today plus daysFromToday in the default locale's short date format;
     * nextDate(1) is tomorrow.
     */
    private static String nextDate(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime());
    }

    /**
     * Clicking a row opens its edit form as an AlertDialog, which is the latest dialog shown.
     */
    private static AlertDialog openRow(FragmentActivity activity) {
        list(activity).getChildAt(0).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.scheduler_amount_edit_text)).setText(amount);
        // The positive button saves, as long as the form passes its checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Cursor query(String sql) {
        return DbSchemaHelper.get(context()).getOperationDatabase().rawQuery(sql, null);
    }

    @Test
    public void aDailyExpenseAddedOnTheSetupScreenIsPostedByItsAlarmEditedAndDeleted() throws Exception {
        FragmentActivity scheduler = setup();
        scheduler.findViewById(R.id.add_scheduler_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.scheduler_name_edit_text)).setText("Coffee");
        ((Spinner) dialog.findViewById(R.id.scheduler_period_type_spinner)).setSelection(SchedulerTransaction.PERIOD_DAY);
        dialog.findViewById(R.id.scheduler_article_text_view).performClick();
        idle();
        DialogFragment articles = (DialogFragment) scheduler.getSupportFragmentManager().findFragmentByTag("Article");
        RecyclerView articleList = articles.requireView().findViewById(R.id.articles_recycler_view);
        layOut(articleList, 40000);
        // The first sub-article of article 14 is picked, the same one the posting check below
        // expects.
        String food = ArticleDbHelper.get(context()).getArticleById(14).getSubArticles().get(0).getName();
        assertTrue(InputValueActivityTest.clickText(articleList, food));
        idle();

        // no amount: refused, the form stays
        ok(dialog, "");
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.scheduler_amount_edit_text)).getError());
        try (Cursor c = query("select id from SchedulerTransactions")) {
            assertEquals(0, c.getCount());
        }

        // Amounts are kept in cents, so 4.50 is stored as 450.
        ok(dialog, "4.50");
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, scheduler.findViewById(R.id.scheduler_empty_text_view).getVisibility());
        assertEquals("Coffee", ((TextView) list(scheduler).getChildAt(0).findViewById(R.id.list_item_scheduler_title_text_view)).getText().toString());
        // A new daily schedule is due today.
        assertEquals(context().getString(R.string.scheduler_next_posting_date, nextDate(0)), details(scheduler));

        // the daily alarm, as the AlarmManager sends it
        context().sendBroadcast(new Intent(context(), SchedulerAlarmReceiver.class).setAction(SchedulerAlarmReceiver.ACTION_CREATE_TRANSACTIONS));
        idle();
        // A cross join of both tables; with one schedule, a count of 1 means exactly one
        // transaction was posted, and the first column is 1 only when that transaction points back
        // to the schedule.
        try (Cursor c = query("select t.scheduler_id = s.id, t.direction, t.article_id, t.amount_original from Transactions t, SchedulerTransactions s")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("1|2|14|450", c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getLong(3));
        }
        // The screen is opened again so the row shows the next date after posting, which has moved
        // to tomorrow.
        scheduler = setup();
        assertEquals(context().getString(R.string.scheduler_next_posting_date, nextDate(1)), details(scheduler));

        // Editing only the amount to 5 stores 500 and keeps the name and the daily period.
        ok(openRow(scheduler), "5");
        try (Cursor c = query("select name, amount_original, period_type from SchedulerTransactions")) {
            c.moveToFirst();
            assertEquals("Coffee|500|" + SchedulerTransaction.PERIOD_DAY, c.getString(0) + "|" + c.getLong(1) + "|" + c.getInt(2));
        }

        // Cancel drops the form's edits; hidden accounts are left out of the choice, the row's own stays
        AlertDialog form = openRow(scheduler);
        // An end date is picked and then the form is cancelled, so the end date must not be saved.
        form.findViewById(R.id.scheduler_end_date_text_view).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Both accounts are hidden to check which accounts the form still offers.
        for (int id : new int[]{1, 2}) {
            Account account = AccountDbHelper.get(context()).getAccountById(id);
            account.setHidden(DbSchema.HIDDEN);
            AccountDbHelper.get(context()).update(account);
        }
        form = openRow(scheduler);
        // The cancelled end date is not there, so the schedule still has no end date.
        assertEquals(context().getString(R.string.scheduler_no_end_date), ((TextView) form.findViewById(R.id.scheduler_end_date_text_view)).getText().toString());
        Spinner accounts = form.findViewById(R.id.scheduler_account_spinner);
        // The schedule's own account 1 is still selected although it is hidden, while hidden
        // account 2 is left out of the choice.
        assertEquals(1, (int) ((Account) accounts.getSelectedItem()).getID());
        for (int i = 0; i < accounts.getCount(); i++)
            assertTrue(((Account) accounts.getItemAtPosition(i)).getID() != 2);
        form.dismiss();

        // The neutral button deletes the schedule, which leaves the list empty and shows the
        // empty-state text.
        openRow(scheduler).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(View.VISIBLE, scheduler.findViewById(R.id.scheduler_empty_text_view).getVisibility());
        assertEquals(0, list(scheduler).getChildCount());
    }
}
