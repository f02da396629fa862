/*
 * Starts the currency list with an intent that has no extras; the secured host shows the list
 * fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.CurrencyListFragment;

/**
 * Hosts the currency list.
 */
public class CurrencyListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, CurrencyListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // The list fragment takes no arguments.
        return CurrencyListFragment.newInstance();
    }

}
