/*
 * Opens a secured screen that shows one transaction's vouchers in a VoucherContentListFragment.
 * newIntent stores the transaction ID, and createFragment passes it to the fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.VoucherContentListFragment;

public class VoucherContentListActivity extends SecuredSingleFragmentActivity {
    private static final String EXTRA_TRANSACTION_ID = "EXTRA_TRANSACTION_ID";

	public static Intent newIntent(Long transactionId, Context c) {
        Intent i = new Intent(c, VoucherContentListActivity.class);
        i.putExtra(EXTRA_TRANSACTION_ID, transactionId);
        return i;
	}

	@Override
	protected Fragment createFragment() {
        // The ID is read back as a Long, so a null ID given to newIntent arrives as null.
        return VoucherContentListFragment.newInstance((Long)getIntent().getSerializableExtra(EXTRA_TRANSACTION_ID));
	}
}
