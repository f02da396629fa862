/*
 * Tests exchange-rate lookup against the local converter server. With USD as the base currency and
 * account 2 in EUR, every expense on account 2 needs an EUR to USD rate. A wrong API key makes the
 * service's message appear as a toast and stores no rate. The correct key stores one rate, which
 * is then checked in the rate list and in the start screen's base-currency total.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.currencyconverterapi.CurrencyConverterServer;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.DbSettings;

/**
 * Exchange rates: a missing rate is fetched from the local rate service and stored.
 */
public class ExchangeRateTest extends AppTestBase {

    /** Enters an expense of 100 on account 2 and waits until the input has closed (up to 30 s, for slow machines). */
    private void expense() throws InterruptedException {
        // Opens the input screen for an outcome on account 2 with article 14 and today's date, in
        // calculator mode.
        Activity input = Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME,
                2, new Date(), 14, null, null, null, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
        ((EditText) input.findViewById(R.id.amount_edit_text)).setText("100");
        input.findViewById(R.id.ok_frame).performClick();
        // The rate fetch runs off the main thread, so the test polls up to 3000 times at 10 ms
        // each until the screen finishes.
        for (int i = 0; i < 3000 && !input.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(input.isFinishing());
    }

    private long ratesCount() {
        // Counts the Rates rows directly, since the rate list screen is checked separately.
        return android.database.DatabaseUtils.queryNumEntries(DbSchemaHelper.get(context()).getOperationDatabase(), "Rates");
    }

    @Test
    public void anExpenseInAEuroAccountFetchesTheRateOfItsDateAndAWrongKeyShowsTheServiceMessage() throws Exception {
        // Starts the local rate service before any expense asks it for a rate.
        CurrencyConverterServer.start(context());
        DbSettings dbSettings = DbSettingsDbHelper.get(context()).getSettings();
        // A USD base with a EUR account 2 means each expense on account 2 has to be converted.
        dbSettings.setBaseCurrID("USD");
        DbSettingsDbHelper.get(context()).update(dbSettings);
        Account account2 = AccountDbHelper.get(context()).getAccountById(2);
        account2.setCurrID("EUR");
        AccountDbHelper.get(context()).update(account2);

        // a wrong key: the service's message, no rate stored, the expense saved at the fallback rate 1
        Settings.get(context()).setExchangerateAPIKey("wrong-key");
        expense();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("The API key is wrong: wrong-key"));
        assertEquals(0, ratesCount());

        // With the server's own key, the next expense fetches the rate and stores exactly one row.
        Settings.get(context()).setExchangerateAPIKey(CurrencyConverterServer.API_KEY);
        expense();
        assertEquals(1, ratesCount());

        // Opens the rate list with no currency passed, and checks the stored row's from, to and
        // amount.
        Activity rates = Robolectric.buildActivity(RateListActivity.class, RateListActivity.newIntent(null, context())).setup().get();
        RecyclerView list = rates.findViewById(R.id.rate_recycler_view);
        layOut(list, 2000);
        View row = list.getChildAt(0);
        assertEquals("EUR USD 1.08", ((TextView) row.findViewById(R.id.list_item_rate_from_text_view)).getText() + " "
                + ((TextView) row.findViewById(R.id.list_item_rate_to_text_view)).getText() + " "
                + ((TextView) row.findViewById(R.id.list_item_rate_amount_text_view)).getText());

        // the start screen's total in the base currency: 100 at the fallback and 100 EUR at 1.08
        Settings.get(context()).setWelcomeFinished(true);
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertEquals("208.00 USD", ((TextView) start.findViewById(R.id.outcome_text_view)).getText().toString());
    }
}
