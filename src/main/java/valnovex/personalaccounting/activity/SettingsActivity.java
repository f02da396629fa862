package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.SettingsFragment;

/**
 * Hosts the settings; the results of the screens they start are handed on to the fragment.
 */
public class SettingsActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return SettingsFragment.newInstance();
    }

    /**
     * A cloud sign-in that a client started from this activity (410, 420) is handed to the settings,
     * which hand it to the cloud dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if ((requestCode == 410 || requestCode == 420) && fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

}
