package valnovex.personalaccounting.google.drive;

import java.io.Serializable;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

public class GoogleDriveInfo implements Serializable {
    private GoogleDriveFileHolder mDatabaseFile = null;
    private List<GoogleDriveFileHolder> mAttachmentFiles = null;

    public GoogleDriveInfo() {

    }

    public GoogleDriveFileHolder getDatabaseFile() {
        return mDatabaseFile;
    }

    public void setDatabaseFile(GoogleDriveFileHolder aDatabaseFile) {
        this.mDatabaseFile = aDatabaseFile;
    }

    public List<GoogleDriveFileHolder> getAttachmentFiles() {
        return mAttachmentFiles;
    }

    public void setAttachmentFiles(List<GoogleDriveFileHolder> aAttachmentFiles) {
        this.mAttachmentFiles = aAttachmentFiles;
    }

    /**
     * A null attachment list counts as zero attachments.
     */
    public Integer getAttachmentsCount() {
        return !Utils.isNull(mAttachmentFiles) ? mAttachmentFiles.size() : 0;
    }

    /**
     * Latest change across the database file and all attachments, with missing values taken as 0.
     * For example, database 1000 and newest attachment 1500 give 1500.
     */
    public long getMaxModifiedTimeStamp() {
        return Math.max(getDatabaseModifiedTimeStamp(), (Long)Utils.coalesce(GoogleDriveFileHolder.getMaxModifiedTimeStamp(mAttachmentFiles), (long)0));
    }

    public long getDatabaseModifiedTimeStamp() {
        return !Utils.isNull(mDatabaseFile) ? (Long)Utils.coalesce(mDatabaseFile.getModifiedTimeStamp(), (long)0) : 0;
    }
}
