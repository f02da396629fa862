/*
 * Runs a personal-accounting sync against Dropbox. It signs in with OAuth2 PKCE, reads which
 * database file and attachments exist in the cloud, and uploads or downloads them. Every network
 * call is queued on one single-thread executor, so requests run one at a time in submission order.
 * The Dropbox client they share is built lazily from a credential string kept in Settings. Results
 * travel through callbacks into the sync state held by CloudBase, such as the drive info, the
 * running flag and a countdown of pending downloads. The download methods read the drive info that
 * readDriveInfo fills, or that a caller passes in.
 */
package valnovex.personalaccounting.sync.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.util.DateTime;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.ConnectivityStatus;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

//Manage Dropbox in background thread.
public class DropboxCloud extends CloudBase {

    /**
     * Receives the signed-in account, or null when it could not be read; it is called from the
     * executor thread after a read, or from the caller's thread when there is no connection.
     */
    public interface OnCompleted {
        void onTaskCompleted(FullAccount account);
    }

    private static final String TAG = "Dropbox";

    /**
     * Client identifier sent with every request config built here, both for sign-in and for the
     * API client.
     */
    private static final String CLIENT_IDENTIFIER = "PersonalAccounting.Dropbox";

    /**
     * App key identifying this app to Dropbox when the PKCE sign-in starts.
     */
    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Lazily created shared instance returned by get.
     */
    private static DropboxCloud mDropBox;

    /**
     * One worker thread for all Dropbox calls, so listing, folder creation, uploads and downloads
     * never overlap and run in the order they were queued; a task queued from inside a running
     * task waits until that task returns.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared API client; it stays null until init parses a stored credential, and while it is null
     * every operation here returns without contacting Dropbox.
     */
    private DbxClientV2 mClient;

    private DropboxCloud(Context context) {
        super(context);
    }

    /**
     * Returns the single instance; only the first call's context reaches the constructor, and the
     * context argument of later calls is ignored.
     */
    public static DropboxCloud get(Context context) {
        if (mDropBox == null) {
            mDropBox = new DropboxCloud(context);
        }
        return mDropBox;
    }

    /**
     * Creates a top-level folder named by id on the executor thread and reports success with an
     * empty holder, both when the folder is created and when it already exists. Other errors never
     * reach the callback's onFailed; they end the upload through signalUploadFinishedFailed. The
     * callback runs on the executor thread.
     */
    private void createFolderIfNotExist(String id, String parentId, final OnFileHolderCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    initIfNeeded();

                    // Without a client the task ends and the callback is not called at all.
                    if (Utils.isNull(mClient)) {
                        return null;
                    }

                    // The path is always built from the root, e.g. id "Attachments" gives
                    // "/Attachments".
                    mClient.files().createFolderV2("/" + id);

                    Log.i(TAG, "onSuccess: " + new Gson().toJson(new SyncDriveFileHolder()));

                    callback.onSuccess(new SyncDriveFileHolder());
                }
                catch (CreateFolderErrorException e) {
                    // Folder already exists - treat as success
                    if (e.errorValue.isPath() &&
                            e.errorValue.getPathValue().isConflict()) {

                        Log.i(TAG, "onSuccess: " + id);
                        callback.onSuccess(new SyncDriveFileHolder());
                    }
                    else {
                        // Any other folder error, and any exception caught below, fails the whole
                        // upload instead of calling back.
                        Log.e(TAG, "onFailure: " + e.getMessage());
                        signalUploadFinishedFailed(e.getMessage());
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "onFailure: " + e.getMessage());
                    signalUploadFinishedFailed(e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Looks up an entry among the children of parentId and passes it on only when it is a file; a
     * missing entry or a folder both yield onSuccess(null), and lookup errors go to onFailed.
     */
    private void findFile(String id, String parentId, final OnFileHolderCallback callback) {
        findItem(id, parentId, new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                if (!Utils.isNull(callback)) {
                    callback.onFailed(errMessage);
                }
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                if (Utils.isNull(syncDriveFileHolder)
                    || syncDriveFileHolder.isFolder()) {
                    callback.onSuccess(null);
                }
                else {
                    callback.onSuccess(syncDriveFileHolder);
                }
            }
        });
    }

    /**
     * Counterpart of findFile that keeps only folders: a missing entry or a file yields
     * onSuccess(null).
     */
    private void findFolder(String id, String parentId, final OnFileHolderCallback callback) {
        findItem(id, parentId, new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                if (!Utils.isNull(callback)) {
                    callback.onFailed(errMessage);
                }
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                if (Utils.isNull(syncDriveFileHolder)
                    || !syncDriveFileHolder.isFolder()) {
                    callback.onSuccess(null);
                }
                else {
                    callback.onSuccess(syncDriveFileHolder);
                }
            }
        });
    }

    /**
     * Lists parentId through queryFiles and picks the entry for id with
     * SyncDriveFileHolder.getItem, reporting onSuccess(null) when none is found. The listeners are
     * added without an executor, so per the Play services Tasks API they run on the main thread,
     * not the worker thread.
     */
    private void findItem(String id, String parentId, final OnFileHolderCallback callback) {
        queryFiles(parentId).addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
            @Override
            public void onSuccess(List<SyncDriveFileHolder> fileList) {

                SyncDriveFileHolder syncDriveFileHolder = SyncDriveFileHolder.getItem(fileList, id);
                if (!Utils.isNull(callback)
                    && !Utils.isNull(syncDriveFileHolder)) {
                    callback.onSuccess(syncDriveFileHolder);
                }
                else {
                    callback.onSuccess(null);
                }
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // A listing failure, such as a network or path error, is logged with its stack
                // trace and reported through onFailed.
                Log.e(TAG, "Find error: " + exception.getMessage() + "\n" + Debug.getStackTrace(exception));
                if (!Utils.isNull(callback)) {
                    callback.onFailed("Find error: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Builds the client only when none exists, so a working client is reused by every later task.
     */
    private void initIfNeeded() {
        if (Utils.isNull(mClient)) {
            init();
        }
    }

    /**
     * Builds mClient from the credential string stored in Settings; with no context or a blank
     * credential nothing happens and mClient keeps its previous value.
     */
    @Override
    protected void init() {
        if (!Utils.isNull(getContext())
            && !StringUtils.isNullOrBlank(Settings.get(getContext()).getDropBoxDbxCredential())) {
            try {
                // Parses the stored string back into a credential, the string retrieveOAuth2Token
                // saved with credential.toString().
                DbxCredential credential = DbxCredential.Reader.readFully(Settings.get(getContext()).getDropBoxDbxCredential());

                // Routes every API request through the requestor from DropboxUtils, so the server
                // address in Settings applies to this client.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).withHttpRequestor(DropboxUtils.getHttpRequestor(getContext())).build();

                mClient = new DbxClientV2(requestConfig, credential);
            }
            catch (Exception e) {
                // A parse or build failure is only logged; mClient keeps its previous value, so
                // with no earlier client the operations keep returning quietly.
                Log.e(TAG, "init: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        }
    }

    /**
     * Lists every entry of a folder on the executor thread, following continuation cursors to the
     * last page, and converts each entry into a holder. Files carry id, name, server-modified time
     * and size; folders carry only id, name and the folder flag. The task resolves to null, not to
     * an empty list, when there is no client.
     */
    private Task<List<SyncDriveFileHolder>> queryFiles(@Nullable String parentId) {
        return Tasks.call(mExecutor, new Callable<List<SyncDriveFileHolder>>() {
            @Override
            public List<SyncDriveFileHolder> call() throws Exception {
                initIfNeeded();

                if (Utils.isNull(mClient)) {
                    return null;
                }

                List<SyncDriveFileHolder> result = new ArrayList<>();
                // A blank parentId lists the root, which the API addresses as the empty path;
                // "Attachments" lists "/Attachments".
                ListFolderResult listFolderResult = mClient.files().listFolder(StringUtils.isNullOrBlank(parentId) ? "":
                        "/" + parentId);
                while (true) {
                    for (Metadata metadata: listFolderResult.getEntries()) {
                        SyncDriveFileHolder syncDriveFileHolder = new SyncDriveFileHolder();
                        if (metadata instanceof FileMetadata) {
                            FileMetadata file = (FileMetadata) metadata;

                            syncDriveFileHolder.setId(file.getId());
                            syncDriveFileHolder.setName(file.getName());
                            // Uses the server-side modification time, converted from milliseconds.
                            syncDriveFileHolder.setModifiedTime(new DateTime(file.getServerModified().getTime()));
                            syncDriveFileHolder.setSize(file.getSize());
                            syncDriveFileHolder.setIsFolder(false);
                        }
                        else if (metadata instanceof FolderMetadata) {
                            FolderMetadata folder = (FolderMetadata) metadata;

                            syncDriveFileHolder.setId(folder.getId());
                            syncDriveFileHolder.setName(folder.getName());
                            syncDriveFileHolder.setIsFolder(true);
                        }
                        result.add(syncDriveFileHolder);
                    }

                    // Large folders come back in pages; each further page is fetched with the
                    // cursor of the previous one until hasMore is false.
                    if (!listFolderResult.getHasMore()) {
                        break;
                    }

                    listFolderResult = mClient.files().listFolderContinue(listFolderResult.getCursor());
                }

                return result;
            }
        });
    }

    /**
     * Fetches the current account on the executor thread, saves its formatted name and email in
     * Settings as the account title, and hands the account to the callback.
     */
    public void readLastSignedInAccountTitle(final OnCompleted callback) {
        // With no connection, or when the read fails, the callback gets a null account.
        if (!ConnectivityStatus.isConnected(getContext())) {
            if (!Utils.isNull(callback)) {
                callback.onTaskCompleted(null);
            }
            return;
        }

        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    initIfNeeded();

                    // Without a client the callback is not called, unlike the offline and error
                    // cases.
                    if (Utils.isNull(mClient)) {
                        return null;
                    }

                    FullAccount account = mClient.users().getCurrentAccount();

                    // The title is saved before the callback runs, so the callback can already
                    // read it from Settings.
                    Settings.get(getContext()).setDropBoxAccountTitle(DropboxUtils.getFullAccountInfoFormatted(account));

                    if (!Utils.isNull(callback)) {
                        callback.onTaskCompleted(account);
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                    if (!Utils.isNull(callback)) {
                        callback.onTaskCompleted(null);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Starts the Dropbox PKCE sign-in flow and returns at once; the resulting credential is
     * collected later through retrieveOAuth2Token.
     */
    public void signIn() {
        if (Utils.isNull(getContext())) {
            return;
        }

        DbxRequestConfig config = new DbxRequestConfig(CLIENT_IDENTIFIER);

        // These scopes cover reading account info and file metadata and reading and writing file
        // content, which the listing, folder creation, upload and download calls here need.
        List<String> scopes = ListUtils.createObjectList("account_info.read",
                                                        "files.metadata.read",
                                                        "files.content.write",
                                                        "files.content.read");

        Auth.startOAuth2PKCE(getContext(), DROPBOX_APP_KEY, config, scopes);
    }

    /**
     * Picks up the credential produced by the sign-in flow, stores it, rebuilds the client and
     * then reads the account title.
     */
    public void retrieveOAuth2Token(OnCompleted callback) {
        DbxCredential credential = Auth.getDbxCredential();
        if (Utils.isNull(credential)) {
            // When the sign-in produced no credential, the method returns without calling the
            // callback.
            return;
        }

        Settings.get(getContext()).setDropBoxDbxCredential(credential.toString());

        // Calls init directly instead of initIfNeeded, so a new sign-in replaces any existing
        // client; this runs on the caller's thread, not the executor.
        init();

        readLastSignedInAccountTitle(callback);
    }

    /**
     * Resets the drive info, then fills it with the root database file and the contents of the
     * Attachments folder. Only the attachments path reports onSuccess. The database lookup is
     * queued first on the single-thread executor, so its result is stored before the info is
     * handed over.
     */
    @Override
    public void readDriveInfo(final OnGetInfoCallback callback) {
        setOnGetInfoCallback(callback);
        setDriveInfo(new SyncDriveInfo());

        // A blank parentId searches the root for the entry named by the database name.
        findFile(SyncDataWrapper.getDatabaseName(), "", new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                getDriveInfo().setDatabaseFile(null);
                getOnGetInfoCallback().onFailed("Can't find database file");
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                // A missing database file leaves null here without reporting it; downloadFromCloud
                // later rejects info in that state.
                getDriveInfo().setDatabaseFile(syncDriveFileHolder);
            }
        });

        findFolder("Attachments", "", new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                getDriveInfo().setAttachmentFiles(null);
                getOnGetInfoCallback().onFailed(errMessage);
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                // A missing Attachments folder is not an error: the info is delivered with a null
                // attachment list.
                if (Utils.isNull(syncDriveFileHolder)) {
                    getDriveInfo().setAttachmentFiles(null);
                    getOnGetInfoCallback().onSuccess(getDriveInfo());
                }
                else {
                    // The folder's name is used as the path segment to list, so this lists the
                    // children of "/Attachments".
                    queryFiles(syncDriveFileHolder.getName())
                        .addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
                            @Override
                            public void onSuccess(List<SyncDriveFileHolder> fileList) {
                                getDriveInfo().setAttachmentFiles(new ArrayList<>(fileList));
                                getOnGetInfoCallback().onSuccess(getDriveInfo());
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.e(TAG, exception.getMessage() + "\n" + Debug.getStackTrace(exception));
                                getDriveInfo().setAttachmentFiles(null);
                                getOnGetInfoCallback().onFailed(exception.getMessage());
                            }
                        });
                }
            }
        });
    }

    /**
     * Uploads a local file on the executor thread into parentId, or into the root when parentId is
     * blank, replacing any existing file of the same name.
     */
    @Override
    protected void uploadFile(final File file, String parentId, final OnUploadCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // fileExists decides what happens to a missing local file; when it returns
                    // false the task ends here.
                    if (!fileExists(file, callback)) {
                        return null;
                    }

                    initIfNeeded();

                    if (Utils.isNull(mClient)) {
                        return null;
                    }

                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        // For example, parentId "Attachments" and file "r.jpg" give
                        // "/Attachments/r.jpg", and a blank parentId gives "/r.jpg". OVERWRITE
                        // mode makes a re-upload replace the earlier copy.
                        mClient.files().uploadBuilder(( StringUtils.isNullOrBlank(parentId) ? "" :
                            "/" + parentId ) + "/" + file.getName())
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                    }

                    // If the sync was stopped while the transfer ran, success is not reported.
                    if (!isRunning()) {
                        return null;
                    }

                    Log.i(TAG, "uploadFile success: " + file.getName());
                    callback.onSuccess();
                }
                catch (Exception e) {
                    Log.e(TAG, "uploadFile error: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    // Any exception from opening the local file or from the API goes to onFailed
                    // with its message.
                    callback.onFailed("Upload error: " + e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Downloads the remote entry named by id, inside parentId or the root, into fileSaveLocation
     * on the executor thread, and reports on that same thread.
     */
    public void downloadFile(final File fileSaveLocation, final String id, String parentId, final OnDownloadCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    initIfNeeded();

                    if (Utils.isNull(mClient)) {
                        return null;
                    }

                    try (FileOutputStream outputStream = new FileOutputStream(fileSaveLocation)) {
                        // id is used as a path segment, and callers pass entry names: parentId
                        // "Attachments" and id "r.jpg" read "/Attachments/r.jpg".
                        mClient.files().downloadBuilder(( StringUtils.isNullOrBlank(parentId) ? "" :
                                "/" + parentId ) + "/" + id).download(outputStream);
                    }

                    // A download that finishes after the sync was stopped is not reported as a
                    // success.
                    if (!isRunning()) {
                        return null;
                    }

                    Log.i(TAG, "downloadFile success: " + id);
                    callback.onSuccess();
                }
                catch (Exception e) {
                    Log.e(TAG, "downloadFile error: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    callback.onFailed("Upload error: " + e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Calls uploadDatabaseFile for the root first. Only when attachments are synced does it make
     * sure the Attachments folder exists and then upload the attachments into it.
     */
    @Override
    protected void uploadToCloud(final List<SyncAttachment> attachmentFiles, final boolean bSyncAttachments) {
        uploadDatabaseFile(StringUtils.EMPTY_STRING);

        if (!bSyncAttachments) {
            return;
        }

        // Folder creation is queued on the executor; its success callback runs on the executor
        // thread and starts the attachment uploads from there.
        createFolderIfNotExist("Attachments", StringUtils.EMPTY_STRING, new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                Log.e(TAG, "onFailed: " + errMessage);
                signalUploadFinishedFailed(errMessage);
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                if (Utils.isNull(syncDriveFileHolder)) {
                    stopRunning();
                } else {
                    Log.i(TAG, "onSuccess: " + syncDriveFileHolder.getName());
                    uploadAttachmentFiles(attachmentFiles, "Attachments");
                }
            }
        });
    }

    /**
     * Single-attachment variant: makes sure the Attachments folder exists, then uploads only this
     * attachment there, without touching the database file.
     */
    @Override
    protected void uploadToCloud(final SyncAttachment attachmentFile) {
        createFolderIfNotExist("Attachments", StringUtils.EMPTY_STRING, new OnFileHolderCallback() {
            @Override
            public void onFailed(String errMessage) {
                Log.e(TAG, "onFailed: " + errMessage);
                signalUploadFinishedFailed(errMessage);
            }

            @Override
            public void onSuccess(SyncDriveFileHolder syncDriveFileHolder) {
                if (Utils.isNull(syncDriveFileHolder)) {
                    stopRunning();
                } else {
                    Log.i(TAG, "onSuccess: " + syncDriveFileHolder.getName());
                    uploadAttachmentFile(attachmentFile, "Attachments");
                }
            }
        });
    }

    /**
     * Downloads one named attachment into the download attachments directory, using the attachment
     * list already in driveInfo.
     */
    @Override
    public void downloadFromCloud(SyncDriveInfo driveInfo, SyncAttachment attachment, final OnDownloadCallback callback) {
        setDownloadCallback(callback);
        setDriveInfo(driveInfo);

        Log.i(TAG, "Starting downloading from Dropbox...");
        startRunning();

        getDownloadRootDirectory();
        File downloadAttachmentsDirectory = getDownloadAttachmentsDirectory();
        // When the attachment is not listed in the cloud, finishing is reported at once without
        // any transfer.
        if (Utils.isNull(SyncDriveFileHolder.getItem(getDriveInfo().getAttachmentFiles(), attachment.getName()))) {
            doFinishDownloading(attachment);
            return;
        }
        // One pending download; the success callback brings the counter down to zero before
        // finishing.
        setRestDownloadCounter(1);
        for (final SyncDriveFileHolder attachmentHolder: getDriveInfo().getAttachmentFiles()) {
            if (attachment.getName().equals(attachmentHolder.getName())) {
                File fileToSave = new File(downloadAttachmentsDirectory, attachmentHolder.getName());
                // The transfer runs on the executor thread, and this callback fires there when it
                // ends.
                downloadFile(fileToSave, attachmentHolder.getName(), "Attachments", new OnDownloadCallback() {
                    @Override
                    public void onFailed(String errMessage) {
                        Log.e(TAG, "onFailure: " + attachmentHolder.getName());
                        processDownloadException(errMessage);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "onSuccess: " + attachmentHolder.getName());

                        decRestDownloadCounter();

                        doFinishDownloading(attachment);
                    }
                });
            }
        }
    }

    /**
     * Full restore: clears the download directory and downloads the database file. When
     * attachments are synced, it then clears the attachments directory and downloads every listed
     * attachment, finishing once the pending counter allows it.
     */
    @Override
    public void downloadFromCloud(SyncDriveInfo syncDriveInfo, final boolean bSyncAttachments, final OnDownloadCallback callback) {
        setDownloadCallback(callback);
        setDriveInfo(syncDriveInfo);

        Log.i(TAG, "Starting downloading from Dropbox...");
        startRunning();

        // Without a database file in the drive info, the state readDriveInfo leaves when none was
        // found, the download fails before touching local files.
        if (Utils.isNull(getDriveInfo().getDatabaseFile())) {
            processDownloadException(new Exception("Can't download from Dropbox. Please check your connection settings and try again"));
            return;
        }

        File downloadDirectory = getDownloadRootDirectory();
        // Old downloads are removed, so only this run's files remain.
        FileUtils.clearDirectory(downloadDirectory);

        //////////////////////////////////////// Database File
        final File fileToSave = new File(downloadDirectory, getDriveInfo().getDatabaseFile().getName());

        // Keeps the previous download's timestamp next to the newest cloud modification time for
        // the finishing step.
        setLastTimeStamp(Settings.get(getContext()).getSyncCloudLastDownloadTimeStamp());
        // Takes the newest of the database and attachment modification times, e.g. database 1000
        // and attachments up to 1500 give 1500.
        setLastTimeStampNew(Math.max(getDriveInfo().getDatabaseFile().getModifiedTimeStamp(),
                SyncDriveFileHolder.getMaxModifiedTimeStamp(getDriveInfo().getAttachmentFiles())));

        downloadFile(fileToSave, getDriveInfo().getDatabaseFile().getName(), "",
                new OnDownloadCallback() {
                    @Override
                    public void onFailed(String errMessage) {
                        processDownloadException(errMessage);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "onSuccess: " + getDriveInfo().getDatabaseFile().getName());

                        /////////////////// Attachment Files
                        if (!bSyncAttachments) {
                            // With attachments off, the run finishes right after the database
                            // file.
                            doFinishDownloading(bSyncAttachments);
                            return;
                        }

                        final File downloadAttachmentsDirectory = getDownloadAttachmentsDirectory();
                        // The attachments directory is cleared only after the database download
                        // succeeded.
                        FileUtils.clearDirectory(downloadAttachmentsDirectory);

                        // A null list means no Attachments folder was found, and that still counts
                        // as a finished run.
                        if (Utils.isNull(getDriveInfo().getAttachmentFiles())) {
                            doFinishDownloading(bSyncAttachments);
                            return;
                        }

                        // One count per listed attachment; each success decrements it and checks
                        // whether all are done. A failure does not decrement it and goes to
                        // processDownloadException instead.
                        setRestDownloadCounter(getDriveInfo().getAttachmentFiles().size());
                        for (final SyncDriveFileHolder fileHolder: getDriveInfo().getAttachmentFiles()) {
                            File fileToSave = new File(downloadAttachmentsDirectory, fileHolder.getName());
                            // This code runs inside the database download's task on the executor
                            // thread, so each download queued here starts only after that task
                            // returns.
                            downloadFile(fileToSave, fileHolder.getName(), "Attachments", new OnDownloadCallback() {
                                @Override
                                public void onFailed(String errMessage) {
                                    Log.e(TAG, "onFailure: " + fileHolder.getName());
                                    processDownloadException(errMessage);
                                }

                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, "onSuccess: " + fileHolder.getName());

                                    decRestDownloadCounter();

                                    checkAndFinishDownloading(bSyncAttachments);
                                }
                            });
                        }

                        // This check runs before any attachment download has started, so the
                        // counter still equals the list size. It covers the empty list, where no
                        // per-file callback will ever run the check.
                        checkAndFinishDownloading(bSyncAttachments);
                    }
                });
    }
}
