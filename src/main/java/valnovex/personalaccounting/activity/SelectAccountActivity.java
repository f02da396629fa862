/*
 * Opens the account choice for a placed widget. The widget id travels as a Long extra and is
 * passed on to the choice fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.SelectAccountFragment;

/**
 * Chooses the account that a placed widget shows.
 */
public class SelectAccountActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_WIDGET_ID = "SelectAccountActivity.EXTRA_WIDGET_ID";

    public static Intent newIntent(Long widgetId, Context packageContext) {
        Intent intent = new Intent(packageContext, SelectAccountActivity.class);
        // The boxed Long is stored as a Serializable extra, so a null widget id stays null.
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // It is read with getSerializableExtra rather than getLongExtra, so a null or missing id
        // gives null instead of 0.
        Long widgetId = (Long) getIntent().getSerializableExtra(EXTRA_WIDGET_ID);
        return SelectAccountFragment.newInstance(widgetId);
    }

}
