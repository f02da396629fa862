package valnovex.personalaccounting.sync.base;

import valnovex.personalaccounting.sync.model.SyncDriveInfo;

/**
 * A cloud the data is synchronised with.
 */
public abstract class CloudBase {

    public interface OnGetInfoCallback {
        void onFailed(String errorDescription);
        void onSuccess(SyncDriveInfo syncDriveInfo);
    }

    /**
     * Reads what the cloud holds (the database file and the attachments) and reports it.
     */
    public abstract void readDriveInfo(OnGetInfoCallback callback);

}
