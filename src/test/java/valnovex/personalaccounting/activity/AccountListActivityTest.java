/*
 * Drives the account list and its forms through clicks and popup menus, then checks both the
 * screen and the database. The tests rely on a fresh database holding the two accounts "Cash" (id
 * 1) and "Bank card" (id 2) in one currency. Incomes are written straight into the Transactions
 * table before the list is built. Rows are found by their visible name after a 4000-pixel layout.
 * When the list starts a form, the test builds it with startNext, fills it in, and hands its
 * result back with receiveResult, because Robolectric does not deliver results between separately
 * built activities. Pro features are unlocked only where a test calls setPaid(true).
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.accounts.AccountChangeActivity;
import valnovex.personalaccounting.activity.accounts.AccountGroupChangeActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.drag_and_drop.ItemTouchHelperAdapter;
import valnovex.personalaccounting.widget.WidgetStandardWhite;

/**
 * Accounts: the list, add and edit, groups, remove, hide and show, widget binding, the
 * income input from a row and the widget's account choice, as a user runs them.
 */
public class AccountListActivityTest extends AppTestBase {

    /**
     * Casts to the androidx AlertDialog, so it throws ClassCastException if the latest dialog
     * shown is of another kind.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Lays the list out 4000 pixels high so the RecyclerView binds rows. Only its attached
     * children are returned, in screen order, so rows beyond that height would be missing.
     */
    private static List<View> rows(View listView) {
        RecyclerView list = (RecyclerView) listView;
        layOut(list, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The names of the list's rows, joined by "|". */
    private static String names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.account_recycler_view)))
            names.add(text(row, R.id.list_item_account_name_text_view));
        return String.join("|", names);
    }

    /**
     * Returns null when no row shows that name, so callers that chain a call on the result then
     * fail with NullPointerException.
     */
    private static View row(Activity activity, String name) {
        for (View row : rows(activity.findViewById(R.id.account_recycler_view)))
            if (name.equals(text(row, R.id.list_item_account_name_text_view)))
                return row;
        return null;
    }

    private static void pickRowMenu(Activity activity, String name, int titleId) {
        // The row's menu button opens a popup, and pickPopupItem idles and clicks the entry with
        // the matching title.
        row(activity, name).findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(activity, titleId);
    }

    /** Types the name into the form's name dialog. */
    private static void inputName(Activity form, String name) {
        // Clicking the name frame opens a text-input dialog. Idling lets it show, so latestDialog
        // returns it and not an older one.
        form.findViewById(R.id.account_name_frame).performClick();
        idle();
        AlertDialog input = latestDialog();
        ((EditText) input.findViewById(R.id.input_text)).setText(name);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Writes an active income transaction straight into the database, bypassing the input screen.
     * Amounts are in hundredths, so 10000 shows as "100.00". It uses account 1's currency, so
     * balances need no conversion.
     */
    private void addIncome(int accountId, long amount) {
        ContentValues values = new ContentValues();
        values.put("direction", DbSchema.INCOME);
        values.put("account_id", accountId);
        values.put("curr_id", currency());
        values.put("posting_date", System.currentTimeMillis());
        values.put("amount", amount);
        values.put("amount_original", amount);
        values.put("deleted", DbSchema.ACTIVE);
        DbSchemaHelper.get(context()).getOperationDatabase().insert("Transactions", null, values);
    }

    /**
     * Used as the expected currency prefix of balance texts, since both seeded accounts are
     * expected to share it.
     */
    private String currency() {
        return AccountDbHelper.get(context()).getAccountById(1).getCurrID();
    }

    /**
     * Each call builds a new activity that reads the database again, which is how the test checks
     * that the drag order was saved.
     */
    private Activity accountList() {
        return Robolectric.buildActivity(AccountListActivity.class).setup().get();
    }

    @Test
    public void listShowsBalancesSortsAndKeepsTheDragOrder() {
        addIncome(1, 10000);
        addIncome(2, 5000);
        Activity activity = accountList();
        assertEquals(currency() + " 100.00", text(row(activity, "Cash"), R.id.list_item_account_balance_text_view));
        assertEquals(currency() + " 50.00", text(row(activity, "Bank card"), R.id.list_item_account_balance_text_view));

        // Sort modes and expected orders are paired by index. Timestamp keeps creation order, so
        // Cash comes first. Title ascending puts Bank card before Cash because "B" sorts before
        // "C". Amount ascending puts Bank card's 50.00 before Cash's 100.00.
        int[] modes = {R.string.sort_mode_timestamp, R.string.sort_mode_timestamp_desc, R.string.sort_mode_title_asc,
                R.string.sort_mode_title_desc, R.string.sort_mode_amount, R.string.sort_mode_amount_desc};
        String[] orders = {"Cash|Bank card", "Bank card|Cash", "Bank card|Cash", "Cash|Bank card", "Bank card|Cash", "Cash|Bank card"};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.sort_mode_button).performClick();
            pickPopupItem(activity, modes[i]);
            assertEquals(orders[i], names(activity));
        }

        activity.findViewById(R.id.sort_mode_button).performClick();
        pickPopupItem(activity, R.string.sort_mode_manual);
        // Choosing manual order is stored under the key "map_accounts_sort_mode".
        assertEquals(Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP, Settings.get(context()).getSortMode("map_accounts_sort_mode"));
        ItemTouchHelperAdapter dragged = (ItemTouchHelperAdapter) ((RecyclerView) activity.findViewById(R.id.account_recycler_view)).getAdapter();
        // Moving position 0 to 1 swaps the two rows. onItemMoveFinished then saves the order and
        // sets RESULT_OK on the activity.
        dragged.onItemMove(0, 1);
        dragged.onItemMoveFinished();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bank card|Cash", names(accountList()));
    }

    @Test
    public void addingAnAccountOrAGroupNeedsPro() {
        // No setPaid call here and the reset after each test, so both add items show the get-pro
        // dialog and start no activity.
        Activity activity = accountList();
        for (int item : new int[]{R.string.account_add_menu_item, R.string.account_group_add_menu_item}) {
            activity.findViewById(R.id.menu_button).performClick();
            pickPopupItem(activity, item);
            assertEquals(activity.getString(R.string.get_pro_message),
                    ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void paidAddsAnAccountWithNameCurrencyAndIcon() throws Exception {
        setPaid(true);
        Activity activity = accountList();
        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.account_add_menu_item);
        // Peeking leaves the intent queued for startNext and keeps it as the request that
        // receiveResult must match later.
        Intent request = shadowOf(activity).peekNextStartedActivity();
        Activity form = startNext(activity);
        assertTrue(form instanceof AccountChangeActivity);

        inputName(form, "Savings");
        Spinner currencies = form.findViewById(R.id.select_currency_spinner);
        // Looks up EUR by currency ID across all spinner items; the loop goes on after the match,
        // which changes nothing as IDs do not repeat.
        for (int i = 0; i < currencies.getCount(); i++)
            if ("EUR".equals(((LocalCurrency) currencies.getItemAtPosition(i)).getID()))
                currencies.setSelection(i);
        // The wallet icon is found by its view tag within the icon frame.
        form.findViewById(R.id.account_icon_frame).findViewWithTag("ic_wallet").performClick();
        form.findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());

        List<Account> accounts = AccountDbHelper.get(context()).getAllAccounts(true);
        // Two seeded accounts plus the new one make three, and the new account is expected last,
        // at index 2.
        assertEquals(3, accounts.size());
        Account savings = accounts.get(2);
        assertEquals("Savings|EUR|ic_wallet", savings.getName() + "|" + savings.getCurrID() + "|" + savings.getImageResourceId());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        // The new account has no transactions, so it shows 0.00 in its own currency, EUR, not the
        // seeded one.
        assertEquals("EUR 0.00", text(row(activity, "Savings"), R.id.list_item_account_balance_text_view));
    }

    @Test
    public void aGroupOfTwoAccountsShowsTheirSummedBalance() throws Exception {
        addIncome(1, 10000);
        addIncome(2, 5000);
        setPaid(true);
        Activity activity = accountList();
        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.account_group_add_menu_item);
        Intent request = shadowOf(activity).peekNextStartedActivity();
        Activity form = startNext(activity);
        assertTrue(form instanceof AccountGroupChangeActivity);

        inputName(form, "All my money");
        form.findViewById(R.id.group_accounts_all_frame).performClick();
        idle();
        // The member chooser is a dialog fragment found by the tag "ACCOUNT"; clicking every row
        // in it selects both accounts.
        DialogFragment members = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("ACCOUNT");
        for (View member : rows(members.requireView().findViewById(R.id.accounts_recycler_view)))
            member.performClick();
        members.requireView().findViewById(R.id.ok_frame_frame).performClick();
        idle();
        // Both chosen accounts appear as children of the group's member frame.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.group_accounts_frame)).getChildCount());
        form.findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        View group = row(activity, "All my money");
        // 100.00 from Cash plus 50.00 from Bank card gives 150.00. A group row hides its income
        // button.
        assertEquals(currency() + " 150.00", text(group, R.id.list_item_account_balance_text_view));
        assertEquals(View.GONE, group.findViewById(R.id.list_item_income_button).getVisibility());
    }

    @Test
    public void editRenamesButRefusesAnEmptyName() throws Exception {
        Activity activity = accountList();
        row(activity, "Cash").performClick();
        Activity form = startNext(activity);
        assertTrue(form instanceof AccountChangeActivity);

        // A name of one space is refused: the form stays open and account 1 keeps the name "Cash".
        inputName(form, " ");
        form.findViewById(R.id.ok_button).performClick();
        assertFalse(form.isFinishing());
        assertEquals("Cash", AccountDbHelper.get(context()).getAccountById(1).getName());

        inputName(form, "Wallet");
        form.findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals("Wallet", AccountDbHelper.get(context()).getAccountById(1).getName());
    }

    @Test
    public void removeIsRefusedWithABalanceAndDoneWithZero() {
        addIncome(1, 10000);
        Activity activity = accountList();

        // Cash holds 100.00, so removing it shows a message built with that balance, and the
        // account stays ACTIVE.
        pickRowMenu(activity, "Cash", R.string.account_menu_remove);
        assertEquals(activity.getString(R.string.remove_account_balance_not_zero_message, currency() + " 100.00"),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(DbSchema.ACTIVE, AccountDbHelper.get(context()).getAccountById(1).getDeleted());

        // Bank card has a zero balance, so a confirm dialog appears. Its positive button marks the
        // account DELETED and drops it from the list.
        pickRowMenu(activity, "Bank card", R.string.account_menu_remove);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DbSchema.DELETED, AccountDbHelper.get(context()).getAccountById(2).getDeleted());
        assertEquals("Cash", names(activity));
    }

    @Test
    public void hideAndShowToggleTheAccount() {
        Activity activity = accountList();
        // Hiding sets the hidden flag and leaves the account out of getAllAccounts(false), but the
        // list still shows it so that it can be shown again.
        pickRowMenu(activity, "Cash", R.string.account_menu_hide);
        assertEquals(DbSchema.HIDDEN, AccountDbHelper.get(context()).getAccountById(1).getHidden());
        assertFalse(AccountDbHelper.get(context()).getAllAccounts(false).contains(new Account(1)));
        assertTrue(names(activity).contains("Cash"));

        pickRowMenu(activity, "Cash", R.string.account_menu_show);
        assertEquals(DbSchema.NOT_HIDDEN, AccountDbHelper.get(context()).getAccountById(1).getHidden());
        assertTrue(AccountDbHelper.get(context()).getAllAccounts(false).contains(new Account(1)));
    }

    @Test
    public void bindingToAPlacedWidgetWritesTheWidgetsRow() {
        // Robolectric places a WidgetStandardWhite widget and returns its id, so the account menu
        // has a placed widget to offer.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context())).createWidget(WidgetStandardWhite.class, R.layout.widget_standard_white);
        Activity activity = accountList();
        pickRowMenu(activity, "Bank card", R.string.account_menu_widget);
        ListView widgets = latestDialog().getListView();
        // The first dialog entry is the only placed widget; picking it stores Bank card's id, 2,
        // in that widget's row.
        widgets.performItemClick(null, 0, widgets.getItemIdAtPosition(0));
        idle();
        assertEquals(Integer.valueOf(2), WidgetDbHelper.get(context()).getWidgetById((long) widgetId).getAccountID());
    }

    @Test
    public void incomeFromARowOpensTheInputForThatAccount() {
        Activity activity = accountList();
        row(activity, "Bank card").findViewById(R.id.list_item_income_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputValueActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theWidgetsAccountChoiceWritesTheWidgetsRowAndCloses() {
        // Opens the choice for widget id 7. The first row is the "all accounts" option, ahead of
        // the real accounts.
        Activity select = Robolectric.buildActivity(SelectAccountActivity.class, SelectAccountActivity.newIntent(7L, context())).setup().get();
        List<View> choices = rows(select.findViewById(R.id.select_account_list_view));
        assertEquals(context().getString(R.string.all_accounts), text(choices.get(0), R.id.list_item_account_name_text_view));
        for (View choice : choices)
            if ("Bank card".equals(text(choice, R.id.list_item_account_name_text_view)))
                choice.performClick();
        // Clicking Bank card stores account 2 for widget 7, finishes the activity and returns
        // RESULT_OK.
        assertEquals(Integer.valueOf(2), WidgetDbHelper.get(context()).getWidgetById(7L).getAccountID());
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void startScreenMenuOpensTheAccountsAndTheCurrencies() {
        Settings.get(context()).setWelcomeFinished(true);
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // clickMenuItem returns whether the activity handled the item. Each click queues one
        // started intent, which is read at once so the next check sees only its own.
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_accounts_item));
        assertEquals(AccountListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_currencies_item));
        assertEquals(CurrencyListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
