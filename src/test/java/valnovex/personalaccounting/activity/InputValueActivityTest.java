/*
 * Robolectric tests that drive the transaction input screen the way a user does and then read back
 * what it saved. Each test builds InputValueActivity from its own intent, picks an article in the
 * "Article" dialog, types an amount and presses OK, then checks whether the activity finished and
 * what the Transactions table holds. The table is read in id order through the helpers
 * transactions() and row(), which turn each row into one pipe-joined string, so a single equality
 * covers every saved column. Amounts are compared as whole cents, so 1000.50 typed becomes 100050.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;

/**
 * Entering a transaction: income and expense from an account's row, and editing a saved one.
 */
public class InputValueActivityTest extends AppTestBase {

    /**
     * Builds and sets up the input screen for today's date in calculator mode; inputType and
     * accountId start a new entry, while a transactionId with both left null opens that saved
     * transaction for editing.
     */
    private FragmentActivity input(InputValueFragment.InputType inputType, Integer accountId, Long transactionId) {
        return Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(inputType, accountId, new Date(),
                null, null, null, transactionId, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
    }

    /** Clicks the clickable view that holds the text; false when no view shows it. */
    public static boolean clickText(View view, String text) {
        // Depth-first search that stops at the first view whose text matches exactly, so with
        // duplicate texts only the earliest one in child order is clicked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            // The matching TextView is often just a label inside a row, so it climbs to the
            // nearest ancestor that has a click listener and clicks that instead.
            while (!clickable.hasOnClickListeners())
                clickable = (View) clickable.getParent();
            clickable.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /** Picks the article or sub-article of that name in the article dialog. */
    private static void pickArticle(FragmentActivity activity, String name) {
        activity.findViewById(R.id.article_text_view).performClick();
        idle();
        // The dialog is looked up by the tag the input screen shows it under, after idle() has let
        // the click's fragment transaction run.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Article");
        RecyclerView list = dialog.requireView().findViewById(R.id.articles_recycler_view);
        // The article list is long, so it is laid out at a large size to get every row bound as a
        // child; otherwise clickText could not reach rows further down.
        layOut(list, 40000);
        assertTrue(clickText(list, name));
        idle();
    }

    /**
     * Sets the text directly, then clicks OK and waits for the save and finish to run.
     */
    private static void ok(Activity activity, String amount) {
        ((EditText) activity.findViewById(R.id.amount_edit_text)).setText(amount);
        activity.findViewById(R.id.ok_frame).performClick();
        idle();
    }

    private Cursor transactions() {
        return DbSchemaHelper.get(context()).getOperationDatabase().rawQuery(
                "select direction, account_id, article_id, sub_article_id, curr_id, amount_original, amount, comment from Transactions order by id", null);
    }

    private static String row(Cursor c) {
        // Column order matches the select in transactions():
        // direction|account|article|sub-article, or "-" when null|currency|original
        // amount|amount|comment. A null comment prints as "null".
        return c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + (c.isNull(3) ? "-" : c.getInt(3)) + "|"
                + c.getString(4) + "|" + c.getLong(5) + "|" + c.getLong(6) + "|" + c.getString(7);
    }

    @Test
    public void incomeAndExpenseAreSavedInTheAccountCurrencyAndTheBaseCurrency() {
        // Account 1's currency serves as the base currency, and the second currency is picked so
        // that it always differs from it.
        String base = AccountDbHelper.get(context()).getAccountById(1).getCurrID();
        String other = "EUR".equals(base) ? "USD" : "EUR";
        // account 2 in another currency, with a rate of 1.1 base units per unit
        Account account2 = AccountDbHelper.get(context()).getAccountById(2);
        account2.setCurrID(other);
        AccountDbHelper.get(context()).update(account2);
        // The rate is dated a day back so that it already applies to today's posting; 250 in the
        // other currency is then 25000 cents, times 1.1, giving 27500 in the base.
        DbSchemaHelper.get(context()).getOperationDatabase().execSQL("insert into Rates(posting_date, curr_id_from, curr_id_to, amount) values (?, ?, ?, ?)",
                new Object[]{new Date().getTime() - 24 * 3600_000L, other, base, 1.1});

        // Income on account 1, which is in the base currency, so both amounts should come out
        // equal.
        FragmentActivity income = input(InputValueFragment.InputType.INCOME, 1, null);
        pickArticle(income, context().getString(R.string.article_salary));
        ((EditText) income.findViewById(R.id.comment_edit_text)).setText("May");
        ok(income, "1000.50");
        assertTrue(income.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(income).getResultCode());

        // The first sub-article of article 14 is used for the expense so the sub-article id column
        // gets a value.
        ArticleSub food = ArticleDbHelper.get(context()).getArticleById(14).getSubArticles().get(0);
        FragmentActivity expense = input(InputValueFragment.InputType.OUTCOME, 2, null);
        // The currency label follows the chosen account, here account 2 after its currency change.
        assertEquals(other, ((TextView) expense.findViewById(R.id.currency_text_view)).getText().toString());
        pickArticle(expense, food.getName());
        ok(expense, "250");
        assertTrue(expense.isFinishing());

        try (Cursor c = transactions()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // 1000.50 is stored as 100050 in both amount columns; article 29 carries no
            // sub-article.
            assertEquals(DbSchema.INCOME + "|1|29|-|" + base + "|100050|100050|May", row(c));
            c.moveToNext();
            // The original amount stays in the account's currency (25000), while the amount is
            // converted at 1.1 (27500).
            assertEquals(DbSchema.OUTCOME + "|2|14|" + food.getID() + "|" + other + "|25000|27500|null", row(c));
        }
    }

    @Test
    public void okWithoutAnAmountSavesNothing() {
        FragmentActivity income = input(InputValueFragment.InputType.INCOME, 1, null);
        pickArticle(income, context().getString(R.string.article_salary));
        // An empty amount must keep the screen open, mark the field with an error and write no
        // row.
        ok(income, "");
        assertFalse(income.isFinishing());
        assertNotNull(((EditText) income.findViewById(R.id.amount_edit_text)).getError());
        try (Cursor c = transactions()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void theAmountTakesNoSignAndAnAmountBelowZeroIsRefused() {
        FragmentActivity expense = input(InputValueFragment.InputType.OUTCOME, 1, null);
        pickArticle(expense, context().getString(R.string.article_food));
        EditText amount = expense.findViewById(R.id.amount_edit_text);
        // Keys pass through the field's key handling, which drops the minus and keeps the 5.
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertEquals("5", amount.getText().toString());
        // setText skips that key handling, so here the check on OK is the one that must refuse -5.
        ok(expense, "-5");
        assertFalse(expense.isFinishing());
        assertNotNull(amount.getError());
        try (Cursor c = transactions()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void hiddenAccountsAreNotOffered() {
        // Once account 2 is hidden, only account 1 is left in the account spinner.
        FinanceHelper.hideAccount(AccountDbHelper.get(context()).getAccountById(2), context());
        Spinner accounts = input(InputValueFragment.InputType.INCOME, 1, null).findViewById(R.id.account_spinner);
        assertEquals(1, accounts.getCount());
        assertEquals(Integer.valueOf(1), ((Account) accounts.getItemAtPosition(0)).getID());
    }

    @Test
    public void editingATransactionUpdatesItsRow() {
        // A 250.00 expense is written straight to the database, so the test needs no screen to
        // create it.
        Transaction transaction = new Transaction();
        transaction.setDirection(DbSchema.OUTCOME);
        transaction.setAccountID(1);
        transaction.setArticleID(14);
        transaction.setCurrID(AccountDbHelper.get(context()).getAccountById(1).getCurrID());
        transaction.setPostingDate(new Date());
        transaction.setAmount(25000);
        transaction.setAmountOriginal(25000);
        long id = TransactionDbHelper.get(context()).insert(transaction);

        FragmentActivity edit = input(null, null, id);
        // The stored 25000 cents reappear as "250.00", with two decimals.
        assertEquals("250.00", ((EditText) edit.findViewById(R.id.amount_edit_text)).getText().toString());
        assertEquals(ArticleDbHelper.get(context()).getArticleById(14).getName(),
                ((TextView) edit.findViewById(R.id.article_text_view)).getText().toString());
        ok(edit, "300");
        assertTrue(edit.isFinishing());

        try (Cursor c = transactions()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Still one row, now at 30000 in both columns, so the edit updates the row instead of
            // adding a new one.
            assertEquals(DbSchema.OUTCOME + "|1|14|-|" + transaction.getCurrID() + "|30000|30000|null", row(c));
        }
    }
}
