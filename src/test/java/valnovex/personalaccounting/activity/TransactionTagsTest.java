/*
 * Tests tagging from three places that share one tag check-list dialog, found by the fragment tag
 * "Tags": the expense input, the add-tag button on an untagged list row and the budget form.
 * checkTags ticks rows by their shown names and then confirms, so one helper serves every screen.
 * The tests then read back the summary text, the tag slots on a list row, the tag ids stored on
 * transactions and the budget progress. Tags and transactions are inserted into the database
 * before each screen is built, so they appear when the screen is created.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.budgets.BudgetDbHelper;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.model.Transaction;

/**
 * Tagging a transaction: the tag check list from the input, a row's add-tag button and the budget
 * form.
 */
public class TransactionTagsTest extends AppTestBase {

    /**
     * Returns the new tag's id, which tests compare with the tag id stored on a transaction.
     */
    private long insertTag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setDeleted(DbSchema.ACTIVE);
        return TagDbHelper.get(context()).insert(tag);
    }

    private FragmentActivity expenseInput() {
        return Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME, 1,
                new Date(), 14, null, null, null, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
    }

    /** Checks the named tags in the open tag dialog, then OK. */
    private static void checkTags(FragmentActivity activity, String... names) {
        // Rows are matched by their text, not by position, and each match is clicked once, so a
        // tag that is already checked would be unchecked. With no names, the dialog is just
        // confirmed with its checks as they stand.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tags");
        for (View row : TransactionListActivityTest.rows(dialog.requireView().findViewById(R.id.tags_recycler_view))) {
            if (List.of(names).contains(text(row, R.id.list_item_text_view)))
                row.findViewById(R.id.list_item_checkBox).performClick();
        }
        dialog.requireView().findViewById(R.id.ok_frame_frame).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View firstRow(Activity list) {
        return TransactionListActivityTest.rows(list.findViewById(R.id.transaction_recycler_view)).get(0);
    }

    private Activity accountList() {
        return Robolectric.buildActivity(TransactionListActivity.class,
                TransactionListActivity.newIntent(null, 1, null, null, null, null, context())).setup().get();
    }

    @Test
    public void anExpenseGetsTwoTagsInTheInputAndItsRowShowsBoth() {
        insertTag("Work");
        insertTag("Trip");
        insertTag("Home");
        FragmentActivity input = expenseInput();
        // Tapping the tags field opens the check-list dialog.
        input.findViewById(R.id.tags_text_view).performClick();
        idle();
        checkTags(input, "Work", "Home");
        // The summary lists the checked tags in name order, joined by ", ".
        assertEquals("Home, Work", text(input.getWindow().getDecorView(), R.id.tags_text_view));
        ((EditText) input.findViewById(R.id.amount_edit_text)).setText("12");
        input.findViewById(R.id.ok_frame).performClick();
        idle();
        assertTrue(input.isFinishing());

        View row = firstRow(accountList());
        // A tagged row hides its add-tag button and fills its tag slots in name order; with two
        // tags, the third slot is gone.
        assertEquals(View.GONE, row.findViewById(R.id.add_tag_button).getVisibility());
        assertEquals("Home", text(row, R.id.tag1_text_view));
        assertEquals("Work", text(row, R.id.tag2_text_view));
        assertEquals(View.GONE, row.findViewById(R.id.tag3_frame_view).getVisibility());
    }

    @Test
    public void anUntaggedRowsAddTagButtonTagsIt() {
        // The expense is inserted without tags, so its row shows the add-tag button.
        long trip = insertTag("Trip");
        long id = TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 2500, new Date(), null);
        Activity list = accountList();
        View addTag = firstRow(list).findViewById(R.id.add_tag_button);
        assertEquals(View.VISIBLE, addTag.getVisibility());
        addTag.performClick();
        idle();
        // The dialog belongs to the list activity's fragment manager, hence the cast.
        checkTags((FragmentActivity) list, "Trip");

        View row = firstRow(list);
        assertEquals(View.GONE, row.findViewById(R.id.add_tag_button).getVisibility());
        assertEquals("Trip", text(row, R.id.tag1_text_view));
        // The chosen tag is stored in tag1ID, compared here with the id insertTag returned.
        assertEquals(Long.valueOf(trip), TransactionDbHelper.get(context()).getTransactionById(id).getTag1ID());
    }

    @Test
    public void aSixthTagIsRefused() {
        for (String name : new String[]{"A", "B", "C", "D", "E", "F"})
            insertTag(name);
        FragmentActivity input = expenseInput();
        input.findViewById(R.id.tags_text_view).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) input.getSupportFragmentManager().findFragmentByTag("Tags");
        // The row views are taken before confirming, and rows.get(5) is F, because the dialog
        // lists the tags by name.
        List<View> rows = TransactionListActivityTest.rows(dialog.requireView().findViewById(R.id.tags_recycler_view));
        checkTags(input, "A", "B", "C", "D", "E", "F");
        // Five tags is the limit: A to E are checked, the sixth click is refused, and F stays
        // unchecked.
        assertFalse(((CheckBox) rows.get(5).findViewById(R.id.list_item_checkBox)).isChecked());
        assertEquals("A, B, C, D, E", text(input.getWindow().getDecorView(), R.id.tags_text_view));
    }

    @Test
    public void theDialogsMenuRenamesAndDeletesATagAndKeepsTheChecks() {
        insertTag("Work");
        insertTag("Home");
        FragmentActivity input = expenseInput();
        input.findViewById(R.id.tags_text_view).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) input.getSupportFragmentManager().findFragmentByTag("Tags");
        RecyclerView list = dialog.requireView().findViewById(R.id.tags_recycler_view);
        // Rows are sorted by name, so index 1 is Work and index 0 is Home; Work is checked before
        // it is renamed.
        TransactionListActivityTest.rows(list).get(1).findViewById(R.id.list_item_checkBox).performClick(); // Work
        TransactionListActivityTest.rows(list).get(1).findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(context(), R.string.tag_menu_edit);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input_text)).setText("Job");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the rename to Job, index 0 is still Home, which is now deleted through the menu
        // and its confirmation.
        TransactionListActivityTest.rows(list).get(0).findViewById(R.id.list_item_menu_button).performClick(); // Home
        pickPopupItem(context(), R.string.tag_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, TransactionListActivityTest.rows(list).size());
        // Confirming with no names keeps the check on the renamed Work, so the summary reads Job.
        checkTags(input);
        assertEquals("Job", text(input.getWindow().getDecorView(), R.id.tags_text_view));
        assertEquals(1, TagDbHelper.get(context()).getActiveTags(null).size());
    }

    @Test
    public void aBudgetWithATagFilterCountsOnlyTheTaggedRows() {
        long trip = insertTag("Trip");
        insertTag("Home");
        // Two expenses on article 14, of 250.00 and 100.00; only the first is given Trip as tag1.
        long tagged = TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 25000, new Date(), null);
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 10000, new Date(), null);
        Transaction transaction = TransactionDbHelper.get(context()).getTransactionById(tagged);
        transaction.setTag1ID(trip);
        TransactionDbHelper.get(context()).update(transaction);

        Budget budget = new Budget(null);
        budget.setName("Trips");
        budget.setAmount(100000L);
        budget.setAmountOriginal(100000L);
        budget.setCurrID("USD");
        // The budget's only filter is article 14, so without a tag filter both expenses, 350.00 in
        // all, would count.
        budget.setArticles(List.of(new ArticleSubArticleFilter(14)));
        BudgetDbHelper.get(context()).insert(budget);

        // the budget's form picks its tag filter
        FragmentActivity change = Robolectric.buildActivity(BudgetChangeActivity.class,
                BudgetChangeActivity.newIntent(budget, context())).setup().get();
        change.findViewById(R.id.budget_tags_text_view).performClick();
        idle();
        // Picking Trip on the form sets the budget's tag filter, and OK saves the budget and
        // closes the form.
        checkTags(change, "Trip");
        assertEquals("Trip", text(change.getWindow().getDecorView(), R.id.budget_tags_text_view));
        change.findViewById(R.id.ok_button).performClick();
        assertTrue(change.isFinishing());

        Activity list = Robolectric.buildActivity(BudgetListActivity.class).setup().get();
        View row = TransactionListActivityTest.rows(list.findViewById(R.id.budget_recycler_view)).get(0);
        // With the tag filter, only the 250.00 expense counts: 25000 of 100000 is 25.00%, shown
        // both as text and as a progress of 25.
        assertTrue(text(row, R.id.list_item_progressbar_text).endsWith(": 250.00 of 1,000.00 used (25.00%)"));
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.list_item_budget_progress)).getProgress());
    }
}
