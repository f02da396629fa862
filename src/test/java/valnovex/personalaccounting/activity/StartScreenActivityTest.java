/*
 * Runs the first-run welcome and the start screen the way a new user meets them. A start screen
 * built before the welcome is finished opens WelcomeActivity, whose choices are written to
 * Settings, the accounts and Transactions. The tests go through the real views and dialogs, pass
 * the welcome's result back to the start screen by hand with receiveResult, and read the database
 * directly to check what was stored.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.BaseFragment;

/**
 * The start and the first-run welcome, as a new user runs them.
 */
public class StartScreenActivityTest extends AppTestBase {

    @Test
    public void firstRunWelcomeWritesOpeningBalancesAndStartScreenShowsThem() throws Exception {
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Because the welcome is not yet finished, the start screen opens WelcomeActivity next.
        FragmentActivity welcome = (FragmentActivity) startNext(start);
        assertTrue(welcome instanceof WelcomeActivity);

        // base currency: EUR from the dialog
        welcome.findViewById(R.id.currency_frame).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("BaseCurrency");
        Spinner spinner = dialog.requireView().findViewById(R.id.select_currency_spinner);
        // The spinner's items are LocalCurrency objects. The loop selects the one whose ID is EUR;
        // if none matches, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("EUR".equals(((LocalCurrency) spinner.getItemAtPosition(i)).getID()))
                spinner.setSelection(i);
        }
        dialog.requireView().findViewById(R.id.ok_frame).performClick();
        idle();
        // Confirming the base currency changes account 1's currency and the currency label shown
        // for account 2.
        assertEquals("EUR", AccountDbHelper.get(context()).getAccountById(1).getCurrID());
        assertEquals("EUR", ((TextView) welcome.findViewById(R.id.account2_currency_text_view)).getText().toString());

        ((EditText) welcome.findViewById(R.id.account1_amount_edit_text)).setText("1,000.50");
        ((EditText) welcome.findViewById(R.id.account2_amount_edit_text)).setText("250");
        // Amounts are stored in hundredths and the text may carry a grouping comma: "1,000.50"
        // becomes 100050 and "250" becomes 25000.
        welcome.findViewById(R.id.apply_frame).performClick();

        // Applying finishes the welcome with RESULT_OK, asks for a restart, and marks the welcome
        // finished.
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(shadowOf(welcome).getResultIntent().getBooleanExtra(BaseFragment.EXTRA_NEED_RESTART, false));
        assertTrue(Settings.get(context()).isWelcomeFinished());
        try (Cursor c = DbSchemaHelper.get(context()).getOperationDatabase().rawQuery(
                "select account_id, direction, article_id, amount, curr_id from Transactions order by account_id", null)) {
            // There is one transaction per account, both with direction 1 and article 36, read in
            // account order.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("1|1|36|100050|EUR", c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|" + c.getString(4));
            c.moveToNext();
            assertEquals("2|1|36|25000|EUR", c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|" + c.getString(4));
        }

        // the next start shows the start screen with the period's totals of all accounts
        Activity again = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // With the welcome finished, the start screen starts no other activity.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(context().getString(R.string.all_accounts), ((TextView) again.findViewById(R.id.account_title_text_view)).getText().toString());
        // 100050 + 25000 = 125050, shown as 1250.50. The pattern allows any single character or
        // none after the leading 1, so the check does not depend on the grouping separator.
        assertTrue(((TextView) again.findViewById(R.id.income_text_view)).getText().toString().matches("1.?250.50 EUR"));
        assertTrue(((TextView) again.findViewById(R.id.balance_text_view)).getText().toString().matches("1.?250.50 EUR"));
    }

    @Test
    public void pickingALanguageOnTheWelcomeOpensItAgainInThatLanguage() throws Exception {
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // The intent the start screen sent is kept, so the welcome is built from it and its result
        // is delivered against it.
        Intent asked = shadowOf(start).getNextStartedActivity();
        FragmentActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, asked).setup().get();
        welcome.findViewById(R.id.language_frame).performClick();
        idle();
        // Item 1 of the language list is English, as the last assertion shows; choosing it
        // finishes the welcome.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertTrue(welcome.isFinishing());
        shadowOf(start).receiveResult(asked, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());

        // After receiving that result, the start screen opens the welcome again, now showing
        // English.
        Activity again = startNext(start);
        assertTrue(again instanceof WelcomeActivity);
        assertEquals("English", ((TextView) again.findViewById(R.id.language_text_view)).getText().toString());
    }

    @Test
    public void backOnWelcomeFinishesItWithoutTransactions() throws Exception {
        FragmentActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Going back finishes the welcome, still marks it finished, and writes no opening
        // transaction.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertTrue(Settings.get(context()).isWelcomeFinished());
        try (Cursor c = DbSchemaHelper.get(context()).getOperationDatabase().rawQuery("select count(*) from Transactions", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void startByAccountShowsThatAccount() {
        Settings.get(context()).setWelcomeFinished(true);
        // The intent from newIntentByAccountId(2) makes the start screen show account 2's name and
        // store 2 as the current account.
        Activity start = Robolectric.buildActivity(StartScreenActivity.class,
                StartScreenActivity.newIntentByAccountId(2, context())).setup().get();
        assertEquals(AccountDbHelper.get(context()).getAccountById(2).getName(),
                ((TextView) start.findViewById(R.id.account_title_text_view)).getText().toString());
        assertEquals(Integer.valueOf(2), Settings.get(context()).getCurrentAccount());
    }
}
