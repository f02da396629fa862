/*
 * Starts the list of SMS parsing rules with an intent that has no extras; the secured host shows
 * the list fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.SmsParsingRuleListFragment;

/**
 * Hosts the SMS parsing rules.
 */
public class SmsParsingRuleListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SmsParsingRuleListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // The list fragment takes no arguments.
        return SmsParsingRuleListFragment.newInstance();
    }

}
