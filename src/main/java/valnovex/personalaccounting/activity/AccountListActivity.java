/*
 * Starts the accounts list screen. newIntent builds the explicit intent that opens this activity,
 * and the secured single-fragment base hosts the list fragment that createFragment supplies.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.accounts.AccountListFragment;

public class AccountListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, AccountListActivity.class);
    }

    @Override
    protected Fragment createFragment() { return AccountListFragment.newInstance(); }
}
