/*
 * Hosts the account-group edit form behind the PIN check of its base class. newIntent packs an
 * optional account id into the intent, and createFragment reads it back and hands it to
 * AccountGroupChangeFragment.
 */
package valnovex.personalaccounting.activity.accounts;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.accounts.AccountGroupChangeFragment;

public class AccountGroupChangeActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_ACCOUNT_ID = "AccountGroupChangeActivity.EXTRA_ACCOUNT_ID";

    /**
     * A null accountId opens an empty form for a new group.
     */
    public static Intent newIntent(Integer accountId, Context packageContext) {
        Intent intent = new Intent(packageContext, AccountGroupChangeActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The Integer was stored through the Serializable overload of putExtra, so it is read back
        // the same way. A null id, or an intent without the extra, both come back as null.
        Integer accountId = (Integer) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
        return AccountGroupChangeFragment.newInstance(accountId);
    }

}
