package valnovex.personalaccounting.sync.base;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * A cloud the data is synchronised with: the upload of the database and the attachments, and the
 * download that replaces them. Each cloud supplies the transfers; every one is asynchronous and
 * reports back through the callbacks below.
 */
public abstract class CloudBase {

    private static final String TAG = "CloudBase";

    public interface OnGetInfoCallback {
        void onFailed(String errorDescription);
        void onSuccess(SyncDriveInfo syncDriveInfo);
    }

    public interface OnUploadCallback {
        void onSuccess();
        void onFailed(String message);
    }

    public interface OnDownloadCallback {
        void onSuccess();
        void onFailed(String message);
    }

    /**
     * For folder and file lookups: null in onSuccess means the item was not found.
     */
    public interface OnFileHolderCallback {
        void onSuccess(SyncDriveFileHolder syncDriveFileHolder);
        void onFailed(String message);
    }

    private final Context mContext;
    private volatile boolean mIsRunning;
    private SyncDriveInfo mDriveInfo;
    private OnGetInfoCallback mOnGetInfoCallback;
    private OnUploadCallback mUploadCallback;
    private OnDownloadCallback mDownloadCallback;
    private int mRestDownloadCounter;
    private int mRestUploadCounter;
    /**
     * Shared by upload and download, so only one of those may run at a time.
     */
    private long mLastTimeStamp;
    private long mLastTimeStampNew;
    private volatile File mDatabaseUploadFile;

    protected CloudBase(Context context) {
        // The clients are singletons: they keep the application, never an activity they were
        // handed. Sign-ins that start a screen get the activity or fragment passed in.
        mContext = context.getApplicationContext();
        init();
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract void init();

    /**
     * Reads what the cloud holds (the database file and the attachments) and reports it. A cloud
     * with no data yet is a success with no database file.
     */
    public abstract void readDriveInfo(OnGetInfoCallback callback);

    protected abstract void uploadFile(File file, String parent, OnUploadCallback callback);

    /**
     * Ensures the folders, then uploads the database (uploadDatabaseFile) and, when asked, the
     * attachments (uploadAttachmentFiles).
     */
    protected abstract void uploadToCloud(List<SyncAttachment> attachments, boolean bSyncAttachments);

    protected abstract void uploadToCloud(SyncAttachment attachment);

    public abstract void downloadFromCloud(SyncDriveInfo driveInfo, boolean bSyncAttachments, OnDownloadCallback callback);

    public abstract void downloadFromCloud(SyncDriveInfo driveInfo, SyncAttachment attachment, OnDownloadCallback callback);

    public boolean isRunning() {
        return mIsRunning;
    }

    protected void startRunning() {
        mIsRunning = true;
    }

    protected void stopRunning() {
        mIsRunning = false;
    }

    protected SyncDriveInfo getDriveInfo() {
        return mDriveInfo;
    }

    protected void setDriveInfo(SyncDriveInfo driveInfo) {
        mDriveInfo = driveInfo;
    }

    protected OnGetInfoCallback getOnGetInfoCallback() {
        return mOnGetInfoCallback;
    }

    /**
     * The callback hears one result of a read: where each lookup of a client reports its own
     * failure, only the first is passed on.
     */
    protected void setOnGetInfoCallback(final OnGetInfoCallback callback) {
        final AtomicBoolean reported = new AtomicBoolean();
        mOnGetInfoCallback = new OnGetInfoCallback() {
            @Override
            public void onFailed(String errorDescription) {
                if (!reported.getAndSet(true))
                    callback.onFailed(errorDescription);
            }

            @Override
            public void onSuccess(SyncDriveInfo syncDriveInfo) {
                if (!reported.getAndSet(true))
                    callback.onSuccess(syncDriveInfo);
            }
        };
    }

    protected void setDownloadCallback(OnDownloadCallback callback) {
        mDownloadCallback = callback;
    }

    protected void setLastTimeStamp(long value) {
        mLastTimeStamp = value;
    }

    protected void setLastTimeStampNew(long value) {
        mLastTimeStampNew = value;
    }

    /**
     * Uploads this device's data: the database and, when asked, the file of every attachment.
     * The callback hears once, when all have arrived or on the first failure.
     */
    public void uploadToCloud(boolean bSyncAttachments, OnUploadCallback callback) {
        mUploadCallback = callback;
        startRunning();
        mLastTimeStamp = Settings.get(mContext).getSyncCloudLastUploadTimeStamp();
        mLastTimeStampNew = FinanceHelper.getMaxTransactionsArticlesTimeStamp(mContext);
        List<SyncAttachment> attachments = bSyncAttachments ? getAttachments() : new ArrayList<>();
        // One for the database file plus one for each attachment; set before any transfer starts,
        // since each completion counts it down.
        setRestUploadCounter(1 + attachments.size());
        mDatabaseUploadFile = copyDatabaseForUpload();
        uploadToCloud(attachments, bSyncAttachments);
    }

    /**
     * Closes the live database on the thread that starts the upload, so that its write-ahead log
     * is folded into the file and no cloud thread closes the connection the screens read through,
     * and copies that file into the cloud's temporary folder for the upload.
     */
    private File copyDatabaseForUpload() {
        DbSchemaHelper.get(mContext).closeOperationDatabase();
        File directory = new File(getDownloadRootDirectory(), "Upload");
        File copy = new File(directory, SyncDataWrapper.getDatabaseName());
        try {
            directory.mkdirs();
            Files.copy(mContext.getDatabasePath(SyncDataWrapper.getDatabaseName()).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            copy.delete();
        }
        return copy;
    }

    private List<SyncAttachment> getAttachments() {
        List<SyncAttachment> result = new ArrayList<>();
        File directory = BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, mContext);
        List<Transaction> transactions = TransactionDbHelper.get(mContext).getActiveTransactions();
        if (Utils.isNullVarArgs(directory, transactions))
            return result;
        for (Transaction transaction : transactions) {
            if (Utils.isNull(transaction.getAttachments()))
                continue;
            for (String name : transaction.getAttachments())
                result.add(new SyncAttachment(name, new File(directory, name)));
        }
        return result;
    }

    /**
     * False, after telling the callback, when the file to upload is missing.
     */
    protected boolean fileExists(File file, OnUploadCallback callback) {
        if (!Utils.isNull(file) && file.isFile())
            return true;
        callback.onFailed("Upload error: no file " + (Utils.isNull(file) ? null : file.getName()));
        return false;
    }

    /**
     * Uploads the copy of the database taken when the upload started.
     */
    protected void uploadDatabaseFile(String parent) {
        uploadFile(mDatabaseUploadFile, parent, mUploadCounterCallback);
    }

    protected void uploadAttachmentFiles(List<SyncAttachment> attachments, String parent) {
        if (Utils.isNull(attachments))
            return;
        for (SyncAttachment attachment : attachments)
            uploadAttachmentFile(attachment, parent);
    }

    protected void uploadAttachmentFile(SyncAttachment attachment, String parent) {
        uploadFile(attachment.getFile(), parent, mUploadCounterCallback);
    }

    private final OnUploadCallback mUploadCounterCallback = new OnUploadCallback() {
        @Override
        public void onSuccess() {
            // A result that arrives after a failure ended the run is dropped.
            if (!isRunning())
                return;
            decRestUploadCounter();
            checkAndSignalUploadFinished();
        }

        @Override
        public void onFailed(String message) {
            signalUploadFinishedFailed(message);
        }
    };

    private synchronized void setRestUploadCounter(int value) {
        mRestUploadCounter = value;
    }

    private synchronized void decRestUploadCounter() {
        mRestUploadCounter--;
    }

    /**
     * When the last file has arrived, the cloud is read again so that the download stamp also
     * covers the files just uploaded; success is reported after that read.
     */
    private synchronized void checkAndSignalUploadFinished() {
        if (mRestUploadCounter != 0)
            return;
        mRestUploadCounter = -1;
        // Math.max keeps the stamp from moving backwards.
        Settings.get(mContext).setSyncCloudLastUploadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));
        readDriveInfo(new OnGetInfoCallback() {
            @Override
            public void onSuccess(SyncDriveInfo syncDriveInfo) {
                Settings.get(mContext).setSyncCloudLastDownloadTimeStamp(Math.max(mLastTimeStamp, syncDriveInfo.getMaxModifiedTimeStamp()));
                onUploadFinished(null);
            }

            @Override
            public void onFailed(String message) {
                onUploadFinished(message);
            }
        });
    }

    protected void signalUploadFinishedFailed(String message) {
        setRestUploadCounter(0);
        onUploadFinished(message);
    }

    /**
     * Reports once: the run is stopped first, so a later result of the same run is dropped.
     */
    private synchronized void onUploadFinished(String failure) {
        OnUploadCallback callback = mUploadCallback;
        mUploadCallback = null;
        stopRunning();
        if (Utils.isNull(callback))
            return;
        if (Utils.isNull(failure))
            callback.onSuccess();
        else
            callback.onFailed(failure);
    }

    /**
     * The staging directory of a download; nothing is copied over the live data before all of it
     * is here.
     */
    protected File getDownloadRootDirectory() {
        return BackupUtils.getBackupDirectory(Settings.CLOUD_TEMP_DIRECTORY_NAME, mContext);
    }

    protected File getDownloadAttachmentsDirectory() {
        return BackupUtils.getBackupDirectory(Settings.CLOUD_TEMP_DIRECTORY_ATTACHMENTS_NAME, mContext);
    }

    protected synchronized void setRestDownloadCounter(int value) {
        mRestDownloadCounter = value;
    }

    protected synchronized void decRestDownloadCounter() {
        mRestDownloadCounter--;
    }

    protected synchronized void checkAndFinishDownloading(boolean bSyncAttachments) {
        if (mRestDownloadCounter <= 0)
            doFinishDownloading(bSyncAttachments);
    }

    protected void processDownloadException(Exception e) {
        Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        processDownloadException("Download error: " + e.getMessage());
    }

    protected void processDownloadException(String message) {
        Log.e(TAG, "Download error: " + message);
        setRestDownloadCounter(0);
        onDownloadFinished(message);
    }

    /**
     * The staged files are checked, then put in place of the live ones, and only then are the
     * stamps advanced. A run that has already ended does nothing.
     */
    protected synchronized void doFinishDownloading(boolean bSyncAttachments) {
        if (!isRunning())
            return;
        setRestDownloadCounter(0);
        File database = getStagedFile(getDownloadRootDirectory(), SyncDataWrapper.getDatabaseName());
        if (Utils.isNull(database))
            return;
        List<File> attachments = new ArrayList<>();
        if (bSyncAttachments && !Utils.isNull(mDriveInfo) && !Utils.isNull(mDriveInfo.getAttachmentFiles())) {
            for (SyncDriveFileHolder holder : mDriveInfo.getAttachmentFiles()) {
                File file = getStagedFile(getDownloadAttachmentsDirectory(), holder.getName());
                if (Utils.isNull(file))
                    return;
                attachments.add(file);
            }
        }
        if (!putInPlace(database, attachments))
            return;
        Settings.get(mContext).setSyncCloudLastDownloadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));
        AccountDbHelper.clear();
        ArticleDbHelper.clear();
        // Rows that just arrived by download are not to be uploaded again.
        Settings.get(mContext).setSyncCloudLastUploadTimeStamp(FinanceHelper.getMaxTransactionsArticlesTimeStamp(mContext));
        onDownloadFinished(null);
    }

    /**
     * Puts the one staged attachment in place.
     */
    protected synchronized void doFinishDownloading(SyncAttachment attachment) {
        if (!isRunning())
            return;
        setRestDownloadCounter(0);
        File file = getStagedFile(getDownloadAttachmentsDirectory(), attachment.getName());
        if (!Utils.isNull(file) && putInPlace(null, Collections.singletonList(file)))
            onDownloadFinished(null);
    }

    /**
     * The staged file, or null once its absence is reported.
     */
    private File getStagedFile(File directory, String name) {
        File file = new File(directory, name);
        if (file.isFile())
            return file;
        onDownloadFinished("Download error: no " + name);
        return null;
    }

    /**
     * False once a failure is reported.
     */
    private boolean putInPlace(File database, List<File> attachments) {
        try {
            if (!Utils.isNull(database))
                replaceDatabase(database);
            copyAttachments(attachments);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            onDownloadFinished("Download error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Nothing hands out the database while its file is replaced; its old write-ahead log and
     * shared memory go with it.
     */
    private void replaceDatabase(File database) throws Exception {
        DbSchemaHelper dbSchemaHelper = DbSchemaHelper.get(mContext);
        dbSchemaHelper.setDatabaseCoping(true);
        try {
            dbSchemaHelper.closeOperationDatabase();
            File live = mContext.getDatabasePath(SyncDataWrapper.getDatabaseName());
            new File(live.getPath() + "-wal").delete();
            new File(live.getPath() + "-shm").delete();
            Files.copy(database.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            dbSchemaHelper.setDatabaseCoping(false);
        }
    }

    private void copyAttachments(List<File> files) throws Exception {
        File directory = BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, mContext);
        for (File file : files)
            Files.copy(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private synchronized void onDownloadFinished(String failure) {
        OnDownloadCallback callback = mDownloadCallback;
        mDownloadCallback = null;
        stopRunning();
        if (Utils.isNull(callback))
            return;
        if (Utils.isNull(failure))
            callback.onSuccess();
        else
            callback.onFailed(failure);
    }

}
