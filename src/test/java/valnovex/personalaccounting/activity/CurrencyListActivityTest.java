/*
 * Tests the currency list together with the currency edit form and the rate lists. A currency is
 * added from the ISO picker and by typed code, a symbol is edited, an unused currency is deleted
 * while one used by an account is refused, and rates are gated behind pro and then listed. Helpers
 * find a list row by its shown code after laying out a tall list, and open a row's popup menu to
 * pick an item by its title. Rows and rates are checked both in the database through the helpers
 * and on screen.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Currency;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.CurrencyUtils;

/**
 * The currency list, the currency edit and the rates, as a user runs them.
 */
public class CurrencyListActivityTest extends AppTestBase {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list row that shows the currency code, or null. */
    private static View row(Activity activity, String code) {
        RecyclerView list = activity.findViewById(R.id.currency_recycler_view);
        layOut(list, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (code.equals(text(list.getChildAt(i), R.id.list_item_currency_id_text_view)))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Opens the row's popup menu and picks the item with the given title. */
    private static void pickRowMenu(Activity activity, String code, int titleId) {
        row(activity, code).findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(activity, titleId);
    }

    private Activity currencyList() {
        return Robolectric.buildActivity(CurrencyListActivity.class).setup().get();
    }

    @Test
    public void addFromIsoListAndByTypedCodeThenEditSymbol() throws Exception {
        Activity activity = currencyList();

        // from the ISO list: JPY, no fraction digits
        activity.findViewById(R.id.add_currency_button).performClick();
        idle();
        // The test takes JPY's index in the full ISO list as its position in the dialog, so both
        // are expected to list the currencies in the same order.
        List<Currency> iso = CurrencyUtils.getAllCurrencies(true);
        ListView items = latestDialog().getListView();
        int jpy = iso.indexOf(Currency.getInstance("JPY"));
        items.performItemClick(null, jpy, items.getItemIdAtPosition(jpy));
        idle();
        LocalCurrency yen = LocalCurrencyDbHelper.get(context()).getCurrencyById("JPY");
        // JPY is stored with zero fraction digits, taken from its ISO data.
        assertEquals(Integer.valueOf(0), yen.getFractionDigits());
        assertNotNull(row(activity, "JPY"));

        // by a typed code, in lower case
        activity.findViewById(R.id.add_currency_button).performClick();
        idle();
        // The picker's positive button switches to typing a code by hand.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog input = latestDialog();
        ((EditText) input.findViewById(R.id.input_text)).setText("chf");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LocalCurrency chf = LocalCurrencyDbHelper.get(context()).getCurrencyById("CHF");
        assertEquals(Currency.getInstance("CHF").getDisplayName(), chf.getName());
        assertEquals(Integer.valueOf(2), chf.getFractionDigits());
        // Adding a currency sets the list's result to OK, so a caller of the list can tell that
        // something changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // edit: a row tap opens the form; the new symbol is saved and shown after the result
        row(activity, "CHF").performClick();
        // The request is peeked, not taken, so startNext can still consume it while the test keeps
        // the intent to answer later.
        Intent request = shadowOf(activity).peekNextStartedActivity();
        Activity form = startNext(activity);
        assertTrue(form instanceof CurrencyChangeActivity);
        EditText symbol = form.findViewById(R.id.currency_symbol_edit_text);
        symbol.setText("Fr.");
        form.findViewById(R.id.ok_frame).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form saves the symbol itself before finishing; the list only shows it after the
        // result is delivered.
        assertEquals("Fr.", LocalCurrencyDbHelper.get(context()).getCurrencyById("CHF").getSymbol());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        assertEquals("Fr.", text(row(activity, "CHF"), R.id.list_item_currency_symbol_text_view));
    }

    @Test
    public void deleteUnusedCurrencyAndRefuseOneInUse() {
        String used = AccountDbHelper.get(context()).getAccountById(1).getCurrID();
        // Chooses whichever of USD or EUR account 1 does not use, so the delete is allowed.
        String unused = "USD".equals(used) ? "EUR" : "USD";
        Activity activity = currencyList();

        pickRowMenu(activity, unused, R.string.currency_menu_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion marks the currency DELETED instead of removing the row, and the list hides it.
        assertEquals(DbSchema.DELETED, LocalCurrencyDbHelper.get(context()).getCurrencyById(unused).getDeleted());
        assertNull(row(activity, unused));

        pickRowMenu(activity, used, R.string.currency_menu_delete);
        AlertDialog refused = latestDialog();
        // A currency still used by an account is refused with a message that names the account,
        // and it stays active and listed.
        assertEquals(activity.getString(R.string.remove_currency_has_account_message, AccountDbHelper.get(context()).getAccountById(1).getName()),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals(DbSchema.ACTIVE, LocalCurrencyDbHelper.get(context()).getCurrencyById(used).getDeleted());
        assertNotNull(row(activity, used));
    }

    @Test
    public void ratesNeedProThenListTheRatesRows() throws Exception {
        // One USD to EUR rate is written straight into the Rates table.
        ContentValues rate = new ContentValues();
        rate.put("posting_date", System.currentTimeMillis());
        rate.put("curr_id_from", "USD");
        rate.put("curr_id_to", "EUR");
        rate.put("amount", 0.92);
        DbSchemaHelper.get(context()).getOperationDatabase().insert("Rates", null, rate);

        Activity activity = currencyList();
        activity.findViewById(R.id.rates_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.get_pro_message),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // While unpaid, the rates button shows the get-pro message and starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        setPaid(true);
        activity.findViewById(R.id.rates_button).performClick();
        Activity rates = startNext(activity);
        assertTrue(rates instanceof RateListActivity);
        RecyclerView list = rates.findViewById(R.id.rate_recycler_view);
        layOut(list, 2000);
        // The rate list holds only the one inserted rate.
        assertEquals(1, list.getChildCount());
        View line = list.getChildAt(0);
        // From, to and amount are joined to compare them in one assertion.
        assertEquals("USD|EUR|0.92", text(line, R.id.list_item_rate_from_text_view) + "|"
                + text(line, R.id.list_item_rate_to_text_view) + "|" + text(line, R.id.list_item_rate_amount_text_view));
        assertTrue(text(line, R.id.list_item_rate_date_text_view).length() > 0);

        // a row's rates entry lists that currency's rates only
        pickRowMenu(activity, "EUR", R.string.currency_rates);
        Activity eurRates = startNext(activity);
        assertEquals(View.GONE, eurRates.findViewById(R.id.rate_empty_text_view).getVisibility());
    }
}
