/*
 * Dialog for choosing a sync source; it gives its base class the values to compare: the local
 * newest timestamp from FinanceHelper, the remote database modification time from the passed drive
 * info, and the attachment total.
 */
package valnovex.personalaccounting.fragment;

import android.os.Bundle;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.sync.base.SyncSourceSelectDialogFragmentBase;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;

public class SyncSourceSelectDialogFragment extends SyncSourceSelectDialogFragmentBase {

    /**
     * Puts the drive info in the arguments bundle, which Android restores when the fragment is
     * recreated; getRemoteTimeStamp reads it back through getSyncDriveInfo.
     */
    public static SyncSourceSelectDialogFragment newInstance(SyncDriveInfo syncDriveInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_DRIVE_INFO", syncDriveInfo);

        SyncSourceSelectDialogFragment fragment = new SyncSourceSelectDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected long getTotalAttachmentsCount() {
        // The synced attachment count summed over all transactions.
        return Transaction.getTotalAllSyncAttachmentsCount(TransactionDbHelper.get(getContext()).getTransactions());
    }

    @Override
    protected long getLocalTimeStamp() {
        // Same local timestamp source as SyncCloudFragment, so local and remote values are
        // compared on one basis.
        return FinanceHelper.getMaxTransactionsArticlesTimeStamp(getContext());
    }

    @Override
    protected long getRemoteTimeStamp() {
        return getSyncDriveInfo().getDatabaseModifiedTimeStamp();
    }

}
