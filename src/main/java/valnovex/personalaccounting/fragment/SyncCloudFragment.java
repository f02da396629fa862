/*
 * Feeds the cloud sync base with local state: the newest transaction/article timestamp and whether
 * any data awaits upload, both read from FinanceHelper.
 */
package valnovex.personalaccounting.fragment;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.sync.base.SyncCloudFragmentBase;

abstract public class SyncCloudFragment extends SyncCloudFragmentBase {

    @Override
    protected long getMaxLocalDataTimeStamp() {
        return FinanceHelper.getMaxTransactionsArticlesTimeStamp(getContext());
    }

    @Override
    protected boolean hasDataForUploadingToCloud() {
        return FinanceHelper.hasDataForUploadingToCloud(getContext());
    }

}
