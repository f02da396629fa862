/*
 * Starts the list of suggested comment texts with a bare intent that has no extras; the secured
 * host creates the list fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.AutoCompleteTextsListFragment;

/**
 * Hosts the list of comment texts offered as suggestions.
 */
public class AutoCompleteTextsListActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, AutoCompleteTextsListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // The fragment takes no arguments, so nothing is read from the intent.
        return AutoCompleteTextsListFragment.newInstance();
    }

}
