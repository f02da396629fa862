/*
 * Starts the local backups screen with a bare intent and no extras; the secured host builds the
 * backups fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.BackupManagerFragment;

/**
 * Hosts the local backups list.
 */
public class BackupManagerActivity extends SecuredSingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, BackupManagerActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        // Nothing from the intent is passed on, because the fragment needs no arguments.
        return BackupManagerFragment.newInstance();
    }

}
