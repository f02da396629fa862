/*
 * Connects the app's cloud sync to Box. It configures and signs in a Box session, then finds,
 * lists, creates, uploads and downloads items under a "PersonalFinance" folder, which holds the
 * database file and an "Attachments" subfolder. Every request sent through the folder and file
 * APIs runs as a task on one single-thread executor, so requests run one at a time in submission
 * order. Most callbacks fire on that worker thread. readDriveInfo builds the SyncDriveInfo that
 * downloadFromCloud later takes to fetch files, and uploadToCloud makes sure both folders exist
 * before handing their ids to base-class upload steps.
 */
package valnovex.personalaccounting.sync.box;

import android.content.Context;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.util.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class BoxCloud extends CloudBase {

    private static final String TAG = "BoxCloud";

    /**
     * Copied into the static BoxConfig fields by init, so they apply process-wide to every
     * BoxSession created after that.
     */
    private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private static final String BOX_CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    private static final String BOX_REDIRECT_URL = "https://localhost";

    /**
     * One worker thread, so Box requests never overlap. A task queued from inside another task, as
     * the nested findItem and createFolderIfNotExist calls do, starts only after the current task
     * returns.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created by init together with the two API wrappers below, which share it. Signing in or out
     * through it therefore affects every request they send.
     */
    private BoxSession mSession;
    private BoxApiFolder mFolderApi;
    private BoxApiFile mFileApi;
    /**
     * Set by signIn and run by onAuthCreated once authentication produces a session; a later
     * signIn replaces it.
     */
    private Runnable mOnSignedIn;

    private static BoxCloud mBox = null;
    /**
     * Lazy singleton: only the first caller's context reaches the constructor, and contexts passed
     * later are ignored.
     */
    public static BoxCloud get(Context ctx) {
        if (mBox == null) {
            mBox = new BoxCloud(ctx);
        }
        return mBox;
    }

    private BoxCloud(Context ctx) {
        super(ctx);
    }


    /**
     * Sets the SDK client credentials, then builds the session and the folder and file API objects
     * on it. With no context it returns before any of these are set, leaving all three null.
     */
    @Override
    protected void init() {

        if (Utils.isNull(getContext()))
            return;

        BoxConfig.CLIENT_ID = BOX_CLIENT_ID;
        BoxConfig.CLIENT_SECRET = BOX_CLIENT_SECRET;
        BoxConfig.REDIRECT_URL = BOX_REDIRECT_URL;

        mSession = new BoxSession(getContext());
        // Every handler only logs, except onAuthCreated, which hands control back to the caller of
        // signIn.
        mSession.setSessionAuthListener(new BoxAuthentication.AuthListener() {
            @Override
            public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {}

            @Override
            public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
                if (!Utils.isNull(mOnSignedIn))
                    mOnSignedIn.run();
            }

            @Override
            public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
                // A failure with no exception is treated as the user closing the sign-in, and is
                // logged at info level only.
                if (!Utils.isNull(ex)) {
                    Log.e(TAG, "onAuthFailure\n" + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
                else
                    Log.i(TAG, "Box auth cancelled by user");
            }

            @Override
            public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
                if (!Utils.isNull(ex)) {
                    Log.e(TAG, "onLoggedOut\n" + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
        });

        mFolderApi = new BoxApiFolder(mSession);
        mFileApi = new BoxApiFile(mSession);
    }

    /** onSignedIn runs once the sign-in, which ends after this returns, has created the session. */
    public void signIn(Runnable onSignedIn) {
        if (Utils.isNull(getContext()))
            return;
        // Stored before authenticate so the callback is already in place when onAuthCreated fires.
        mOnSignedIn = onSignedIn;
        // Logging out first means authenticate starts from a signed-out session rather than
        // reusing the previous account.
        mSession.logout();
        mSession.authenticate(getContext());
    }

    /**
     * Builds a display title from the user's name and login on separate lines, e.g. name N and
     * login L give "N\nL". With no name only the login is returned, and with no session or user
     * the result is null.
     */
    public String getLastSignedInAccountTitle() {
        if (!Utils.isNull(mSession) && !Utils.isNull(mSession.getUser())) {
            String s = Utils.isNull(mSession.getUser().getName()) ? StringUtils.EMPTY_STRING : mSession.getUser().getName() + "\n";
            s = s + mSession.getUser().getLogin();
            return s;
        }
        else
            return null;
    }

    /**
     * Asks Box to create folderName inside rootDriveFolderId and reports the new folder's id and
     * name. If creation throws a BoxException whose response names a conflicting item, that item's
     * id is reported instead, so calling this on an existing folder still succeeds. Any other
     * failure calls signalUploadFinishedFailed, and callback.onFailed is never called from this
     * method.
     */
    private void createFolderIfNotExist(String folderName, String rootDriveFolderId, OnFileHolderCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try {
                    BoxFolder folderInfo = mFolderApi.getCreateRequest(rootDriveFolderId, folderName).send();
                    Log.i(TAG, "onSuccess: " + folderInfo.getName());
                    // The callback runs on the worker thread, so any request it queues starts only
                    // after this task returns.
                    callback.onSuccess(new SyncDriveFileHolder(folderInfo.getId(), folderInfo.getName()));
                } catch (BoxException ex) {
                    // folder may already exist - take its id from the conflict response
                    String id = getExistsFolderIdFromResponse(ex.getResponse());
                    // A null or blank id means the exception was not a name conflict or its
                    // response could not be parsed.
                    if (!StringUtils.isNullOrBlank(id))
                        callback.onSuccess(new SyncDriveFileHolder(id, folderName));
                    else {
                        Log.e(TAG, "onFailure: " + ex.getMessage());
                        signalUploadFinishedFailed(ex.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onFailure: " + ex.getMessage());
                    signalUploadFinishedFailed(ex.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Lists the items of folderId and reports the first one whose name equals itemName exactly. A
     * file match costs one more request to fetch its modified time, while a folder match is
     * reported with the folder flag set. Items of other types, or a file whose info comes back
     * null, are skipped and the search goes on. No match gives onSuccess(null), which callers read
     * as "not present"; an exception goes to onFailed instead.
     */
    private void findItem(String itemName, String folderId, OnFileHolderCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception {
                try {
                    BoxIteratorItems itemIterator = mFolderApi.getItemsRequest(folderId).send();
                    for (BoxItem item : itemIterator) {
                        if (item.getName().equals(itemName)) {
                            if (item instanceof BoxFile) {
                                BoxFile boxFile = mFileApi.getInfoRequest(item.getId()).send();
                                if (!Utils.isNull(boxFile)) {
                                    // getModifiedAt may be null, and then the holder carries a
                                    // null time instead of a DateTime.
                                    callback.onSuccess(new SyncDriveFileHolder(boxFile.getId(), boxFile.getName(), !Utils.isNull(boxFile.getModifiedAt()) ? new DateTime(boxFile.getModifiedAt().getTime()) : null, false));
                                    return null;
                                }
                            }
                            else if (item instanceof BoxFolder) {
                                callback.onSuccess(new SyncDriveFileHolder(item.getId(), item.getName(), true));
                                return null;
                            }
                        }
                    }
                    callback.onSuccess(null); // not found
                } catch (Exception ex) {
                    Log.e(TAG, "findItem error: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    callback.onFailed("findItem error: " + ex.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Extracts the id of the existing item from a Box error response. Only when the JSON "code"
     * equals "item_name_in_use" does it read context_info.conflicts as an array and return the
     * "id" of element 0. Any other code, or any exception while parsing, gives null, which callers
     * treat as a real failure.
     */
    private String getExistsFolderIdFromResponse(String response) {
        try {
            JSONObject respnseJsonObject = new JSONObject(response);
            Object error = respnseJsonObject.get("code");

            if ("item_name_in_use".equals(error)) {
                JSONArray existItems = respnseJsonObject.getJSONObject("context_info").getJSONArray("conflicts");
                JSONObject existItem = (JSONObject)existItems.get(0);
                return existItem.getString("id");
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same as the folder variant, except that context_info.conflicts is read as a single JSON
     * object. Any other code, or any parse exception, gives null.
     */
    private String getExistsFileIdFromResponse(String response) {
        try {
            JSONObject respnseJsonObject = new JSONObject(response);
            Object error = respnseJsonObject.get("code");
            if ("item_name_in_use".equals(error)) {
                JSONObject existItem = respnseJsonObject.getJSONObject("context_info").getJSONObject("conflicts");
                return existItem.getString("id");
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns a Task that lists every item in folderId as a SyncDriveFileHolder. Each file needs
     * its own info request for modified time and size, so a folder with N files costs N+1 requests
     * on the worker thread. Exceptions are not caught here; they fail the Task, which
     * readDriveInfo handles through its failure listener.
     */
    private Task<List<SyncDriveFileHolder>> queryFiles(@Nullable String folderId) {
        return Tasks.call(mExecutor, new Callable<List<SyncDriveFileHolder>>() {

            @Override
            public List<SyncDriveFileHolder> call() throws Exception {
                List<SyncDriveFileHolder> result = new ArrayList<>();

                BoxIteratorItems itemIterator = mFolderApi.getItemsRequest(folderId).send();
                for (BoxItem fileInfo : itemIterator) {
                    SyncDriveFileHolder driveFileHolder = new SyncDriveFileHolder();
                    if (fileInfo instanceof BoxFile) {
                        BoxFile boxFile = mFileApi.getInfoRequest(fileInfo.getId()).send();
                        driveFileHolder.setId(boxFile.getId());
                        driveFileHolder.setName(boxFile.getName());
                        driveFileHolder.setModifiedTime(!Utils.isNull(boxFile.getModifiedAt()) ? new DateTime(boxFile.getModifiedAt().getTime()) : null);
                        driveFileHolder.setSize(boxFile.getSize());
                        driveFileHolder.setIsFolder(false);
                    }
                    else if (fileInfo instanceof BoxFolder) {
                        BoxFolder folderInfo = (BoxFolder)fileInfo;
                        driveFileHolder.setId(folderInfo.getId());
                        driveFileHolder.setName(folderInfo.getName());
                        driveFileHolder.setIsFolder(true);
                    }
                    // A holder is added for every item, so an item that is neither file nor folder
                    // appears with no fields set.
                    result.add(driveFileHolder);
                }
                return result;
            }
        });
    }

    /**
     * Uploads fileToUpload into destFolderId under its local name. A BoxException carrying a name
     * conflict becomes a new-version upload of the existing file, queued behind this task. A
     * BoxException without a conflict goes to signalUploadFinishedFailed, and any other exception
     * goes to callback.onFailed.
     */
    @Override
    protected void uploadFile(java.io.File fileToUpload, String destFolderId, OnUploadCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try {
                    // When fileExists returns false, no request is sent and the task ends here.
                    if (!fileExists(fileToUpload, callback))
                        return null;

                    BoxFile uploadFileInfo;
                    // try-with-resources closes the input stream as soon as the upload request
                    // returns or throws.
                    try (InputStream inputStream = new FileInputStream(fileToUpload)) {
                        uploadFileInfo = mFileApi.getUploadRequest(inputStream, fileToUpload.getName(), destFolderId).send();
                    }
                    if (!Utils.isNull(uploadFileInfo)) {
                        Log.i(TAG, "uploadFile success: " + uploadFileInfo.getName());
                        callback.onSuccess();
                    }
                    else
                        callback.onFailed("Upload error: uploadFileInfo is null");
                }
                catch (BoxException ex) {
                    // file may already exist - upload a new version of it instead
                    String id = getExistsFileIdFromResponse(ex.getResponse());
                    if (!StringUtils.isNullOrBlank(id))
                        uploadNewVersionFile(fileToUpload, id, callback);
                    else {
                        Log.e(TAG, "onFailure: " + ex.getMessage());
                        signalUploadFinishedFailed(ex.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "uploadFile error: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    callback.onFailed("Upload error: " + ex.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Replaces the content of the existing Box file uploadFileId with fileToUpload, adding a
     * version rather than a new item. Every failure, including a BoxException, goes to
     * callback.onFailed.
     */
    private void uploadNewVersionFile(java.io.File fileToUpload, String uploadFileId, OnUploadCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try {
                    if (!fileExists(fileToUpload, callback))
                        return null;

                    BoxFile uploadFileInfo;
                    try (InputStream inputStream = new FileInputStream(fileToUpload)) {
                        uploadFileInfo = mFileApi.getUploadNewVersionRequest(inputStream, uploadFileId).send();
                    }
                    if (!Utils.isNull(uploadFileInfo)) {
                        Log.i(TAG, "uploadFile success: " + uploadFileInfo.getName());
                        callback.onSuccess();
                    }
                    else
                        callback.onFailed("Upload error: uploadFileInfo is null");
                }
                catch (Exception ex) {
                    Log.e(TAG, "uploadNewVersionFile error: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    callback.onFailed("Upload error: " + ex.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Streams the Box file fileIdToDownLoad into fileSaveLocation, overwriting any local file of
     * that name. Any exception goes to onFailed, including a failure to open the output file.
     */
    public void downloadFile(final java.io.File fileSaveLocation, String fileIdToDownLoad, OnDownloadCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                try {
                    BoxDownload fileDownload;
                    try (OutputStream outputStream = new FileOutputStream(fileSaveLocation)) {
                        fileDownload = mFileApi.getDownloadRequest(outputStream, fileIdToDownLoad).send();
                    }

                    // The stream is already closed here. If the sync was stopped meanwhile, the
                    // written file stays on disk but neither callback is invoked.
                    if (!isRunning())
                        return null;

                    Log.i(TAG, "downloadFile success: " + fileDownload.getFileName());
                    callback.onSuccess();
                } catch (Exception ex) {
                    Log.e(TAG, "downloadFile error: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    callback.onFailed("Upload error: " + ex.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Fills a fresh SyncDriveInfo by walking PersonalFinance in folder "0": first the database
     * file by its name, then the Attachments subfolder and its listing. A missing PersonalFinance
     * folder is reported as success with no database file. The two inner lookups are queued one
     * after the other on the single worker, so the database result is stored before the
     * attachments lookup runs. The attachments branch is the one that reports the final result,
     * either directly or after queryFiles.
     */
    @Override
    public void readDriveInfo(final OnGetInfoCallback callback) {
        setOnGetInfoCallback(callback);
        setDriveInfo(new SyncDriveInfo());

        findItem("PersonalFinance", "0", new OnFileHolderCallback() {
            @Override
            public void onFailed(String message) {
                getOnGetInfoCallback().onFailed(message);
            }

            @Override
            public void onSuccess(SyncDriveFileHolder info) {
                if (Utils.isNull(info)) {
                    getDriveInfo().setDatabaseFile(null);
                    getOnGetInfoCallback().onSuccess(getDriveInfo());
                    return;
                }
                findItem(SyncDataWrapper.getDatabaseName(), info.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onFailed(String message) {
                        getDriveInfo().setDatabaseFile(null);
                        getOnGetInfoCallback().onFailed("Can't find database file");
                    }

                    @Override
                    public void onSuccess(SyncDriveFileHolder info) {
                        getDriveInfo().setDatabaseFile(info);
                    }
                });
                findItem("Attachments", info.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onFailed(String message) {
                        getDriveInfo().setAttachmentFiles(null);
                        getOnGetInfoCallback().onFailed(message);
                    }

                    @Override
                    public void onSuccess(SyncDriveFileHolder info) {
                        if (Utils.isNull(info)) {
                            getDriveInfo().setAttachmentFiles(null);
                            getOnGetInfoCallback().onSuccess(getDriveInfo());
                            return;
                        }
                        // The listeners are added without an executor, so under the Tasks API they
                        // run on the main thread, not the worker.
                        queryFiles(info.getId()).addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
                            @Override
                            public void onSuccess(List<SyncDriveFileHolder> query) {
                                // Copied into a new list before being stored in the drive info.
                                getDriveInfo().setAttachmentFiles(new ArrayList<>(query));
                                getOnGetInfoCallback().onSuccess(getDriveInfo());
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception ex) {
                                Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                                getDriveInfo().setAttachmentFiles(null);
                                getOnGetInfoCallback().onFailed(ex.getMessage());
                            }
                        });
                    }
                });
            }
        });

    }


    /**
     * Ensures PersonalFinance exists in folder "0", then passes its id to uploadDatabaseFile. Only
     * when bSyncAttachments is set does it go on to ensure Attachments inside that folder, then
     * pass that id with syncAttachments to uploadAttachmentFiles. A null holder stops the run.
     * Folder-creation failures never reach the empty onFailed here, because createFolderIfNotExist
     * signals them itself.
     */
    @Override
    protected void uploadToCloud(final List<SyncAttachment> syncAttachments, final boolean bSyncAttachments) {
        createFolderIfNotExist("PersonalFinance", "0", new OnFileHolderCallback() {
            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onSuccess(SyncDriveFileHolder info) {
                if (Utils.isNull(info)) {
                    stopRunning();
                    return;
                }
                else {
                    uploadDatabaseFile(info.getId());
                }

                if (!bSyncAttachments)
                    return;

                // Queued from the outer callback on the single worker, so it runs only after the
                // PersonalFinance task has returned.
                createFolderIfNotExist("Attachments", info.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onFailed(String message) {
                        Log.e(TAG, "onFailed: " + message);
                        signalUploadFinishedFailed(message);
                    }

                    @Override
                    public void onSuccess(SyncDriveFileHolder info) {
                        if (Utils.isNull(info)) {
                            stopRunning();
                            return;
                        }
                        Log.i(TAG, "onSuccess: " + info.getName());
                        uploadAttachmentFiles(syncAttachments, info.getId());
                    }
                });

            }
        });
    }

    /**
     * Single-attachment variant: ensures PersonalFinance and Attachments exist in the same way,
     * then uploads only fileAttachment. The database file is not uploaded.
     */
    @Override
    protected void uploadToCloud(final valnovex.personalaccounting.sync.model.SyncAttachment fileAttachment) {
        createFolderIfNotExist("PersonalFinance", "0", new OnFileHolderCallback() {
            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onSuccess(SyncDriveFileHolder info) {
                if (Utils.isNull(info)) {
                    stopRunning();
                    return;
                }
                    createFolderIfNotExist("Attachments", info.getId(), new OnFileHolderCallback() {
                        @Override
                        public void onFailed(String message) {
                            Log.e(TAG, "onFailed: " + message);
                            signalUploadFinishedFailed(message);
                        }

                        @Override
                        public void onSuccess(SyncDriveFileHolder info) {
                            if (Utils.isNull(info)) {
                                stopRunning();
                                return;
                            }
                            Log.i(TAG, "onSuccess: " + info.getName());

                            uploadAttachmentFile(fileAttachment, info.getId());
                        }
                    });

            }
        });
    }

    /**
     * Downloads the database file, then, when bSyncAttachments is set, every attachment listed in
     * driveInfo, into freshly cleared local folders. A null database file fails the run through
     * processDownloadException before any directory is touched.
     */
    @Override
    public void downloadFromCloud(final SyncDriveInfo driveInfo, final boolean bSyncAttachments, final OnDownloadCallback callback) {
        setDownloadCallback(callback);
        setDriveInfo(driveInfo);

        Log.i(TAG, "Starting downloading from cloud...");
        startRunning();

        if (Utils.isNull(getDriveInfo().getDatabaseFile())) {
            processDownloadException(new Exception("Can't download from cloud. Please check your connection settings and try again"));
            return;
        }

        java.io.File destFolder = getDownloadRootDirectory();
        // Removes earlier downloads so the folder holds only files from this run.
        FileUtils.clearDirectory(destFolder); // clearing download folder
        java.io.File destDatabaseFile = new java.io.File(destFolder, getDriveInfo().getDatabaseFile().getName());

        setLastTimeStamp(Settings.get(getContext()).getSyncCloudLastDownloadTimeStamp());
        // Newest remote change across all files, e.g. a database timestamp of 1000 with
        // attachments up to 1500 gives 1500.
        setLastTimeStampNew(Math.max(getDriveInfo().getDatabaseFile().getModifiedTimeStamp(), SyncDriveFileHolder.getMaxModifiedTimeStamp(getDriveInfo().getAttachmentFiles())));
        
        downloadFile(destDatabaseFile, getDriveInfo().getDatabaseFile().getId(), new OnDownloadCallback() {
            @Override
            public void onFailed(String message) {
                processDownloadException(message);
            }

            @Override
            public void onSuccess() {

                Log.i(TAG, "onSuccess: " + getDriveInfo().getDatabaseFile().getName());

                if (!bSyncAttachments) {
                    doFinishDownloading(bSyncAttachments);
                    return;
                }

                java.io.File destAttachmentsFolder = getDownloadAttachmentsDirectory();
                FileUtils.clearDirectory(destAttachmentsFolder);

                if (Utils.isNull(getDriveInfo().getAttachmentFiles()))
                {
                    doFinishDownloading(bSyncAttachments);
                    return;
                }

                // One count per attachment; each success decrements it, while a failure goes to
                // processDownloadException without decrementing.
                setRestDownloadCounter(getDriveInfo().getAttachmentFiles().size());

                for (final SyncDriveFileHolder driveFileHolder : getDriveInfo().getAttachmentFiles()) {
                    java.io.File destAttachmentFile = new java.io.File(destAttachmentsFolder, driveFileHolder.getName());
                    downloadFile(destAttachmentFile, driveFileHolder.getId(), new OnDownloadCallback() {
                        @Override
                        public void onFailed(String message) {
                            Log.e(TAG, "onFailure: " + driveFileHolder.getName());
                            processDownloadException(message);
                        }

                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "onSuccess: " + driveFileHolder.getName());
                            decRestDownloadCounter();
                            checkAndFinishDownloading(bSyncAttachments);
                        }
                    });
                }
                // Runs before any queued download finishes, since those tasks wait behind this
                // one. This call also covers an empty attachment list, where no per-file callback
                // would ever run.
                checkAndFinishDownloading(bSyncAttachments);
            }
        });
    }

    /**
     * Downloads the single attachment whose name matches fileAttachment. If driveInfo is null or
     * lists no attachment of that name, it finishes at once without downloading. Otherwise the
     * counter is set to 1, and each listed holder with exactly that name is downloaded; each
     * success decrements the counter and finishes with fileAttachment.
     */
    @Override
    public void downloadFromCloud(final SyncDriveInfo driveInfo, final SyncAttachment fileAttachment, OnDownloadCallback callback) {
        setDownloadCallback(callback);
        setDriveInfo(driveInfo);

        Log.i(TAG, "Starting downloading from cloud...");
        startRunning();

        getDownloadRootDirectory();

        if (Utils.isNull(driveInfo) || Utils.isNull(SyncDriveFileHolder.getItem(driveInfo.getAttachmentFiles(), fileAttachment.getName()))) {
            doFinishDownloading(fileAttachment);
            return;
        }

        java.io.File destAttachmentsFolder = getDownloadAttachmentsDirectory();
        setRestDownloadCounter(1);

        for (final SyncDriveFileHolder driveFileHolder : getDriveInfo().getAttachmentFiles()) {
            if (fileAttachment.getName().equals(driveFileHolder.getName())) {
                java.io.File destAttachmentFile = new java.io.File(destAttachmentsFolder, driveFileHolder.getName());
                downloadFile(destAttachmentFile, driveFileHolder.getId(), new OnDownloadCallback() {
                    @Override
                    public void onFailed(String message) {
                        Log.e(TAG, "onFailure: " + driveFileHolder.getName());
                        processDownloadException(message);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "onSuccess: " + driveFileHolder.getName());
                        decRestDownloadCounter();
                        doFinishDownloading(fileAttachment);
                    }
                });
            }
        }
    }


}
