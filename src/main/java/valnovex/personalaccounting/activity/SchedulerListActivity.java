/*
 * Starts the list of scheduled transactions with an intent that has no extras; the secured host
 * shows the list fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.SchedulerListFragment;

/**
 * Hosts the scheduled transactions.
 */
public class SchedulerListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SchedulerListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // The list fragment takes no arguments.
        return SchedulerListFragment.newInstance();
    }

}
