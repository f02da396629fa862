/*
 * Connects the app's multi-device sync to Yandex Disk: it signs in with the Yandex auth SDK, keeps
 * the OAuth token in Settings, and moves the database file and attachments between the device and
 * a root folder on the disk. Each network call is queued on one single-thread executor and builds
 * a fresh RestClient from the stored token and the server address given by getServerUrl(). Results
 * come back through callback interfaces, and run state (drive info, running flag,
 * remaining-download counter, timestamps) is kept through accessors inherited from CloudBase. The
 * expected order is signIn, then onActivityResult to store the token, then readDriveInfo to fill
 * the drive info that downloadFromCloud reads; uploads first ensure their folders exist.
 */
package valnovex.personalaccounting.sync.yandex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.util.DateTime;
import com.yandex.authsdk.YandexAuthException;
import com.yandex.authsdk.YandexAuthLoginOptions;
import com.yandex.authsdk.YandexAuthOptions;
import com.yandex.authsdk.YandexAuthSdk;
import com.yandex.authsdk.YandexAuthToken;
import com.yandex.disk.rest.Credentials;
import com.yandex.disk.rest.OkHttpClientFactory;
import com.yandex.disk.rest.ResourcesArgs;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.http.ConflictException;
import com.yandex.disk.rest.exceptions.http.NotFoundException;
import com.yandex.disk.rest.json.Link;
import com.yandex.disk.rest.json.Resource;
import com.yandex.disk.rest.json.ResourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Single instance per process, obtained only through get(), because the constructor is private.
 */
public class YandexDriveCloud extends CloudBase {

    private static final String TAG = "YandexDriveCloud";

    /**
     * Created on the first get() call; later calls return it and ignore their context argument.
     */
    private static YandexDriveCloud mYandexDrive;

    /**
     * Lookups and attachment uploads address it as "/PersonalFinance/...", while root folder
     * creation and downloads use "PersonalFinance" without the leading slash.
     */
    protected final static String ROOT_FOLDER = "PersonalFinance"; // folder of cloud drive, where multi-device data will reside
    protected final static String ATTACHMENTS_FOLDER = "Attachments";

    // field for use in onActivityResult()
    public static final int REQUEST_CODE_YANDEX_SIGN_IN = 410;

    /**
     * Created in init(); it stays null when init() runs without a context, and signIn and
     * onActivityResult both dereference it.
     */
    private YandexAuthSdk mSdk;

    /**
     * Because there is only one worker thread, queued tasks run one at a time in the order they
     * were submitted. Callbacks invoked inside a task run on that same thread, so work they queue
     * waits until the current task returns.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor(); // single threaded executor for works with Yandex Drive


    /**
     * Private so that all callers share the instance handed out by get().
     */
    private YandexDriveCloud(Context context) {
        super( context );
    }

    @Override
    protected void init() {
        // Without a context no SDK is built, leaving mSdk null.
        if ( Utils.isNull(getContext()) ) {
            return;
        }

        // The options only turn on SDK logging; everything else uses the SDK defaults.
        YandexAuthOptions options = new YandexAuthOptions.Builder(getContext())
                .enableLogging()
                .build();

        // Этот SDK можно использовать в любом Activity вашего приложения.
        // Ответ Яндекс.OAuth придет в activity, в методе onActivityResult()
        mSdk = new YandexAuthSdk(getContext(), options);
    }

    public YandexAuthSdk getSdk() {
        return mSdk;
    }

    /**
     * Lazy creation: the context passed on the first call is the one the instance keeps.
     */
    public static YandexDriveCloud get(Context context) {
        if ( mYandexDrive == null ) {
            mYandexDrive = new YandexDriveCloud( context );
        }
        return mYandexDrive;
    }

    private void readYandexDriveCloud() {
        try {
            ListUtils.isEmpty(mSdk.getAccounts());
        } catch (YandexAuthException exception) {
            Log.e(TAG, exception.getMessage() + "\n" + Debug.getStackTrace(exception));
        }
    }

    /**
     * Turns the login activity's result into a stored token. A null intent returns without any
     * change. A non-null token's value is written to Settings, and every REST call here reads it
     * back from there. SDK errors are only logged, so the caller is never told that sign-in
     * failed.
     */
    public void onActivityResult(int resultCode, Intent data) {
        try {
            if (Utils.isNull(data)) {
                return;
            }

            // Goes through the singleton, which is this same object whenever this instance came
            // from get().
            YandexDriveCloud driveCloud = YandexDriveCloud.get(getContext());
            // resultCode and data are passed unchanged to the SDK, which decides whether they hold
            // a token.
            YandexAuthToken token = driveCloud.getSdk().extractToken(resultCode, data);
            if ( !Utils.isNull(token) ) {
                Settings.get(getContext()).setYandexAuthToken(token.getValue());
            }
        } catch (YandexAuthException exception) {
            // handle error here
            Log.e(TAG, exception.getMessage() + "\n" + Debug.getStackTrace(exception));
        }
    }

    /**
     * Starts the SDK's login screen with default login options. Its result comes back to the given
     * activity under REQUEST_CODE_YANDEX_SIGN_IN, and onActivityResult here turns it into a stored
     * token. Nothing happens without a context.
     */
    public void signIn(Activity activity) {
        if ( Utils.isNull(getContext()) ) {
            return;
        }

        YandexAuthLoginOptions.Builder builder = new YandexAuthLoginOptions.Builder();
        final Intent loginIntent = mSdk.createLoginIntent(builder.build());
        activity.startActivityForResult(loginIntent, REQUEST_CODE_YANDEX_SIGN_IN);
    }

    /**
     * The cloud server address of Settings, or Yandex Disk's own when it is empty.
     */
    private String getServerUrl() {
        String address = Settings.get(getContext()).getSyncCloudServerAddress();
        return StringUtils.isNullOrBlank(address) ? "https://cloud-api.yandex.net" : address;
    }

    /**
     * Returns a fixed localized message rather than an account name, since no account data is read
     * here.
     */
    public String getLastSignedInAccountTitle() {
        return getContext().getString(R.string.successfully_configured);
    }

    /**
     * Ensures a folder exists at path. callback.onSuccess gets a holder whose id and name are both
     * the path, both when the folder is newly made and when it already existed. callback.onFailed
     * is never invoked here: a null link, other conflicts and every other error go to
     * signalUploadFinishedFailed instead.
     */
    private void createFolderIfNotExist(final String path, final OnFileHolderCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Credentials credentials;
                RestClient client;
                try {
                    String token = Settings.get(getContext()).getYandexAuthToken();

                    // Authorization uses only the OAuth token; the user argument is null.
                    credentials = new Credentials(null, token);
                    client = new RestClient(credentials, OkHttpClientFactory.makeClient(), getServerUrl());

                    Link link = client.makeFolder(path);
                    if ( Utils.isNull(link) ) {
                        signalUploadFinishedFailed("Can't create folder: "+path);

                        return null;
                    }
                    else {
                        callback.onSuccess(new SyncDriveFileHolder(path,path));
                    }
                }
                catch (ConflictException ce) {
                    // A 409 carrying this server error code means the directory is already there,
                    // which counts as success. Any other conflict is treated as a failure.
                    if ("DiskPathPointsToExistentDirectoryError".equals( ce.getResponse().getError())) {
                        // уже существует
                        callback.onSuccess(new SyncDriveFileHolder(path,path));
                    }
                    else {
                        Log.e(TAG, "onFailure: "+ce.getMessage());
                        signalUploadFinishedFailed( ce.getMessage() );
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "onFailure: "+e.getMessage());
                    signalUploadFinishedFailed( e.getMessage() );
                }

                return null;
            }
        });
    }

    /**
     * Uploads one local file into the cloud folder path, overwriting any file with the same name.
     * It returns early when fileExists reports false, and that check is handed the callback. Any
     * exception, including a missing token or a network error, is logged and reported through
     * callback.onFailed.
     */
    @Override
    protected void uploadFile(File file, String path, OnUploadCallback callback) {

        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Credentials credentials;
                RestClient client;
                try {
                    if ( !fileExists(file, callback) ) {
                        return null;
                    }
                    String token = Settings.get(getContext()).getYandexAuthToken();

                    credentials = new Credentials(null, token);
                    client = new RestClient(credentials, OkHttpClientFactory.makeClient(), getServerUrl());
                    // Target is the folder plus the local file name; for example
                    // "/PersonalFinance/Attachments" and "a.jpg" give
                    // "/PersonalFinance/Attachments/a.jpg".
                    String filePath = path + "/" + file.getName();
                    // The true flag asks for an upload link that overwrites an existing file.
                    Link link = client.getUploadLink(filePath, true);
                    // Uploads without resuming a partial upload and without a progress listener.
                    client.uploadFile(link,false,file,null);
                    Log.i(TAG, "uploadFile success: "+file.getName());
                    callback.onSuccess();
                }
                catch (Exception e) {
                    Log.e(TAG, "uploadFile error: "+e.getMessage() + "\n" + Debug.getStackTrace(e));
                    callback.onFailed("Upload error: "+e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Looks up one resource by path. callback.onSuccess(null) means not found, whether the client
     * returns null or throws NotFoundException. Any other exception goes to callback.onFailed.
     */
    private void findItem(final String path, final OnFileHolderCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    Credentials credentials;
                    RestClient client;

                    String token = Settings.get(getContext()).getYandexAuthToken();

                    credentials = new Credentials(null, token);
                    client = new RestClient(credentials, OkHttpClientFactory.makeClient(), getServerUrl());

                    ResourcesArgs ra = new ResourcesArgs.Builder()
                            .setPath(path)
                            .build();
                    Resource resource = client.getResources(ra);
                    if ( !Utils.isNull(resource) ) { // found
                        // The holder gets the MD5, the name, the modification time (null when
                        // absent) and whether the type is "dir".
                        callback.onSuccess( new SyncDriveFileHolder(resource.getMd5(),resource.getName(),
                                (Utils.isNull(resource.getModified()) ? null : new DateTime(resource.getModified())),
                                Boolean.valueOf("dir".equals(resource.getType()))
                                ) );
                    }
                    else { // not found
                        callback.onSuccess(null);
                    }
                }
                catch (NotFoundException nfe) {
                    Log.w(TAG, "Can't find: " + path + "\n" + nfe.getMessage() + "\n" + Debug.getStackTrace(nfe));
                    callback.onSuccess(null); // not found
                } catch ( Exception e ) {
                    Log.e(TAG, "findItem: "+e.getMessage() + "\n" + Debug.getStackTrace(e));
                    callback.onFailed("findItem: "+e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Lists the direct children of the path, with name, MD5 id and modified time.
     * Returns null when the path or its listing is missing. Exceptions are not caught here and
     * fail the returned task.
     */
    private Task<List<SyncDriveFileHolder>> queryFiles(final String path) {

        return Tasks.call(mExecutor, new Callable<List<SyncDriveFileHolder>>() {
            @Override
            public List<SyncDriveFileHolder> call() throws Exception {
                Credentials credentials;
                RestClient client;
                // The list is filled only after both the resource and its child listing are
                // present.
                List<SyncDriveFileHolder> files = new ArrayList<SyncDriveFileHolder>();


                String token = Settings.get(getContext()).getYandexAuthToken();

                credentials = new Credentials(null, token);
                client = new RestClient(credentials, OkHttpClientFactory.makeClient(), getServerUrl());

                ResourcesArgs ra = new ResourcesArgs.Builder()
                        .setPath(path)
                        .build();
                Resource resource = client.getResources(ra);
                if (Utils.isNull(resource)) {
                    return null; // not found
                }

                ResourceList resourceList = resource.getResourceList();
                if (Utils.isNull(resourceList)) {
                    return null; // not found
                }

                // Each child becomes a holder with its name, its MD5 as id and its modification
                // time. The resource type is not recorded, so a subfolder looks like any other
                // entry.
                for ( Resource res : resourceList.getItems() ) {
                    SyncDriveFileHolder holder = new SyncDriveFileHolder();
                    holder.setName( res.getName() );
                    holder.setId(res.getMd5());
                    holder.setModifiedTime(Utils.isNull(res.getModified()) ? null : new DateTime(res.getModified()));
                    files.add(holder);
                }

                return files;
            }
        });
    }

    /**
     * Rebuilds the drive info from scratch and reports it once through the stored callback. A
     * missing root folder reports success with no database file, meaning the cloud was never
     * initialized. Otherwise two lookups are queued. The database lookup only fills in the field,
     * or reports a failure. The attachments lookup is the one that reports success, and it runs
     * after the database lookup because the executor is single-threaded.
     */
    @Override
    public void readDriveInfo(final OnGetInfoCallback callback) {
        // The callback and drive info are stored on the base class, so the nested callbacks below
        // read them through getters instead of capturing the parameter.
        setOnGetInfoCallback( callback );
        setDriveInfo(new SyncDriveInfo());

        findItem(ROOT_FOLDER, new OnFileHolderCallback() {
            @Override
            public void onSuccess(final SyncDriveFileHolder folder) {
                if ( Utils.isNull(folder) ) {
                    getDriveInfo().setDatabaseFile(null);
                    getOnGetInfoCallback().onSuccess(getDriveInfo()); // не инициализированы
                }
                else {
                    // For a database name "x.db" this path is "/PersonalFinance/x.db"; the result
                    // only sets the drive info's database file.
                    findItem("/" + ROOT_FOLDER + "/" + SyncDataWrapper.getDatabaseName(), new OnFileHolderCallback() {
                        @Override
                        public void onSuccess(SyncDriveFileHolder dbFile) {
                            if ( Utils.isNull(dbFile) ) {
                                getDriveInfo().setDatabaseFile(null);
                            }
                            else {
                                getDriveInfo().setDatabaseFile(dbFile);
                            }
                        }

                        @Override
                        public void onFailed(String errorText) {
                            getDriveInfo().setDatabaseFile(null);
                            getOnGetInfoCallback().onFailed("Can't find database file");
                        }
                    });

                    // Queued after the database lookup, so by the time this callback runs the
                    // database file field is already set.
                    findItem("/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER, new OnFileHolderCallback() {
                        @Override
                        public void onSuccess(final SyncDriveFileHolder attachmentsFolder) {
                           if ( Utils.isNull(attachmentsFolder) ) {
                                getDriveInfo().setAttachmentFiles(null);
                                getOnGetInfoCallback().onSuccess(getDriveInfo()); // там может не быть attachmentsFolder
                            }
                            else {
                                // The listing runs as a separate executor task. Its listeners are
                                // attached without an executor, so they run on the main thread.
                                queryFiles("/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER)
                                        .addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
                                            @Override
                                            public void onSuccess(List<SyncDriveFileHolder> attachments) {
                                                // Stored as a new ArrayList copy of the returned
                                                // list.
                                                YandexDriveCloud.this.getDriveInfo().setAttachmentFiles( new ArrayList<SyncDriveFileHolder>(attachments) ); // convert to ArrayList
                                                YandexDriveCloud.this.getOnGetInfoCallback().onSuccess(getDriveInfo());
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                                                getDriveInfo().setAttachmentFiles(null);
                                                getOnGetInfoCallback().onFailed(e.getMessage());
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onFailed(String errorText) {
                            getDriveInfo().setAttachmentFiles(null);
                            getOnGetInfoCallback().onFailed(errorText);
                        }
                    });
                }
            }

            @Override
            public void onFailed(String errorText) {
                getOnGetInfoCallback().onFailed(errorText);
            }

        });
    }

    /**
     * uploads database file and attachments to cloud
     * @param attachments listof attachments to be uploaded
     * @param isSyncAttachments flag of uploading attachments
     */
    @Override
    protected void uploadToCloud(final List<SyncAttachment> attachments, final boolean isSyncAttachments) {
        // The root folder must exist before anything is uploaded into it; every later step hangs
        // off this callback.
        createFolderIfNotExist(ROOT_FOLDER, new OnFileHolderCallback() {
            @Override
            public void onSuccess(SyncDriveFileHolder folder) {
                // A null holder stops the run, although createFolderIfNotExist always passes a
                // holder.
                if (Utils.isNull(folder)) {
                    stopRunning();
                    return;
                }

                // 1. database
                uploadDatabaseFile(ROOT_FOLDER);

                // When attachments are not synced, the run ends with the database upload started
                // here, and no attachments folder is created.
                if (!isSyncAttachments) {
                    return;
                }

                // 2. attachments folder
                createFolderIfNotExist("/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER, new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(SyncDriveFileHolder folder) {
                        if (Utils.isNull(folder)) {
                            stopRunning();
                            return;
                        }
                        Log.i(TAG, "onSuccess: " + folder.getName());
                        // Hands the whole list to the base class's uploader, which targets the
                        // attachments folder path.
                        uploadAttachmentFiles(attachments, "/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER);
                    }

                    @Override
                    public void onFailed(String errorText) {
                        Log.e(TAG, "onFailed: " + errorText);
                        signalUploadFinishedFailed(errorText);
                    }
                });
            }

            // Left empty because createFolderIfNotExist reports failures through
            // signalUploadFinishedFailed rather than this method.
            @Override
            public void onFailed(String errorText) {
            }
        });
    }

    /**
     * Uploads one attachment. It follows the same root-then-attachments folder chain as the bulk
     * upload, but skips the database file.
     */
    @Override
    protected void uploadToCloud(final SyncAttachment attachment) {
        createFolderIfNotExist(ROOT_FOLDER, new OnFileHolderCallback() {
            @Override
            public void onSuccess(SyncDriveFileHolder driveFileHolder) {
                if ( Utils.isNull(driveFileHolder) ) {
                    stopRunning();
                    return;
                }

                createFolderIfNotExist("/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER, new OnFileHolderCallback() {
                    @Override
                    public void onFailed(String errorText) {
                        Log.e(TAG, "onFailed: "+errorText);
                        signalUploadFinishedFailed(errorText);
                    }

                    @Override
                    public void onSuccess(SyncDriveFileHolder attachmentsFolder) {
                        if ( Utils.isNull(attachmentsFolder) ) {
                            stopRunning();
                            return;
                        }
                        Log.i(TAG, "onSuccess: " + attachmentsFolder.getName());
                        uploadAttachmentFile(attachment, "/" + ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER );
                    }

                });
            }

            // Left empty for the same reason as the bulk upload: folder-creation failures never
            // reach this callback.
            @Override
            public void onFailed(String errorText) {
            }
        });
    }

    /**
     * Downloads one cloud file to a local path on the executor. When the run was stopped while the
     * transfer was in progress, the file is still written but no callback is made. Errors are
     * logged and reported through callback.onFailed.
     */
    public void downloadFile(final java.io.File fileSaveLocation, final String cloudPath, final OnDownloadCallback callback) {
        Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Credentials credentials;
                RestClient client;
                try {
                    String token = Settings.get(getContext()).getYandexAuthToken();

                    credentials = new Credentials(null, token);
                    client = new RestClient(credentials, OkHttpClientFactory.makeClient(), getServerUrl());
                    client.downloadFile(cloudPath, fileSaveLocation,null);
                    if ( !isRunning() ) { // download is cancelled
                        return null;
                    }

                    Log.i(TAG, "downloadFile success: " + fileSaveLocation.getName());

                    callback.onSuccess();
                }
                catch (Exception e) {
                    Log.e(TAG, "downloadFile error: "+e.getMessage()+ "\n" + Debug.getStackTrace(e));
                    callback.onFailed("downloadFile error: "+e.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Downloads the database file and, if asked, all attachments listed in driveInfo, which is
     * expected to come from readDriveInfo. Attachments are fetched only after the database
     * download succeeds. Completion is tracked by a counter of remaining files.
     */
    @Override
    public void downloadFromCloud(final SyncDriveInfo driveInfo, final boolean bSyncAttachments, final OnDownloadCallback downloadCallback) {
        setDownloadCallback( downloadCallback );

        setDriveInfo( driveInfo );
        Log.i(TAG, "Starting downloading from cloud...");
        // Marks the run active before any early exit, so downloadFile's isRunning check lets the
        // callbacks through.
        startRunning(); // before all waits for finish

        // Without a database file there is nothing to sync, which is the state readDriveInfo
        // leaves when the root folder or the database file is missing.
        if ( Utils.isNull(getDriveInfo().getDatabaseFile()) ) {
            processDownloadException( new Exception("Can't download from cloud. Please check your connection settings and try again"));
            return;
        }
        // 1. database file
        final java.io.File downloadDir = getDownloadRootDirectory();
        // Emptied first so that no file from an earlier run is mixed into this one.
        FileUtils.clearDirectory(downloadDir);
        final java.io.File dbFile = new java.io.File(downloadDir, getDriveInfo().getDatabaseFile().getName());
        // The previous value comes from Settings. The new value is the newest change on the cloud:
        // a database modified at 1000 with attachments up to 1500 gives 1500.
        setLastTimeStamp( Settings.get(getContext()).getSyncCloudLastDownloadTimeStamp() );
        setLastTimeStampNew( Math.max( getDriveInfo().getDatabaseFile().getModifiedTimeStamp(), SyncDriveFileHolder.getMaxModifiedTimeStamp( getDriveInfo().getAttachmentFiles() ) ) );
        downloadFile(dbFile, ROOT_FOLDER + "/" + getDriveInfo().getDatabaseFile().getName(), new OnDownloadCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "onSuccess: "+getDriveInfo().getDatabaseFile().getName());

                if ( !bSyncAttachments ) {
                    // attachments are not synchronized
                    doFinishDownloading(bSyncAttachments);
                    return;
                }

                // 2. attachments are downloaded only if previous step is executed successfully
                final java.io.File downloadAttachmentsDir = getDownloadAttachmentsDirectory();
                // The attachments directory is cleared only when attachments are synced, and only
                // after the database arrived.
                FileUtils.clearDirectory(downloadAttachmentsDir);

                if ( Utils.isNull(getDriveInfo().getAttachmentFiles()) ) {
                    // может и не быть, если не синхронизировали еще attachments
                    doFinishDownloading(bSyncAttachments);
                    return;
                }
                // Set to the number of listed attachments before any download is queued; for three
                // files each success lowers it from 3 to 2, 1 and 0.
                setRestDownloadCounter( getDriveInfo().getAttachmentFiles().size() );
                for ( final SyncDriveFileHolder driveFileHolder : getDriveInfo().getAttachmentFiles() ) {

                    final java.io.File attachmentFile = new java.io.File(downloadAttachmentsDir, driveFileHolder.getName());
                    // The cloud path is built from the listed name, for example
                    // "PersonalFinance/Attachments/a.jpg", and the local copy keeps the same name.
                    downloadFile(attachmentFile, ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER + "/" + driveFileHolder.getName(), new OnDownloadCallback() {

                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "onSuccess: " + driveFileHolder.getName());
                            // download remaining files
                            decRestDownloadCounter();

                            checkAndFinishDownloading(bSyncAttachments);
                        }

                        @Override
                        public void onFailed(String errorText) {
                            Log.e(TAG, "onFailure: " + driveFileHolder.getName());
                            // One failed attachment reports an error for the whole run; the
                            // counter is not lowered for it.
                            processDownloadException( errorText );
                        }
                    });

                }

                // Runs on the executor thread before any queued attachment download can start. It
                // is the only check reached for an empty list, where the counter starts at 0 and
                // no per-file callback ever runs.
                checkAndFinishDownloading(bSyncAttachments); // check just downloaded attachments
            }

            @Override
            public void onFailed(String errorText) {
                processDownloadException( errorText );
            }
        });
    }

    // downloads attachments of transactions
    @Override
    public void downloadFromCloud(final SyncDriveInfo driveInfo, final SyncAttachment fileAttachment, final OnDownloadCallback downloadCallback) {
        // Downloads one attachment named in fileAttachment. Unlike the full download, it clears no
        // directory and touches neither the database file nor the timestamps.
        setDownloadCallback(downloadCallback);

        setDriveInfo(driveInfo);
        Log.i(TAG, "Starting downloading from cloud...");
        startRunning(); // before all waits for finish

        getDownloadRootDirectory(); // initialize

        // With no drive info, or no such attachment in it, nothing is downloaded and the run
        // finishes at once for this attachment.
        if ( Utils.isNull(driveInfo) || Utils.isNull(SyncDriveFileHolder.getItem(driveInfo.getAttachmentFiles(), fileAttachment.getName())) ) {
            doFinishDownloading(fileAttachment);
            return;
        }

        final java.io.File downloadAttachmentsDir = getDownloadAttachmentsDirectory();

        // One file is expected, so a single successful download brings the counter to 0.
        setRestDownloadCounter( 1 );
            for ( final SyncDriveFileHolder driveFileHolder : driveInfo.getAttachmentFiles() ) {
                // Matching is by exact name equality between the requested attachment and the
                // listed cloud entries.
                if ( fileAttachment.getName().equals(driveFileHolder.getName()) ) {
                    java.io.File localFile = new java.io.File(downloadAttachmentsDir, driveFileHolder.getName());
                    downloadFile(localFile, ROOT_FOLDER + "/" + ATTACHMENTS_FOLDER + "/" + driveFileHolder.getName(), new OnDownloadCallback() {

                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "onSuccess: " + driveFileHolder.getName());
                            decRestDownloadCounter();
                            doFinishDownloading(fileAttachment);
                        }

                        @Override
                        public void onFailed(String errorText) {
                            Log.e(TAG, "onFailure: " + driveFileHolder.getName());
                            processDownloadException(errorText);
                        }

                    });

                }
            }
    }
}
