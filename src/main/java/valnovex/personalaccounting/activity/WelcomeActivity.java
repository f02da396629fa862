/*
 * Opens the welcome screen holding a WelcomeFragment. Unlike the other activities here, it extends
 * SingleFragmentActivity rather than the secured base, and its Intent carries no extras.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.fragment.WelcomeFragment;
import valnovex.personalaccounting.utils.SingleFragmentActivity;

public class WelcomeActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context c) {
        return new Intent(c, WelcomeActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return WelcomeFragment.newInstance();
    }

}
