/*
 * Tests for the article picker dialog opened from the expense input screen, with its menus and the
 * editor activities those menus start, plus the check-list variant that returns its choice as
 * JSON. The helpers reach the dialog through mInput, so openDialog() has to run first in every
 * picker test. Rows are found by their visible names, and the list is laid out again before each
 * lookup because actions change it. Editor activities started from the dialog are run by hand, and
 * their results are fed back to the input screen through receiveResult. Database state is checked
 * next to the screen after each action.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.fragment.SelectArticleDialogCheckListFragment;
import valnovex.personalaccounting.fragment.SelectArticleDialogFragment;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.Transaction;

/**
 * The select-article dialog, opened from the transaction input as a user opens it, with its
 * article and sub-article editors; the article check list.
 */
public class SelectArticleDialogTest extends AppTestBase {

    /**
     * The input screen that holds the dialog; openDialog() sets it, and dialog(), list(),
     * finishEditor() and the menu helpers use it.
     */
    private FragmentActivity mInput;

    /** The expense input with its article dialog open; returns the dialog's list, laid out. */
    private RecyclerView openDialog() {
        // An expense input on account 1, so the dialog lists expense articles only.
        mInput = Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME, 1,
                new Date(), null, null, null, null, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
        mInput.findViewById(R.id.article_text_view).performClick();
        idle();
        return list();
    }

    private SelectArticleDialogFragment dialog() {
        // Looked up again on each call, because the dialog is removed after a pick and this then
        // returns null.
        return (SelectArticleDialogFragment) mInput.getSupportFragmentManager().findFragmentByTag("Article");
    }

    private RecyclerView list() {
        RecyclerView list = dialog().requireView().findViewById(R.id.articles_recycler_view);
        // Laid out again because renames, deletes and expands change the rows.
        layout(list);
        return list;
    }

    private static void layout(View view) {
        layOut(view, 40000);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> articleNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.list_item_article_text_view));
        return names;
    }

    /** The article's row, or null. */
    private static View row(RecyclerView list, String name) {
        // Looks up the name's position among the bound children, which are in display order, and
        // takes the child at that position.
        int index = articleNames(list).indexOf(name);
        return index < 0 ? null : list.getChildAt(index);
    }

    /** The names of the sub-articles listed under the article. */
    private static List<String> subNames(View row) {
        // Sub-articles are child views of a frame inside the article row, not rows of the
        // RecyclerView.
        android.view.ViewGroup frame = row.findViewById(R.id.list_item_sub_articles_frame);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++)
            names.add(text(frame.getChildAt(i), R.id.list_item_sub_article_text_view));
        return names;
    }

    private static View subRow(View row, String name) {
        android.view.ViewGroup frame = row.findViewById(R.id.list_item_sub_articles_frame);
        // When the name is missing, indexOf gives -1, and getChildAt then returns null.
        return frame.getChildAt(subNames(row).indexOf(name));
    }

    private void articleMenu(String article, int itemTitle) {
        // Opens the row's popup menu and picks the item with that title.
        row(list(), article).findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(context(), itemTitle);
    }

    private void subArticleMenu(String article, String sub, int itemTitle) {
        View row = row(list(), article);
        // Expands the row first when its sub-articles are hidden, because only then are
        // sub-article rows and their menu buttons reachable.
        if (row.findViewById(R.id.list_item_sub_articles_frame).getVisibility() != View.VISIBLE)
            row.findViewById(R.id.list_item_expand_button).performClick();
        // Lays the list out again after expanding so the sub-article rows are sized before they
        // are clicked.
        layout(list());
        subRow(row, sub).findViewById(R.id.list_item_sub_article_menu_button).performClick();
        pickPopupItem(context(), itemTitle);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which here is a delete or paste
        // confirmation or the name prompt.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the name into the editor's name dialog. */
    private static void inputName(Activity editor, int frameId, String name) {
        // Clicking the frame opens a text prompt; the name goes into its input_text, and confirm()
        // accepts it.
        editor.findViewById(frameId).performClick();
        idle();
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText(name);
        confirm();
    }

    /** Runs the editor the dialog started and hands its result back the way Android does. */
    private void finishEditor(Intent request, Activity editor) {
        // Robolectric does not deliver an activity's result by itself, so the editor's result code
        // and data are passed back to the input screen with the original request.
        assertTrue(editor.isFinishing());
        shadowOf(mInput).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private String food() {
        return context().getString(R.string.article_food);
    }

    private String cafe() {
        return context().getString(R.string.article_cafe);
    }

    private String bread() {
        return context().getString(R.string.article_sub_bread);
    }

    /**
     * Saves an expense on account 1 with equal original and converted amounts, so the sort and
     * cut/paste tests have transactions to work with.
     */
    private Transaction expense(int articleId, Integer subArticleId, long amount) {
        Transaction transaction = new Transaction();
        transaction.setDirection(DbSchema.OUTCOME);
        transaction.setAccountID(1);
        transaction.setArticleID(articleId);
        transaction.setSubArticleID(subArticleId);
        transaction.setPostingDate(new Date());
        transaction.setAmount(amount);
        transaction.setAmountOriginal(amount);
        TransactionDbHelper.get(context()).insert(transaction);
        return transaction;
    }

    @Test
    public void listsTheArticlesOfTheDirectionAndReturnsThePickedIds() {
        RecyclerView list = openDialog();
        List<String> names = articleNames(list);
        assertEquals(26, names.size()); // the seeded user expense articles 3..28
        // Neither the transfer article nor the income article may show up in the expense list.
        assertFalse(names.contains(context().getString(R.string.article_transfer_out)));
        assertFalse(names.contains(context().getString(R.string.article_salary)));

        View food = row(list, food());
        // Rows start collapsed; expanding one shows its 9 sub-articles, with bread first.
        assertEquals(View.GONE, food.findViewById(R.id.list_item_sub_articles_frame).getVisibility());
        food.findViewById(R.id.list_item_expand_button).performClick();
        assertEquals(View.VISIBLE, food.findViewById(R.id.list_item_sub_articles_frame).getVisibility());
        assertEquals(9, subNames(food).size());
        assertEquals(bread(), subNames(food).get(0));

        Intent[] result = new Intent[1];
        // The result goes through this lambda instead of the input screen; a one-element array
        // holds the result because the lambda can only capture effectively final variables.
        dialog().setTargetActivity((requestCode, resultCode, data) -> result[0] = data, 7);
        subRow(food, bread()).performClick();
        idle();
        // Picking bread returns article 14 with sub-article 1.
        assertEquals(Integer.valueOf(14), result[0].getSerializableExtra(SelectArticleDialogFragment.ARTICLE));
        assertEquals(Integer.valueOf(1), result[0].getSerializableExtra(SelectArticleDialogFragment.SUB_ARTICLE));
        assertNull(dialog());
        // The dialog closes, and the input screen's label shows "article / sub-article".
        assertEquals(food() + " / " + bread(), ((TextView) mInput.findViewById(R.id.article_text_view)).getText().toString());
    }

    @Test
    public void unpaidAddArticleAndAddSubArticleShowGetPro() {
        openDialog();
        // Without the paid state, adding an article shows the get-pro message.
        dialog().requireView().findViewById(R.id.add_article_button).performClick();
        idle();
        assertEquals(context().getString(R.string.get_pro_message), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        latestDialog().dismiss();

        articleMenu(food(), R.string.article_menu_add_sub_article);
        assertEquals(context().getString(R.string.get_pro_message), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        // No editor activity was started.
        assertNull(shadowOf(mInput).getNextStartedActivity());
    }

    @Test
    public void paidAddsAnArticleAndASubArticleButNoSubArticleWithoutAName() throws Exception {
        setPaid(true);
        openDialog();

        dialog().requireView().findViewById(R.id.add_article_button).performClick();
        // The request is peeked before startNext takes it, so finishEditor can answer that same
        // intent.
        Intent request = shadowOf(mInput).peekNextStartedActivity();
        Activity editor = startNext(mInput);
        assertTrue(editor instanceof ArticleChangeActivity);
        inputName(editor, R.id.article_name_frame, "Gym");
        editor.findViewById(R.id.ok_button).performClick();
        finishEditor(request, editor);
        assertNotNull(row(list(), "Gym"));

        articleMenu("Gym", R.string.article_menu_add_sub_article);
        request = shadowOf(mInput).peekNextStartedActivity();
        editor = startNext(mInput);
        assertTrue(editor instanceof ArticleChangeSubActivity);
        editor.findViewById(R.id.ok_button).performClick();
        // OK with no sub-article name keeps the editor open, and the new article still has no
        // sub-article list at all (null).
        assertFalse(editor.isFinishing());
        Article gym = ArticleDbHelper.get(context()).getArticles(DbSchema.OUTCOME, null).stream()
                .filter(a -> "Gym".equals(a.getName())).findFirst().get();
        assertNull(gym.getSubArticles());

        inputName(editor, R.id.article_sub_name_frame, "Yoga");
        editor.findViewById(R.id.ok_button).performClick();
        finishEditor(request, editor);
        // The first sub-article of a new article gets id 1.
        assertEquals("Yoga", ArticleDbHelper.get(context()).getArticleById(gym.getID()).getSubArticleById(1).getName());
        assertEquals(List.of("Yoga"), subNames(row(list(), "Gym")));
    }

    @Test
    public void editRenamesAndDeleteHidesArticlesAndSubArticles() throws Exception {
        openDialog();
        articleMenu(cafe(), R.string.article_menu_edit);
        Intent request = shadowOf(mInput).peekNextStartedActivity();
        Activity editor = startNext(mInput);
        // The editor opens showing the article's current name.
        assertEquals(cafe(), text(editor.getWindow().getDecorView(), R.id.article_name_text));
        inputName(editor, R.id.article_name_frame, "Restaurants");
        editor.findViewById(R.id.ok_button).performClick();
        finishEditor(request, editor);
        // Article 15 is cafe, now renamed in the database.
        assertEquals("Restaurants", ArticleDbHelper.get(context()).getArticleById(15).getName());
        assertNotNull(row(list(), "Restaurants"));

        articleMenu("Restaurants", R.string.article_menu_delete);
        confirm();
        assertNull(row(list(), "Restaurants"));
        // Deleting marks the article DELETED instead of removing its row, and the picker then
        // stops listing it.
        assertEquals(DbSchema.DELETED, ArticleDbHelper.get(context()).getArticleById(15).getDeleted());

        subArticleMenu(food(), bread(), R.string.article_menu_delete);
        confirm();
        assertFalse(subNames(row(list(), food())).contains(bread()));
        assertEquals(DbSchema.DELETED, ArticleDbHelper.get(context()).getArticleById(14).getSubArticleById(1).getDeleted());
    }

    @Test
    public void cutThenPasteMovesTheSubArticleWithItsTransactions() throws Exception {
        // An expense on food/bread, so the move can be checked on a transaction as well.
        Transaction bought = expense(14, 1, 500);
        openDialog();

        subArticleMenu(food(), bread(), R.string.article_menu_cut_sub_article);
        // Cut only marks bread; the move happens when paste on cafe is confirmed.
        articleMenu(cafe(), R.string.article_menu_paste_sub_article);
        confirm();

        assertFalse(subNames(row(list(), food())).contains(bread()));
        assertEquals(List.of(bread()), subNames(row(list(), cafe())));
        // Bread is gone from article 14 and is now cafe's only sub-article, still with id 1.
        assertNull(ArticleDbHelper.get(context()).getArticleById(14).getSubArticleById(1));
        assertEquals(bread(), ArticleDbHelper.get(context()).getArticleById(15).getSubArticleById(1).getName());
        try (android.database.Cursor c = DbSchemaHelper.get(context()).getOperationDatabase().rawQuery(
                "select article_id, sub_article_id from Transactions where id = ?", new String[]{bought.getID().toString()})) {
            c.moveToFirst();
            // The transaction moved too and now points to 15|1.
            assertEquals("15|1", c.getInt(0) + "|" + c.getInt(1));
        }
    }

    @Test
    public void eachSortModeReordersTheArticles() {
        // 100000 cents on article 5 gives it the largest total of all expense articles.
        expense(5, null, 100_000); // the largest amount: communications
        Article taxi = ArticleDbHelper.get(context()).getArticleById(23);
        // Saving taxi without changes gives it the newest time stamp.
        ArticleDbHelper.get(context()).update(taxi); // the newest time stamp
        openDialog();

        // The expected order by name comes from the names the list actually shows, sorted without
        // regard to case.
        List<String> byName = new ArrayList<>(articleNames(list()));
        byName.sort(String.CASE_INSENSITIVE_ORDER);
        String communications = context().getString(R.string.article_communications);

        int[] modes = {R.string.sort_mode_title_asc, R.string.sort_mode_title_desc, R.string.sort_mode_amount_desc,
                R.string.sort_mode_amount, R.string.sort_mode_timestamp_desc, R.string.sort_mode_timestamp};
        // For each mode, the first and last entries give the expected name at that end of the
        // list; null skips the check where the data fixes no order, for example the newest article
        // is only checked at the ascending end.
        String[] firsts = {byName.get(0), byName.get(byName.size() - 1), communications, null, taxi.getName(), null};
        String[] lasts = {byName.get(byName.size() - 1), byName.get(0), null, communications, null, taxi.getName()};
        for (int i = 0; i < modes.length; i++) {
            dialog().requireView().findViewById(R.id.sort_mode_button).performClick();
            pickPopupItem(context(), modes[i]);
            List<String> names = articleNames(list());
            if (firsts[i] != null)
                assertEquals(context().getString(modes[i]), firsts[i], names.get(0));
            if (lasts[i] != null)
                assertEquals(context().getString(modes[i]), lasts[i], names.get(names.size() - 1));
        }
    }

    /** Stands for the budget editor, which opens the check list with a target fragment. */
    public static class ResultHost extends Fragment {
        Intent mData;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mData = data;
        }
    }

    @Test
    public void checkListReturnsTheCheckedArticlesAndSubArticlesAsFilterJson() {
        // This activity only serves as a FragmentActivity host for the fragments.
        FragmentActivity activity = Robolectric.buildActivity(TagListActivity.class).setup().get();
        ResultHost host = new ResultHost();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        SelectArticleDialogCheckListFragment checkList = new SelectArticleDialogCheckListFragment();
        Bundle args = new Bundle();
        args.putInt(SelectArticleDialogCheckListFragment.EXTRA_DIRECTION, DbSchema.OUTCOME);
        // Article 3 comes in with an empty sub-article list, which shows up below as the whole
        // house row checked.
        args.putString(SelectArticleDialogCheckListFragment.EXTRA_ARTICLES, "[{\"mArticleID\":3,\"mSubArticleIDs\":[]}]");
        checkList.setArguments(args);
        checkList.setTargetFragment(host, 9);
        checkList.show(activity.getSupportFragmentManager(), "Articles");
        idle();
        RecyclerView list = checkList.requireView().findViewById(R.id.articles_recycler_view);
        layout(list);

        View house = row(list, context().getString(R.string.article_house));
        assertTrue(((CheckBox) house.findViewById(R.id.list_item_checkBox)).isChecked());
        ((CheckBox) house.findViewById(R.id.list_item_checkBox)).performClick();
        View food = row(list, food());
        ((CheckBox) subRow(food, bread()).findViewById(R.id.list_item_sub_checkBox)).performClick();
        assertTrue(((CheckBox) food.findViewById(R.id.list_item_checkBox)).isChecked());
        ((CheckBox) row(list, cafe()).findViewById(R.id.list_item_checkBox)).performClick();

        // Pressing OK sends the result to the target fragment given with request code 9.
        checkList.requireView().findViewById(R.id.ok_frame_frame).performClick();
        idle();
        // Food returns with only sub-article 1, and cafe, checked by its own box, returns with an
        // empty list.
        assertEquals("[{\"mArticleID\":14,\"mSubArticleIDs\":[1]},{\"mArticleID\":15,\"mSubArticleIDs\":[]}]",
                host.mData.getStringExtra(SelectArticleDialogCheckListFragment.EXTRA_ARTICLES));
    }
}
