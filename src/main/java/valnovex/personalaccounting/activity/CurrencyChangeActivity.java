/*
 * Opens the form of one currency, keyed by its String id, which is carried as the only extra and
 * passed to the form fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.CurrencyChangeFragment;

/**
 * Hosts the form of one currency.
 */
public class CurrencyChangeActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_CURRENCY_ID = "CurrencyID";

    public static Intent newIntent(String currencyId, Context context) {
        // Currency ids are Strings, unlike the Integer ids of articles and budgets, so they travel
        // as a String extra.
        return new Intent(context, CurrencyChangeActivity.class).putExtra(EXTRA_CURRENCY_ID, currencyId);
    }

    @Override
    protected Fragment createFragment() {
        // An absent extra reads back as null.
        return CurrencyChangeFragment.newInstance(getIntent().getStringExtra(EXTRA_CURRENCY_ID));
    }

}
