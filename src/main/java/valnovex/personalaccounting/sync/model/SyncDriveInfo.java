/*
 * Snapshot of what the cloud holds for this app: one database file and a list of attachment files,
 * either of which may be null. It reports the attachment count and the newest modified time across
 * both, taking 0 for anything missing.
 */
package valnovex.personalaccounting.sync.model;

import java.io.Serializable;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

public class SyncDriveInfo implements Serializable {

    private SyncDriveFileHolder mDatabaseFile = null;
    private List<SyncDriveFileHolder> mAttachmentFiles = null;

    public SyncDriveFileHolder getDatabaseFile() {
        return mDatabaseFile;
    }

    public void setDatabaseFile(SyncDriveFileHolder databaseFile) {
        this.mDatabaseFile = databaseFile;
    }

    public List<SyncDriveFileHolder> getAttachmentFiles() {
        return mAttachmentFiles;
    }

    public void setAttachmentFiles(List<SyncDriveFileHolder> attachmentFiles) {
        mAttachmentFiles = attachmentFiles;
    }

    /**
     * A null list counts as 0 attachments, the same as an empty one.
     */
    public Integer getAttachmentsCount() {
        Integer result = 0;
        if (!Utils.isNull(mAttachmentFiles)) {
            result = mAttachmentFiles.size();
        }
        return result;
    }

    public long getMaxModifiedTimeStamp() {
        // For example, a database at 2000 and attachments newest at 3500 give 3500; no database
        // and no list give 0.
        return Math.max(getDatabaseModifiedTimeStamp(), (long)Utils.coalesce(SyncDriveFileHolder.getMaxModifiedTimeStamp(mAttachmentFiles), 0L));
    }

    public long getDatabaseModifiedTimeStamp() {
        // With no database file, its time counts as 0 so attachments alone decide the maximum.
        if (!Utils.isNull(mDatabaseFile)) {
            return (long)Utils.coalesce(mDatabaseFile.getModifiedTimeStamp(), 0L);
        }
        return 0;
    }

}
