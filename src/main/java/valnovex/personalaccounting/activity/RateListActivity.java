/*
 * Opens the rate list, either for one currency given by its String id or for all currencies when
 * that id is null.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.RateListFragment;

/**
 * Hosts the rates of one currency, or of all currencies for a null currency id.
 */
public class RateListActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_CURRENCY_ID = "CurrencyID";

    public static Intent newIntent(String currencyId, Context context) {
        // A null currency id is put as null and reads back as null, which selects the rates of all
        // currencies.
        return new Intent(context, RateListActivity.class).putExtra(EXTRA_CURRENCY_ID, currencyId);
    }

    @Override
    protected Fragment createFragment() {
        // An absent extra also reads back as null and so also shows all currencies.
        return RateListFragment.newInstance(getIntent().getStringExtra(EXTRA_CURRENCY_ID));
    }

}
