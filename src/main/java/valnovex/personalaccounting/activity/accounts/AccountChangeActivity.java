/*
 * Hosts the add/edit account fragment. newIntent packs the account id into an extra, and
 * createFragment reads it back to build the fragment, so the id passes from caller to intent to
 * fragment arguments.
 */
package valnovex.personalaccounting.activity.accounts;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.accounts.AccountChangeFragment;

public class AccountChangeActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_ACCOUNT_ID = "AccountChangeActivity.EXTRA_ACCOUNT_ID";

    /**
     * A null accountId is allowed; the fragment then opens in add mode, because its onCreate reads
     * a null id as 0.
     */
    public static Intent newIntent(Integer accountId, Context packageContext) {
        Intent intent = new Intent(packageContext, AccountChangeActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        Integer accountId = (Integer) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
        return AccountChangeFragment.newInstance(accountId);
    }

}
