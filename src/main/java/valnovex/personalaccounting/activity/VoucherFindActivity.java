/*
 * Opens a secured screen holding a VoucherFindFragment. Its Intent carries no extras, so the
 * fragment is built without arguments.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.VoucherFindFragment;

public class VoucherFindActivity extends SecuredSingleFragmentActivity {

	public static Intent newIntent(Context c) {
        return new Intent(c, VoucherFindActivity.class);
	}

	@Override
	protected Fragment createFragment() {
        return VoucherFindFragment.newInstance();
	}
}
