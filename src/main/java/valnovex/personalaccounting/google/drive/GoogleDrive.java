package valnovex.personalaccounting.google.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.Attachment;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Coordinates Google sign-in and the upload and download of the database file and attachments with
 * Drive. Every Drive call is asynchronous and reports back through the callback interfaces below.
 */
public class GoogleDrive {

    private final static String TAG = "GoogleDrive";

    /**
     * The Drive folder name. The local download staging directories use different names.
     */
    private static final String ROOT_FOLDER = "PersonalFinance";
    private static final String ATTACHMENTS_FOLDER = "Attachments";
    /**
     * Request code used when starting the sign-in activity. The activity result for this code is
     * what handleSignInResult expects.
     */
    public static final int REQUEST_CODE_SIGN_IN = 100;
    private static GoogleDrive mGoogleDrive;
    private GoogleDriveService mDriveServiceHelper;
    private GoogleSignInAccount mGoogleSignInAccount;
    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleSignInClient mGoogleSignInClient;
    private boolean mIsRunning;
    private GoogleDriveInfo mGoogleDriveInfo;
    private OnGetInfoCallback mOnGetInfoCallback;
    private OnUploadCallback mUploadCallback;
    private OnDownloadCallback mDownloadCallback;
    /**
     * Both counters stay null until set. They are assigned before any transfer that decrements
     * them begins.
     */
    private Integer mAttachmentsRestDownloadCounter;
    private Integer mAttachmentsRestUploadCounter;
    /**
     * These two stamps are shared by upload and download, so only one of those may run at a time.
     */
    private long mLastTimeStamp;
    private long mLastTimeStampNew;

    private Context mContext;

    public boolean isRunning() {
        return mIsRunning;
    }

    private void setRunning(boolean running) {
        mIsRunning = running;
    }

    private void startRunning() { setRunning(true); }

    private void stopRunning() { setRunning(false); }

    /**
     * Lazy singleton. The context from the first call is kept for the life of the instance, and
     * contexts passed later are ignored.
     */
    public static GoogleDrive get(Context context)
    {
        if (null == mGoogleDrive) {
            mGoogleDrive = new GoogleDrive(context);
        }

        return mGoogleDrive;
    }

    private GoogleDrive(Context context)
    {
        mContext = context;

        init();
    }

    /**
     * If getResult throws, the previous account and Drive service are kept. The service is rebuilt
     * only when an account is returned.
     */
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            mGoogleSignInAccount = completedTask.getResult(ApiException.class);
            if (Utils.isNull(mGoogleSignInAccount)) return;

            mDriveServiceHelper = new GoogleDriveService(GoogleDriveService.getGoogleDriveService(mContext, mGoogleSignInAccount, ROOT_FOLDER));

        } catch (ApiException e) {

            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public String getLastSignedInAccountTitle() {

        if (Utils.isNull(mGoogleSignInAccount)) {

            return null;
        }

        // Gives "Name\nemail" when a display name exists, otherwise only the email.
        return ((!Utils.isNull(mGoogleSignInAccount.getDisplayName())) ? mGoogleSignInAccount.getDisplayName() + "\n" : StringUtils.EMPTY_STRING) + mGoogleSignInAccount.getEmail();
    }

    public void googleSignIn(final Activity activity) {

        if (Utils.isNull(activity)) return;

        // The sign-in intent is launched once sign-out completes. googleSignOut only ever calls
        // onSuccess, so the empty onFailed is never reached.
        googleSignOut(true, new OnUploadCallback() {
            @Override
            public void onSuccess() {

                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
            }

            @Override
            public void onFailed(String message) {}
        });
    }

    /**
     * The revoke is not awaited. The account is cleared in onComplete whether or not sign-out
     * succeeded.
     */
    public void googleSignOut(boolean bRevoke, final OnUploadCallback callback) {

        if (bRevoke) revokeAccess();

        // onComplete fires for both success and failure of the sign-out task.
        mGoogleSignInClient.signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        mGoogleSignInAccount = null;
                        if (!Utils.isNull(callback)) callback.onSuccess();
                    }
                });
    }

    /**
     * When sync is disabled or no account or service exists, the caller still gets onSuccess
     * without any Drive call being made.
     */
    public void uploadToGoogleDrive(boolean bSyncAttachments, OnUploadCallback callback) {

        mUploadCallback = callback;
        if ((Settings.get(mContext).isGoogleDriveEnable() == false) || (Utils.isNull(mGoogleSignInAccount)) || (Utils.isNull(mDriveServiceHelper)))
        {
            onUploadFinished();

            return;
        }

        startRunning();

        // Upload is incremental. Only rows changed since the last successful upload stamp are
        // collected.
        mLastTimeStamp = Settings.get(mContext).getGoogleDriveLastUploadTimeStamp();

        List<Transaction> transactions = TransactionDbHelper.get(mContext).getTransactionsForUploading(mLastTimeStamp);
        List<Article> articles = ArticleDbHelper.get(mContext).getArticlesForUploading(mLastTimeStamp);
        List<Account> accounts = AccountDbHelper.get(mContext).getAccountsForUploading(mLastTimeStamp);

        // This is computed before the empty check, as the newest stamp among the three lists. For
        // example, transactions up to 500, articles up to 700 and no accounts give 700.
        mLastTimeStampNew = Math.max(Transaction.getMaxTimeStamp(transactions), Math.max(Article.getMaxTimeStamp(articles), Account.getMaxTimeStamp(accounts)));

        // When nothing has changed, the run finishes as success and neither stamp is touched.
        if ((Utils.isNull(transactions) || (transactions.size() == 0)) && (Utils.isNull(articles) || (articles.size() == 0)) && (Utils.isNull(accounts) || (accounts.size() == 0)))
        {
            onUploadFinished();

            return;
        }

        // one for the database file plus one for each attachment
        setRestUploadCounter(1 + ((bSyncAttachments) ? Transaction.getTotalAttachmentsCount(transactions) : 0));

        // The counter must be set before any transfer starts, because each completion decrements
        // it and checks for zero.
        uploadToGoogleDrive(transactions, bSyncAttachments);
    }

    /**
     * A missing root folder is reported as success with both the database file and the attachment
     * list set to null.
     */
    public void readGoogleDriveInfo(final OnGetInfoCallback callback) {

        mOnGetInfoCallback = callback;
        mGoogleDriveInfo = new GoogleDriveInfo();

        findFolder(ROOT_FOLDER, null, new OnFileHolderCallback() {

            @Override
            public void onSuccess(GoogleDriveFileHolder rootDirectoryHolder) {

                if (Utils.isNull(rootDirectoryHolder)) {

                    mGoogleDriveInfo.setDatabaseFile(null);
                    mGoogleDriveInfo.setAttachmentFiles(null);
                    mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);

                    return;
                }

                // This lookup and the attachments folder lookup below run concurrently on the same
                // info object.
                findFile("accounting.db", rootDirectoryHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder holder) {

                        mGoogleDriveInfo.setDatabaseFile(holder);
                    }

                    @Override
                    public void onFailed(String message) {

                        mGoogleDriveInfo.setDatabaseFile(null);
                        mOnGetInfoCallback.onFailed("Can't find database file");
                    }
                });

                findFolder(ATTACHMENTS_FOLDER, rootDirectoryHolder.getId(), new OnFileHolderCallback() {

                    @Override
                    public void onSuccess(GoogleDriveFileHolder attachmentsDirectoryHolder) {

                        if (Utils.isNull(attachmentsDirectoryHolder)) {

                            return;
                        }

                        mDriveServiceHelper.queryFiles(attachmentsDirectoryHolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                    @Override
                                    public void onSuccess(final List<GoogleDriveFileHolder> fileHolders) {

                                        GoogleDriveFileHolder.getMaxModifiedTimeStamp(fileHolders);
                                        mGoogleDriveInfo.setAttachmentFiles(new ArrayList<>(fileHolders));
                                        mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                        Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                                        mGoogleDriveInfo.setAttachmentFiles(null);
                                        mOnGetInfoCallback.onFailed(e.getMessage());
                                    }
                                });

                    }

                    @Override
                    public void onFailed(String message) {

                        mGoogleDriveInfo.setAttachmentFiles(null);
                        mOnGetInfoCallback.onFailed(message);
                    }
                });
            }

            @Override
            public void onFailed(String message) {

                mGoogleDriveInfo.setDatabaseFile(null);
                mOnGetInfoCallback.onFailed(message);
            }
        });
    }

    /**
     * The staging directory for the downloaded database. It is filled before anything is copied
     * over the live data.
     */
    private File getDownloadRootDirectory() {

        return FileUtils.getDirectory(Environment.DIRECTORY_DOCUMENTS, "Personal finance/GoogleDrive_download", mContext);
    }

    /**
     * The staging directory for downloaded attachments, nested inside the root staging directory.
     */
    private File getDownloadAttachmentsDirectory() {

        return FileUtils.getDirectory(Environment.DIRECTORY_DOCUMENTS, "Personal finance/GoogleDrive_download/Attachments", mContext);
    }

    public void downloadFromGoogleDrive(final GoogleDriveInfo googleDriveInfo, final boolean bSyncAttachments, final OnDownloadCallback callback) {

        mDownloadCallback = callback;
        mGoogleDriveInfo = googleDriveInfo;

        Log.i(TAG, "Starting downloadFromGoogleDrive...");

        startRunning();

        if (Utils.isNull(googleDriveInfo.getDatabaseFile())) {

            processDownloadException(new Exception("Can't download from Google drive. Please check your connection settings and try again"));

            return;
        }

        File rootDirectory = getDownloadRootDirectory();

        // The staging area is emptied so that the correctness check sees only files from this
        // download.
        FileUtils.clearDirectory(rootDirectory);
        File databaseFile = new File(rootDirectory, googleDriveInfo.getDatabaseFile().getName());

        mLastTimeStamp = Settings.get(mContext).getGoogleDriveLastDownloadTimeStamp();
        // The new download stamp is the newest modification time across the database file and all
        // attachment files.
        mLastTimeStampNew = Math.max(googleDriveInfo.getDatabaseFile().getModifiedTimeStamp(), GoogleDriveFileHolder.getMaxModifiedTimeStamp(googleDriveInfo.getAttachmentFiles()));

        mDriveServiceHelper.downloadFile(databaseFile, googleDriveInfo.getDatabaseFile().getId())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Log.i(TAG, "onSuccess: " + googleDriveInfo.getDatabaseFile().getName());

                        if (!bSyncAttachments) {

                            doFinishDownloading(bSyncAttachments);

                            return;
                        }

                        File attachmentsDirectory = getDownloadAttachmentsDirectory();
                        FileUtils.clearDirectory(attachmentsDirectory);

                        if (Utils.isNull(googleDriveInfo.getAttachmentFiles())) {

                            doFinishDownloading(bSyncAttachments);

                            return;
                        }

                        // The counter is set before any attachment download starts, since each
                        // completion decrements it.
                        setRestDownloadCounter(googleDriveInfo.getAttachmentFiles().size());

                        // Attachment downloads run in parallel. Each success decrements the
                        // counter, and the finish happens on the completion that brings it to
                        // zero.
                        for (final GoogleDriveFileHolder fileHolder : googleDriveInfo.getAttachmentFiles()) {

                            File file = new File(attachmentsDirectory, fileHolder.getName());

                            mDriveServiceHelper.downloadFile(file, fileHolder.getId())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {

                                        @Override
                                        public void onSuccess(Void aVoid) {

                                            Log.i(TAG, "onSuccess: " + fileHolder.getName());
                                            decRestDownloadCounter();
                                            checkAndFinishDownloading(bSyncAttachments);
                                        }

                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {

                                            Log.e(TAG, "onFailure: " + fileHolder.getName());
                                            processDownloadException(e);
                                        }

                                    });
                        }

                        // This also covers an empty attachment list. The counter is then 0 and the
                        // download finishes at once.
                        checkAndFinishDownloading(bSyncAttachments);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        processDownloadException(e);
                    }
                });
    }

    private void processDownloadException(Exception e) {

        Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        signalDownloadFinishedFailed("Download error: " + e.getMessage());
    }

    /**
     * Only a regular file named accounting.db directly inside the staging root counts. The
     * Attachments subdirectory does not.
     */
    private boolean checkDownloadedDatabaseForCorrectness() {

        File rootDirectory = getDownloadRootDirectory();

        if (Utils.isNull(rootDirectory) || (rootDirectory.exists() == false)) {

            return false;
        }

        File[] files = rootDirectory.listFiles();
        if (Utils.isNull(files) || (files.length == 0)) {

            return false;
        }

        for (final File file : files) {

            if (file.isFile() && (file.getName().equals("accounting.db"))) {

                return true;
            }
        }

        return false;
    }

    /**
     * The database file must be present. Without attachment sync, or with no remote attachments,
     * that is enough. Otherwise every remote attachment name must be present in staging. Extra
     * local files are ignored.
     */
    private boolean checkDownloadedFilesForCorrectness(final GoogleDriveInfo googleDriveInfo, final boolean bSyncAttachments) {

        if (checkDownloadedDatabaseForCorrectness() == false) return false;

        if (!bSyncAttachments) return true;

        if (Utils.isNull(googleDriveInfo.getAttachmentFiles()) || (googleDriveInfo.getAttachmentFiles().size() == 0)) return true;

        File attachmentsDirectory = getDownloadAttachmentsDirectory();
        if (Utils.isNull(attachmentsDirectory) || (attachmentsDirectory.exists() == false)) {

            Log.e(TAG, "checkDownloadedFiles: Google drive attachments download directory not exists");

            return false;
        }

        File[] attachmentFiles = attachmentsDirectory.listFiles();
        if (Utils.isNull(attachmentFiles)) {

            Log.e(TAG, "checkDownloadedFiles: No files in Google drive download directory");

            return false;
        }

        List<File> files = new ArrayList<>(Arrays.asList(attachmentFiles));

        for (final GoogleDriveFileHolder fileHolder : googleDriveInfo.getAttachmentFiles()) {

            if (FileUtils.isExists(files, fileHolder.getName()) == false) {

                Log.e(TAG, "checkDownloadedFiles: Can't download file: " + fileHolder.getName());

                return false;
            }
        }

        return true;
    }

    private boolean copyDownloadedFiles(final GoogleDriveInfo googleDriveInfo, final boolean bSyncAttachments) {

        if (Utils.isNull(mContext) || Utils.isNull(googleDriveInfo)) return false;

        try {

            final File downloadRootDirectory = getDownloadRootDirectory();
            final File downloadAttachmentsDirectory = getDownloadAttachmentsDirectory();

            final File dataDir = Environment.getDataDirectory();
            final File attachmentsDirectory = FileUtils.getAttachmentDirectory(mContext);

            // The app's open database is closed before its file is replaced.
            DbSchemaHelper.get(mContext).closeOperationDatabase();

            final File srcDatabaseFile = new File(downloadRootDirectory, "//accounting.db");
            final File dstDatabaseFile = new File(dataDir, BackupUtils.getFullDatabasePath(mContext));

            if (srcDatabaseFile.exists()) {

                // FileUtils.copy takes the destination first and the source second.
                FileUtils.copy(dstDatabaseFile, srcDatabaseFile);
            }

            if (!bSyncAttachments) return true;

            String[] downloadedAttachments = downloadAttachmentsDirectory.list();
            // list() gives null when the directory is missing or unreadable. That counts as
            // success only when no remote attachments were expected.
            if (Utils.isNull(downloadedAttachments)) {

                return (Utils.isNull(googleDriveInfo.getAttachmentFiles()) || (googleDriveInfo.getAttachmentFiles().size() == 0)) ? true : false;
            }

            // Every staged file is copied into the app attachments directory under its short name.
            for (final String attachmentFileShortName : downloadedAttachments) {

                final File downloadedAttachmentFile = new File(downloadAttachmentsDirectory, attachmentFileShortName);
                final File attachmentFile = new File(attachmentsDirectory, attachmentFileShortName);

                FileUtils.copy(attachmentFile, downloadedAttachmentFile);
            }

            return true;

        } catch (Exception e) {

            Log.e(TAG, "copyDownloadedFiles: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return false;
    }

    /**
     * A missing item, or an item that is not a folder, is reported as success with null rather
     * than as a failure.
     */
    private void findFolder(final String name, String parentPath, final OnFileHolderCallback callback) {

        findItem(name, parentPath, new OnFileHolderCallback() {

            @Override
            public void onSuccess(GoogleDriveFileHolder foundFolderHolder) {

                if (Utils.isNull(foundFolderHolder) || !foundFolderHolder.isFolder()) {

                    callback.onSuccess(null);

                    return;
                }

                callback.onSuccess(foundFolderHolder);
            }

            @Override
            public void onFailed(String message) {

                if (!Utils.isNull(callback)) {

                    callback.onFailed(message);
                }
            }
        });
    }

    /**
     * A missing item, or an item that is a folder, is reported as success with null rather than as
     * a failure.
     */
    private void findFile(final String name, String parentPath, final OnFileHolderCallback callback) {

        findItem(name, parentPath, new OnFileHolderCallback() {

            @Override
            public void onSuccess(GoogleDriveFileHolder foundFileHolder) {

                if (Utils.isNull(foundFileHolder) || foundFileHolder.isFolder()) {

                    callback.onSuccess(null);

                    return;
                }

                callback.onSuccess(foundFileHolder);
            }

            @Override
            public void onFailed(String message) {

                if (!Utils.isNull(callback)) {

                    callback.onFailed(message);
                }
            }
        });
    }

    /**
     * When no Drive service exists (not signed in), this returns without invoking either callback.
     */
    private void findItem(final String name, String parentPath, final OnFileHolderCallback callback) {

        if (Utils.isNull(mDriveServiceHelper)) return;

        mDriveServiceHelper.queryFiles(parentPath)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(final List<GoogleDriveFileHolder> fileHolders) {

                        GoogleDriveFileHolder foundHolder = GoogleDriveFileHolder.getItem(fileHolders, name);

                        if (!Utils.isNull(callback) && !Utils.isNull(foundHolder)) {

                            callback.onSuccess(foundHolder);

                            return;
                        }

                        callback.onSuccess(null);
                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.e(TAG, "Find error: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                        if (!Utils.isNull(callback)) {

                            callback.onFailed("Find error: " + e.getMessage());
                        }
                    }
                });
    }

    private void init()
    {
        // The drive.file scope limits access to files that this app created or opened on Drive.
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mContext, mGoogleSignInOptions);

        // The last signed-in account is restored so that Drive calls work after a restart without
        // signing in again.
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if (!Utils.isNull(mGoogleSignInAccount)) {

            mDriveServiceHelper = new GoogleDriveService(GoogleDriveService.getGoogleDriveService(mContext, mGoogleSignInAccount, ROOT_FOLDER));
        }
    }

    private void revokeAccess() {

        mGoogleSignInClient
                .revokeAccess()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    /**
     * The callback runs before the running flag is cleared, so isRunning() is still true inside
     * it. The same holds for the three methods below.
     */
    private void onUploadFinished() {

        if (!Utils.isNull(mUploadCallback)) mUploadCallback.onSuccess();
        stopRunning();
    }

    private void onUploadFinishedFailed(String message) {

        if (!Utils.isNull(mUploadCallback)) mUploadCallback.onFailed(message);
        stopRunning();
    }

    private void onDownloadFinished() {

        if (!Utils.isNull(mDownloadCallback)) mDownloadCallback.onSuccess();
        stopRunning();
    }

    private void onDownloadFinishedFailed(String message) {

        if (!Utils.isNull(mDownloadCallback)) mDownloadCallback.onFailed(message);
        stopRunning();
    }


    /**
     * The upload is complete only when the counter reaches zero. Drive info is then reread so that
     * the download stamp also covers the modified times of the files just uploaded. Success is
     * reported only after that read succeeds.
     */
    private void checkAndSignalUploadFinished() {

        if (mAttachmentsRestUploadCounter <= 0) {

            // Math.max keeps the stamp from moving backwards. For example, a stored 1000 and a new
            // 900 leave 1000.
            Settings.get(mContext).setGoogleDriveLastUploadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));
            readGoogleDriveInfo(new OnGetInfoCallback() {
                @Override
                public void onSuccess(GoogleDriveInfo googleDriveInfo) {

                    Settings.get(mContext).setGoogleDriveLastDownloadTimeStamp(Math.max(mLastTimeStamp, googleDriveInfo.getMaxModifiedTimeStamp()));
                    onUploadFinished();
                }

                @Override
                public void onFailed(String message) {

                }
            });
        }
    }

    private void signalUploadFinishedFailed(String message) {

        setRestUploadCounter(0);
        onUploadFinishedFailed(message);
    }

    private void checkAndFinishDownloading(boolean bSyncAttachments) {

        if (mAttachmentsRestDownloadCounter <= 0) {

            doFinishDownloading(bSyncAttachments);
        }
    }

    private void signalDownloadFinishedFailed(String message) {

        setRestDownloadCounter(0);
        onDownloadFinishedFailed(message);
    }

    /**
     * The staging files are validated, then copied over the live data, and only then are the
     * stamps advanced.
     */
    private void doFinishDownloading(boolean bSyncAttachments) {

        // The counter is reset here because this point is also reached directly when no
        // attachments are downloaded.
        setRestDownloadCounter(0);
        if (checkDownloadedFilesForCorrectness(mGoogleDriveInfo, bSyncAttachments)) {

            if (copyDownloadedFiles(mGoogleDriveInfo, bSyncAttachments)) {

                Settings.get(mContext).setGoogleDriveLastDownloadTimeStamp(Math.max(mLastTimeStamp, mLastTimeStampNew));

                // Both helpers are cleared after the database file has been replaced and before
                // FinanceHelper reads from it.
                TransactionDbHelper.clear();
                ArticleDbHelper.clear();
                // The upload stamp is set to the newest local stamp, so rows that just arrived by
                // download are not uploaded again.
                Settings.get(mContext).setGoogleDriveLastUploadTimeStamp(FinanceHelper.getMaxTransactionsArticlesTimeStamp(mContext));

                onDownloadFinished();
            }
        }
    }

    private void onGetInfoFinished() {

        if (!Utils.isNull(mOnGetInfoCallback)) mOnGetInfoCallback.onSuccess(mGoogleDriveInfo);
    }

    private void setRestUploadCounter(int value) {

        mAttachmentsRestUploadCounter = value;
    }

    private void decRestUploadCounter() {

        mAttachmentsRestUploadCounter--;
    }

    private void setRestDownloadCounter(int value) {

        mAttachmentsRestDownloadCounter = value;
    }

    private void decRestDownloadCounter() {

        mAttachmentsRestDownloadCounter--;
    }

    /**
     * The database upload starts before the attachments folder is created. Both paths decrement
     * the same counter.
     */
    private void uploadToGoogleDrive(final List<Transaction> transactions, boolean bSyncAttachments) {

        createFolderIfNotExist(ROOT_FOLDER, null, new OnFileHolderCallback() {
            @Override
            public void onSuccess(GoogleDriveFileHolder rootDirectoryHolder) {

                if (Utils.isNull(rootDirectoryHolder)) {

                    stopRunning();

                    return;
                }

                Log.i(TAG, "onSuccess: " + rootDirectoryHolder.getName());

                // Without attachment sync, this single upload is the only pending completion (the
                // counter is 1).
                uploadDatabaseFile(rootDirectoryHolder.getId());

                if (!bSyncAttachments) return;

                createFolderIfNotExist(ATTACHMENTS_FOLDER, rootDirectoryHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder attachmentsDirectoryHolder) {

                        if (Utils.isNull(attachmentsDirectoryHolder)) {

                            stopRunning();

                            return;
                        }

                        Log.i(TAG, "onSuccess: " + attachmentsDirectoryHolder.getName());
                        uploadAttachmentsFiles(transactions, attachmentsDirectoryHolder.getId());
                    }

                    @Override
                    public void onFailed(String message) {

                        Log.e(TAG, "onFailed: " + message);
                        signalUploadFinishedFailed(message);
                    }
                });
            }

            @Override
            public void onFailed(String message) {

                Log.e(TAG, "onFailed: " + message);
                signalUploadFinishedFailed(message);
            }
        });
    }

    private void createFolderIfNotExist(String name, String parentPath, final OnFileHolderCallback callback) {

        mDriveServiceHelper.createFolderIfNotExist(name, parentPath)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder correctDirectoryHolder) {

                        Log.d(TAG, "onSuccess: " + new Gson().toJson(correctDirectoryHolder));
                        callback.onSuccess(correctDirectoryHolder);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.d(TAG, "onFailure: " + e.getMessage());
                    }
                });
    }

    /**
     * The operation database is closed before its file is read for upload.
     */
    private void uploadDatabaseFile(String parentPath) {

        DbSchemaHelper.get(mContext).closeOperationDatabase();

        File dataDir = Environment.getDataDirectory();
        File databaseFile = new File(dataDir, BackupUtils.getFullDatabasePath(mContext));
        uploadFile(databaseFile, parentPath, new OnUploadCallback() {
            @Override
            public void onSuccess() {

                decRestUploadCounter();
                checkAndSignalUploadFinished();
            }

            @Override
            public void onFailed(String message) {

                signalUploadFinishedFailed(message);
            }
        });
    }

    /**
     * A null transaction or a null attachment list contributes no uploads.
     */
    private void uploadAttachmentsFiles(final Transaction transaction, final String parentPath) {

        if (Utils.isNull(transaction) || Utils.isNull(transaction.getAttachments())) return;

        for (Attachment attachment: transaction.getAttachments()) {

            // The local file is found by the attachment name, and the attachment title is sent as
            // the Drive description.
            uploadFile(FileUtils.getAttachmentFile(attachment.getName(), mContext), parentPath, attachment.getTitle(), new OnUploadCallback() {
                @Override
                public void onSuccess() {

                    decRestUploadCounter();
                    checkAndSignalUploadFinished();
                }

                @Override
                public void onFailed(String message) {

                    signalUploadFinishedFailed(message);
                }
            });
        }
    }

    private void uploadAttachmentsFiles(final List<Transaction> transactions, final String parentPath) {

        if (Utils.isNull(transactions)) return;

        for (Transaction transaction : transactions) {

            uploadAttachmentsFiles(transaction, parentPath);
        }
    }

    /**
     * The database upload carries an empty description.
     */
    private void uploadFile(File fileForUpload, String parentPath, OnUploadCallback callback) {

        uploadFile(fileForUpload, parentPath, StringUtils.EMPTY_STRING, callback);
    }

    private void uploadFile(File fileForUpload, String parentPath, String description, OnUploadCallback callback) {

        // The MIME type is derived from the file extension.
        String extension = FileUtils.getExtension(fileForUpload.getName());
        mDriveServiceHelper.uploadFile(fileForUpload, FileUtils.fileExtension2MimeType(extension), parentPath, description)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {

                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {

                        // Results that arrive after the run has stopped, for example after a
                        // failure ended it, are dropped. They must not touch the counter or the
                        // caller's callback.
                        if (!isRunning()) return;

                        Log.d(TAG, "uploadFile success: " + new Gson().toJson(googleDriveFileHolder));
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.e(TAG, "uploadFile error: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                        callback.onFailed("Upload error: " + e.getMessage());
                    }
                });
    }

    public interface OnUploadCallback {

        void onSuccess();
        void onFailed(String message);
    }

    public interface OnDownloadCallback {

        void onSuccess();
        void onFailed(String message);
    }

    public interface OnGetInfoCallback {

        void onSuccess(GoogleDriveInfo googleDriveInfo);
        void onFailed(String message);
    }

    /**
     * Internal callback for folder and file lookups, where null in onSuccess means the item was
     * not found.
     */
    interface OnFileHolderCallback {
        void onSuccess(GoogleDriveFileHolder googleDriveFileHolder);
        void onFailed(String message);
    }

}
