/*
 * Starts the budget list with an intent that has no extras; the secured host shows the list as its
 * single fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.BudgetListFragment;

/**
 * Hosts the budget list.
 */
public class BudgetListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, BudgetListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // The list fragment takes no arguments.
        return BudgetListFragment.newInstance();
    }

}
