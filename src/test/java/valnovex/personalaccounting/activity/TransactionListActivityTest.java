/*
 * Checks the current account's transaction list: rows come from the database filtered by account
 * and period, each row's text is flattened into one string, and a tap opens the input screen,
 * whose result the test hands back by hand. insert, rows and row are package-visible and reused by
 * the photo, tag and receipt tests. There, rows serves for any RecyclerView: tag dialogs, app
 * choosers, receipt lines and budgets.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.DateUtils;

/**
 * The transaction list: an account's rows of the period, and editing one from the list.
 */
public class TransactionListActivityTest extends AppTestBase {

    /**
     * Amounts are in hundredths, as the list shows 25000 as -250.00. The currency comes from the
     * account, and the original amount equals the amount. The method returns the id that
     * TransactionDbHelper gives the new row.
     */
    public static long insert(Context context, int direction, int accountId, int articleId, Integer subArticleId, long amount, Date date, String comment) {
        Transaction transaction = new Transaction();
        transaction.setDirection(direction);
        transaction.setAccountID(accountId);
        transaction.setArticleID(articleId);
        transaction.setSubArticleID(subArticleId);
        transaction.setCurrID(AccountDbHelper.get(context).getAccountById(accountId).getCurrID());
        transaction.setPostingDate(date);
        transaction.setAmount(amount);
        transaction.setAmountOriginal(amount);
        transaction.setComment(comment);
        return TransactionDbHelper.get(context).insert(transaction);
    }

    /**
     * Lays the list out tall enough for the tests' rows before reading its children, since
     * RecyclerView only creates views for rows it has laid out.
     */
    static List<View> rows(RecyclerView list) {
        layOut(list, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row's article, sub-article (when shown), date, comment (when shown) and amount, joined by "|". */
    static String row(View row) {
        StringBuilder text = new StringBuilder(text(row, R.id.list_item_article_text_view));
        // Hidden parts are skipped, so a row without a sub-article has no field for it. The income
        // row, for example, flattens to article, date, "May" and "+1,000.50".
        if (row.findViewById(R.id.sub_article_frame).getVisibility() == View.VISIBLE)
            text.append("|").append(text(row, R.id.list_item_sub_article_text_view));
        text.append("|").append(text(row, R.id.list_item_posting_date_text_view));
        if (row.findViewById(R.id.list_item_comment_text_view).getVisibility() == View.VISIBLE)
            text.append("|").append(text(row, R.id.list_item_comment_text_view));
        return text.append("|").append(text(row, R.id.list_item_amount_text_view)).toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenMenuListsTheAccountsRowsOfThePeriodAndATapEditsOne() throws Exception {
        Settings.get(context()).setWelcomeFinished(true);
        // Account 1 is made current, so the list opens on it. Of the four rows inserted below, the
        // account-2 row and last year's row must stay out of the list.
        Settings.get(context()).setCurrentAccount(1);
        Date now = new Date();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        ArticleSub food = ArticleDbHelper.get(context()).getArticleById(14).getSubArticles().get(0);
        insert(context(), DbSchema.INCOME, 1, 29, null, 100050, now, "May");
        insert(context(), DbSchema.OUTCOME, 1, 14, food.getID(), 25000, now, null);
        insert(context(), DbSchema.OUTCOME, 2, 14, null, 1000, now, null);            // another account
        insert(context(), DbSchema.OUTCOME, 1, 14, null, 2000, lastYear.getTime(), null); // another period

        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_transactions_item));
        Activity list = startNext(start);
        assertTrue(list instanceof TransactionListActivity);
        assertEquals(AccountDbHelper.get(context()).getAccountById(1).getName(), text(list.findViewById(R.id.top_toolbar), R.id.title_text_view));

        String date = DateUtils.getShortDateFormatted(now);
        String foodName = ArticleDbHelper.get(context()).getArticleById(14).getName();
        RecyclerView recycler = list.findViewById(R.id.transaction_recycler_view);
        List<View> rows = rows(recycler);
        // Only the two rows of this account and period are listed: the expense with its
        // sub-article and no comment, then the income with its comment. Outcomes get "-" and
        // incomes "+", and 100050 shows as +1,000.50.
        assertEquals(2, rows.size());
        assertEquals(foodName + "|" + food.getName() + "|" + date + "|-250.00", row(rows.get(0)));
        assertEquals(context().getString(R.string.article_salary) + "|" + date + "|May|+1,000.50", row(rows.get(1)));

        // The tap only records a start of InputValueActivity. The test builds that activity from
        // the recorded intent and passes its result back with receiveResult.
        rows.get(0).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(InputValueActivity.class, request).setup().get();
        ((EditText) edit.findViewById(R.id.amount_edit_text)).setText("300");
        // With the amount typed as 300, saving replaces 250.00 on the row.
        edit.findViewById(R.id.ok_frame).performClick();
        idle();
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        // rows is called again because the list rebinds after the result, so the views read
        // earlier are stale.
        assertEquals(foodName + "|" + food.getName() + "|" + date + "|-300.00", row(rows(recycler).get(0)));
    }
}
