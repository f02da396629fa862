/*
 * Serializable record of one cloud Drive file or folder, filled from the constructors or setters,
 * with static helpers that search a list of them by name and find the newest modified time. Each
 * timestamp is read through getModifiedTimeStamp, which turns a missing time into 0, so folders
 * and undated entries never win the maximum.
 */
package valnovex.personalaccounting.sync.model;

import com.google.api.client.util.DateTime;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

public class SyncDriveFileHolder implements Serializable {

    /**
     * The MIME type Google Drive gives to folders.
     */
    public static String TYPE_DRIVE_FOLDER = "application/vnd.google-apps.folder";

    private String id;
    private String name;
    /**
     * Boxed, so it stays null when a constructor without isFolder is used.
     */
    private Boolean mIsFolder;
    private DateTime modifiedTime;
    private DateTime createdTime;
    private Boolean starred;
    private long size;

    public SyncDriveFileHolder() {
    }

    public SyncDriveFileHolder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public SyncDriveFileHolder(String id, String name, Boolean isFolder) {
        this.id = id;
        this.name = name;
        mIsFolder = isFolder;
    }

    public SyncDriveFileHolder(String id, String name, DateTime modifiedTime, Boolean isFolder) {
        this.id = id;
        this.name = name;
        this.modifiedTime = modifiedTime;
        mIsFolder = isFolder;
    }

    public DateTime getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Milliseconds since the epoch, or 0 when the cloud sent no time (folders).
     */
    public long getModifiedTimeStamp() {
        if (Utils.isNull(modifiedTime))
            return 0;
        // The result equals modifiedTime.getValue(); for example, 1700000000000 comes back
        // unchanged.
        return new Date(modifiedTime.getValue()).getTime();
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIsFolder(Boolean isFolder) {
        mIsFolder = isFolder;
    }

    /**
     * Unboxing needs the flag set by a constructor or setIsFolder first; a null flag throws
     * NullPointerException here.
     */
    public boolean isFolder() {
        return mIsFolder;
    }

    /**
     * Linear, case-sensitive scan; items with a null name are skipped, and with duplicate names
     * the first in list order wins.
     */
    public static SyncDriveFileHolder getItemByName(final List<SyncDriveFileHolder> items, final String name) {

        if (Utils.isNull(items) || Utils.isNull(name)) {
            return null;
        }

        for (SyncDriveFileHolder item : items) {
            if (!Utils.isNull(item.getName())) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the same item as getItemByName, or null when a list, name or match is missing.
     */
    public static SyncDriveFileHolder getItem(final List<SyncDriveFileHolder> items, final String name) {

        SyncDriveFileHolder item = getItemByName(items, name);

        if (Utils.isNull(item)) {
            return null;
        }

        return item;
    }

    /**
     * Latest modified time in milliseconds, or 0 for a null or empty list. Every element must be
     * non-null.
     */
    public static long getMaxModifiedTimeStamp(final List<SyncDriveFileHolder> items) {
        // Starting at 0 means a list of only folders, or of times before the epoch, still yields
        // 0.
        long result = 0;
        if (Utils.isNull(items)) {
            return result;
        }

        for (SyncDriveFileHolder item : items) {
            // For example, stamps 0 (a folder), 4000 and 2500 give 0, then 4000, then 4000.
            result = Math.max(result, item.getModifiedTimeStamp());
        }

        return result;
    }

}
