package valnovex.personalaccounting.sync.base;

import valnovex.personalaccounting.utils.BaseFragment;

/**
 * Base of a screen that hosts the cloud sync: its subclass tells what local data there is to sync.
 */
public abstract class SyncCloudFragmentBase extends BaseFragment {

    protected abstract long getMaxLocalDataTimeStamp();

    protected abstract boolean hasDataForUploadingToCloud();

}
