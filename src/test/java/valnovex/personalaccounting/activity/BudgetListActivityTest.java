/*
 * Tests the budget list as a user meets it: adding a budget with its articles through
 * BudgetChangeActivity, reading its progress, opening its transactions, pinning and deleting it.
 * Budgets and transactions are seeded straight into the database with insertBudget and
 * TransactionListActivityTest's helpers, and rows are found by the name shown in each list row.
 * Results of screens started from the list are handed back by hand with returnTo, because
 * Robolectric does not deliver them. An unpaid user meets the get-pro dialog on add, edit and
 * delete, and the totals footer toggle is saved in Settings. A last test checks that a recycled
 * row drops the history it showed for an earlier budget.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.budgets.BudgetDbHelper;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;

/**
 * Budgets: add one with its articles, its progress and transactions, pin, delete; the pro
 * gate and the totals footer.
 */
public class BudgetListActivityTest extends AppTestBase {

    /**
     * Seeds a USD budget over one article, written directly through the helper so no screen or pro
     * check is involved.
     */
    private void insertBudget(String name, int articleId) {
        Budget budget = new Budget(null);
        budget.setName(name);
        budget.setAmount(50000L);
        budget.setAmountOriginal(50000L);
        budget.setCurrID("USD");
        budget.setArticles(List.of(new ArticleSubArticleFilter(articleId)));
        BudgetDbHelper.get(context()).insert(budget);
    }

    /**
     * Reuses the transaction test's row collector on the budget RecyclerView.
     */
    private static List<View> rows(Activity list) {
        return TransactionListActivityTest.rows(list.findViewById(R.id.budget_recycler_view));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.list_item_budget_name_text_view)).getText().toString();
    }

    private static List<String> names(Activity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list))
            names.add(name(row));
        return names;
    }

    /**
     * Fails the test at once with the missing name, so later lookups never see a null row.
     */
    private static View row(Activity list, String name) {
        for (View row : rows(list)) {
            if (name.equals(name(row)))
                return row;
        }
        throw new AssertionError("no budget " + name);
    }

    /** Finishes the screen started from the list with its result, as the system would. */
    private static void returnTo(Activity list, Intent request, Activity screen) {
        shadowOf(list).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void paidMonthlyFoodBudgetShowsItsUseOpensItsTransactionsPinsAndDeletes() throws Exception {
        // Paid and with the welcome finished, so the start screen opens normally and budgets can
        // be changed.
        setPaid(true);
        Settings.get(context()).setWelcomeFinished(true);
        insertBudget("Cafe", 15);
        Date now = new Date();
        // An income on another article sits beside a 25000 outcome on article 14; only the outcome
        // is expected to count, which gives the 250.00 used checked below.
        TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 29, null, 100050, now, null);
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 25000, now, null);

        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // clickMenuItem is true only when the item exists and was handled, here by starting the
        // budget list.
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_budgets_item));
        Activity list = startNext(start);
        assertTrue(list instanceof BudgetListActivity);

        // add "Food", monthly, 1,000 on the food article
        list.findViewById(R.id.add_budget_button).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        // The change screen is built from the exact intent the list sent, so any extras it carries
        // reach the form.
        FragmentActivity change = Robolectric.buildActivity(BudgetChangeActivity.class, request).setup().get();
        ((EditText) change.findViewById(R.id.budget_name_edit_text)).setText("Food");
        ((EditText) change.findViewById(R.id.budget_amount_edit_text)).setText("1000");
        change.findViewById(R.id.budget_articles_text_view).performClick();
        idle();
        // The article picker is a dialog fragment found by its tag once the main looper has idled.
        DialogFragment articles = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag("Articles");
        String food = ArticleDbHelper.get(context()).getArticleById(14).getName();
        // Ticks only the row whose label is article 14's name, so the budget ends up with exactly
        // that article.
        for (View articleRow : TransactionListActivityTest.rows(articles.requireView().findViewById(R.id.articles_recycler_view))) {
            if (food.equals(((TextView) articleRow.findViewById(R.id.list_item_article_text_view)).getText().toString()))
                articleRow.findViewById(R.id.list_item_checkBox).performClick();
        }
        articles.requireView().findViewById(R.id.ok_frame_frame).performClick();
        idle();
        // After OK in the picker, the chosen article's name appears as the budget's article
        // summary.
        assertEquals(food, ((TextView) change.findViewById(R.id.budget_articles_text_view)).getText().toString());
        change.findViewById(R.id.ok_button).performClick();
        assertTrue(change.isFinishing());
        returnTo(list, request, change);

        // Before pinning, Cafe comes before the new Food row.
        assertEquals(List.of("Cafe", "Food"), names(list));
        View foodRow = row(list, "Food");
        // 250.00 spent of a 1,000.00 budget: 250 / 1000 = 25%, which is the text suffix and also
        // the progress bar's value.
        assertTrue(((TextView) foodRow.findViewById(R.id.list_item_progressbar_text)).getText().toString().endsWith(": 250.00 of 1,000.00 used (25.00%)"));
        assertEquals(25, ((ProgressBar) foodRow.findViewById(R.id.list_item_budget_progress)).getProgress());

        // its bar lists the food expense only
        foodRow.findViewById(R.id.progressbar_frame).performClick();
        Activity transactions = startNext(list);
        assertTrue(transactions instanceof TransactionListActivity);
        List<View> transactionRows = TransactionListActivityTest.rows(transactions.findViewById(R.id.transaction_recycler_view));
        assertEquals(1, transactionRows.size());
        // The single transaction row's text starts with the food article name and a bar separator.
        assertTrue(TransactionListActivityTest.row(transactionRows.get(0)).startsWith(food + "|"));

        row(list, "Food").findViewById(R.id.pin_button).performClick();
        idle();
        // Pinning moves Food to the top and marks its pin button selected.
        assertEquals(List.of("Food", "Cafe"), names(list));
        assertTrue(row(list, "Food").findViewById(R.id.pin_button).isSelected());

        row(list, "Food").findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(context(), R.string.ref_list_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Cafe"), names(list));
        // Deleting Food after confirmation leaves only Cafe, both on screen and in the database.
        assertEquals(1, BudgetDbHelper.get(context()).getAllBudgets().size());
    }

    @Test
    public void unpaidAddEditDeleteShowTheGetProDialogAndTheTotalsFooterToggles() throws Exception {
        // Unpaid by default; Cafe exists so that the edit and delete paths have a row to act on.
        insertBudget("Cafe", 15);
        Activity list = Robolectric.buildActivity(BudgetListActivity.class).setup().get();
        String getPro = context().getString(R.string.get_pro_message);

        list.findViewById(R.id.add_budget_button).performClick();
        assertEquals(getPro, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the row header, which is the edit path, is also gated.
        row(list, "Cafe").findViewById(R.id.budget_header_frame).performClick();
        assertEquals(getPro, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        row(list, "Cafe").findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(context(), R.string.ref_list_menu_delete);
        assertEquals(getPro, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // None of the three gated actions started a screen or removed the budget.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(1, BudgetDbHelper.get(context()).getAllBudgets().size());

        // The footer starts visible; each toggle flips it, and hiding it also clears the saved
        // setting.
        View totals = list.findViewById(R.id.bottom_totals_frame);
        assertEquals(View.VISIBLE, totals.getVisibility());
        list.findViewById(R.id.show_hide_totals_button).performClick();
        assertEquals(View.GONE, totals.getVisibility());
        assertEquals(false, Settings.get(context()).isShowTotalsBudgetList());
        list.findViewById(R.id.show_hide_totals_button).performClick();
        assertEquals(View.VISIBLE, totals.getVisibility());
    }

    @Test
    public void historyOfARowStaysWithItsBudgetWhenTheRowIsScrolledAway() throws Exception {
        // Twelve rows are more than the roughly five that fit in 1000 pixels, so scrolling will
        // recycle row holders.
        for (int i = 0; i < 12; i++)
            insertBudget("Cafe " + i, 15);
        Calendar fiveMonthsAgo = Calendar.getInstance();
        fiveMonthsAgo.add(Calendar.MONTH, -5);
        // One expense five months back gives the first budget five past periods to show in its
        // history.
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 15, null, 1000, fiveMonthsAgo.getTime(), null);
        Activity list = Robolectric.buildActivity(BudgetListActivity.class).setup().get();
        RecyclerView budgets = list.findViewById(R.id.budget_recycler_view);
        layOut(budgets, 1000); // a screen about five rows high

        // five past periods: the three newest and the "more" frame
        View first = budgets.getChildAt(0);
        first.findViewById(R.id.history_button_frame).performClick();
        ViewGroup history = first.findViewById(R.id.history_inner_frame);
        // The history is filled in asynchronously, so the test polls up to 200 times at 10 ms
        // each, about 2 s, until rows appear.
        for (int i = 0; i < 200 && history.getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // Only three periods are shown inline, and the "more" frame offers the rest.
        assertEquals(3, history.getChildCount());
        assertEquals(View.VISIBLE, first.findViewById(R.id.more_history_frame).getVisibility());
        // A second layout pass settles the list after the history frame has grown the first row.
        layOut(budgets, 1000);

        // its holder is scrolled out and bound to a later budget
        budgets.scrollBy(0, 2000);
        for (int i = 0; i < budgets.getChildCount(); i++) {
            View row = budgets.getChildAt(i);
            // Every visible row must show a closed and empty history; a rebound holder that kept
            // the first budget's periods would fail here.
            assertEquals(name(row), View.GONE, row.findViewById(R.id.history_frame).getVisibility());
            assertEquals(name(row), 0, ((ViewGroup) row.findViewById(R.id.history_inner_frame)).getChildCount());
        }
    }
}
