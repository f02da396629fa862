/*
 * Connects the cloud sync to Google Drive through one shared instance. Sign-in is built in init,
 * which restores the last account, and every Drive operation needs a GoogleDriveService that
 * exists only while an account is known. googleSignIn first signs out and revokes access, then
 * launches the sign-in screen, and handleSignInResult builds the service from the returned
 * account. readDriveInfo walks from the root folder to the database file and then to the
 * attachments folder, filling a fresh SyncDriveInfo that downloadFromCloud later reads. Uploads
 * find or create the same two folders and then hand off to the CloudBase upload steps, which call
 * back into uploadFile.
 */
package valnovex.personalaccounting.sync.googledrive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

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
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Google sign-in and the Drive calls of the cloud sync; the shared upload and download lines are
 * in CloudBase. Every Drive call is asynchronous and reports back through the callbacks.
 */
public class GoogleDriveCloud extends CloudBase {

    private final static String TAG = "GoogleDrive";

    /**
     * The Drive folder name. The local download staging directories use different names.
     */
    private static final String ROOT_FOLDER = "PersonalFinance";
    /**
     * Name of the subfolder under ROOT_FOLDER that holds attachment files. Reads and uploads look
     * it up by name, using the root folder's id as the parent.
     */
    private static final String ATTACHMENTS_FOLDER = "Attachments";
    /**
     * Request code used when starting the sign-in activity. The activity result for this code is
     * what handleSignInResult expects.
     */
    public static final int REQUEST_CODE_SIGN_IN = 400;
    /**
     * Holds the one instance built by get. Later calls return it whatever context they pass.
     */
    private static GoogleDriveCloud mGoogleDrive;
    /**
     * Null while no account is known. init and handleSignInResult set it, and googleSignOut clears
     * it. findItem and createFolderIfNotExist fail with "Not signed in to Google Drive" while it
     * is null.
     */
    private GoogleDriveService mDriveServiceHelper;
    /**
     * Source for getLastSignedInAccountTitle. It is cleared together with the Drive service on
     * sign-out.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    private GoogleSignInOptions mGoogleSignInOptions;
    /**
     * Built in init. googleSignIn, googleSignOut and revokeAccess all use it, so init must have
     * run before any of them.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Lazy singleton on the application context.
     */
    public static GoogleDriveCloud get(Context context)
    {
        if (null == mGoogleDrive) {
            // Only the application context is passed on, so a fragment or activity context given
            // here is not kept by the singleton.
            mGoogleDrive = new GoogleDriveCloud(context.getApplicationContext());
        }

        return mGoogleDrive;
    }

    private GoogleDriveCloud(Context context)
    {
        super(context);
    }

    /**
     * If getResult throws, the previous account and Drive service are kept. The service is rebuilt
     * only when an account is returned.
     */
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            // getResult throws the ApiException when the sign-in task failed. The assignment is
            // then skipped, which is why the earlier account survives.
            mGoogleSignInAccount = completedTask.getResult(ApiException.class);
            if (Utils.isNull(mGoogleSignInAccount)) return;

            // Built the same way as in init, from the account and the root folder name.
            mDriveServiceHelper = new GoogleDriveService(GoogleDriveService.getGoogleDriveService(getContext(), mGoogleSignInAccount, ROOT_FOLDER));

        } catch (ApiException e) {

            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public String getLastSignedInAccountTitle() {

        // Null when no account is known, for example before any sign-in or after googleSignOut.
        if (Utils.isNull(mGoogleSignInAccount)) {

            return null;
        }

        // Gives "Name\nemail" when a display name exists, otherwise only the email.
        return ((!Utils.isNull(mGoogleSignInAccount.getDisplayName())) ? mGoogleSignInAccount.getDisplayName() + "\n" : StringUtils.EMPTY_STRING) + mGoogleSignInAccount.getEmail();
    }

    /**
     * The result comes back to the fragment under REQUEST_CODE_SIGN_IN.
     */
    public void googleSignIn(final Fragment fragment) {

        // With a null fragment nothing happens, not even the sign-out.
        if (Utils.isNull(fragment)) return;

        // The sign-in intent is launched once sign-out completes. googleSignOut only ever calls
        // onSuccess, so the empty onFailed is never reached.
        googleSignOut(true, new OnUploadCallback() {
            @Override
            public void onSuccess() {

                // Runs only after sign-out has cleared the account and the Drive service. Until
                // handleSignInResult receives the new account, Drive calls fail as not signed in.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                fragment.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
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

        // The revoke is started before the sign-out and runs on its own. Its outcome has no effect
        // on this method.
        if (bRevoke) revokeAccess();

        // onComplete fires for both success and failure of the sign-out task.
        mGoogleSignInClient.signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        // Clearing both fields makes findItem and createFolderIfNotExist fail
                        // until handleSignInResult receives a new account.
                        mGoogleSignInAccount = null;
                        mDriveServiceHelper = null;
                        // The callback may be null, in which case the sign-out completes silently.
                        if (!Utils.isNull(callback)) callback.onSuccess();
                    }
                });
    }

    /**
     * A missing root folder is reported as success with both the database file and the attachment
     * list set to null.
     */
    @Override
    public void readDriveInfo(final OnGetInfoCallback callback) {

        // The callback is stored rather than captured, so every nested lookup below reports
        // through getOnGetInfoCallback. A new readDriveInfo call replaces it for any lookups still
        // in flight.
        setOnGetInfoCallback(callback);
        // A fresh SyncDriveInfo per read, so neither a database file nor an attachment list from
        // an earlier read can carry over.
        setDriveInfo(new SyncDriveInfo());

        findFolder(ROOT_FOLDER, null, new OnFileHolderCallback() {

            @Override
            public void onSuccess(SyncDriveFileHolder rootDirectoryHolder) {

                // findFolder reports an absent or non-folder root as null. A Drive that was never
                // uploaded to therefore ends here as success with nothing in it.
                if (Utils.isNull(rootDirectoryHolder)) {

                    getDriveInfo().setDatabaseFile(null);
                    getDriveInfo().setAttachmentFiles(null);
                    getOnGetInfoCallback().onSuccess(getDriveInfo());

                    return;
                }

                // This lookup and the attachments folder lookup below queue on the service's
                // single thread in this order, so the database file is set before the folder
                // lookup reports.
                findFile(SyncDataWrapper.getDatabaseName(), rootDirectoryHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(SyncDriveFileHolder holder) {

                        // The holder is null when findFile found no such file, or found a folder
                        // with that name. downloadFromCloud then stops at its database-file check
                        // with an error.
                        getDriveInfo().setDatabaseFile(holder);
                    }

                    @Override
                    public void onFailed(String message) {

                        getDriveInfo().setDatabaseFile(null);
                        getOnGetInfoCallback().onFailed("Can't find database file");
                    }
                });

                findFolder(ATTACHMENTS_FOLDER, rootDirectoryHolder.getId(), new OnFileHolderCallback() {

                    @Override
                    public void onSuccess(SyncDriveFileHolder attachmentsDirectoryHolder) {

                        if (Utils.isNull(attachmentsDirectoryHolder)) {

                            getDriveInfo().setAttachmentFiles(null);
                            getOnGetInfoCallback().onSuccess(getDriveInfo());

                            return;
                        }

                        // Lists every child of the attachments folder and applies no file or
                        // folder filter. All entries become attachment candidates for download.
                        mDriveServiceHelper.queryFiles(attachmentsDirectoryHolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
                                    @Override
                                    public void onSuccess(final List<SyncDriveFileHolder> fileHolders) {

                                        // A new list is stored, so the info keeps its own list and
                                        // not the one delivered by the query.
                                        getDriveInfo().setAttachmentFiles(new ArrayList<>(fileHolders));
                                        getOnGetInfoCallback().onSuccess(getDriveInfo());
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

                    @Override
                    public void onFailed(String message) {

                        getDriveInfo().setAttachmentFiles(null);
                        getOnGetInfoCallback().onFailed(message);
                    }
                });
            }

            @Override
            public void onFailed(String message) {

                getDriveInfo().setDatabaseFile(null);
                getOnGetInfoCallback().onFailed(message);
            }
        });
    }

    @Override
    public void downloadFromCloud(final SyncDriveInfo googleDriveInfo, final boolean bSyncAttachments, final OnDownloadCallback callback) {

        // Callback and info are stored in CloudBase. The completion helpers called below report
        // through them.
        setDownloadCallback(callback);
        setDriveInfo(googleDriveInfo);

        Log.i(TAG, "Starting downloadFromGoogleDrive...");

        startRunning();

        // A null database file comes from readDriveInfo when the root folder or the database file
        // is missing. The run ends with this error before any local file is cleared.
        if (Utils.isNull(googleDriveInfo.getDatabaseFile())) {

            processDownloadException(new Exception("Can't download from Google drive. Please check your connection settings and try again"));

            return;
        }

        File rootDirectory = getDownloadRootDirectory();

        // The staging area is emptied so that the correctness check sees only files from this
        // download.
        FileUtils.clearDirectory(rootDirectory);
        // The local copy keeps the Drive file's name inside the staging root.
        File databaseFile = new File(rootDirectory, googleDriveInfo.getDatabaseFile().getName());

        // The previous stamp is the last download stamp saved in Settings.
        setLastTimeStamp(Settings.get(getContext()).getSyncCloudLastDownloadTimeStamp());
        // The new download stamp is the newest modification time across the database file and all
        // attachment files.
        setLastTimeStampNew(Math.max(googleDriveInfo.getDatabaseFile().getModifiedTimeStamp(), SyncDriveFileHolder.getMaxModifiedTimeStamp(googleDriveInfo.getAttachmentFiles())));

        // The database downloads first. Attachment work starts only from its success listener, so
        // a database failure never clears or fills the attachments staging directory.
        mDriveServiceHelper.downloadFile(databaseFile, googleDriveInfo.getDatabaseFile().getId())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Log.i(TAG, "onSuccess: " + googleDriveInfo.getDatabaseFile().getName());

                        // Without attachment sync, the run finishes right after the database
                        // download.
                        if (!bSyncAttachments) {

                            doFinishDownloading(bSyncAttachments);

                            return;
                        }

                        File attachmentsDirectory = getDownloadAttachmentsDirectory();
                        // The attachments staging directory is emptied only when attachments are
                        // synced, so stale attachments cannot be mixed into this download.
                        FileUtils.clearDirectory(attachmentsDirectory);

                        // A null list means readDriveInfo found no attachments folder, so only the
                        // database is delivered.
                        if (Utils.isNull(googleDriveInfo.getAttachmentFiles())) {

                            doFinishDownloading(bSyncAttachments);

                            return;
                        }

                        // The counter is set before any attachment download starts, since each
                        // completion decrements it.
                        setRestDownloadCounter(googleDriveInfo.getAttachmentFiles().size());

                        // All attachment downloads start at once and finish in any order. With
                        // three files the counter goes 3, 2, 1, 0, and the check that sees 0
                        // finishes the run.
                        for (final SyncDriveFileHolder fileHolder : googleDriveInfo.getAttachmentFiles()) {

                            downloadAttachment(fileHolder, new OnDownloadCallback() {
                                @Override
                                public void onSuccess() {

                                    decRestDownloadCounter();
                                    checkAndFinishDownloading(bSyncAttachments);
                                }

                                @Override
                                public void onFailed(String message) {

                                    // A failed attachment reports the error while the other
                                    // downloads keep running.
                                    processDownloadException(message);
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

                        // A failed database download reports the exception directly.
                        processDownloadException(e);
                    }
                });
    }

    @Override
    public void downloadFromCloud(final SyncDriveInfo driveInfo, final SyncAttachment attachment, final OnDownloadCallback callback) {

        // A single-attachment download uses the same stored callback, info and running state as a
        // full download.
        setDownloadCallback(callback);
        setDriveInfo(driveInfo);
        startRunning();

        // The attachment is matched by name in the attachment list from readDriveInfo. A null
        // info, or a name not in that list, gives a null holder.
        SyncDriveFileHolder fileHolder = Utils.isNull(driveInfo) ? null : SyncDriveFileHolder.getItem(driveInfo.getAttachmentFiles(), attachment.getName());
        if (Utils.isNull(fileHolder)) {

            // Reports the missing file.
            doFinishDownloading(attachment);

            return;
        }

        downloadAttachment(fileHolder, new OnDownloadCallback() {
            @Override
            public void onSuccess() {

                doFinishDownloading(attachment);
            }

            @Override
            public void onFailed(String message) {

                processDownloadException(message);
            }
        });
    }

    private void downloadAttachment(final SyncDriveFileHolder fileHolder, final OnDownloadCallback callback) {

        // Saved under its Drive name in the attachments staging directory. That directory is not
        // cleared here, unlike in the full download.
        File file = new File(getDownloadAttachmentsDirectory(), fileHolder.getName());

        mDriveServiceHelper.downloadFile(file, fileHolder.getId())
                .addOnSuccessListener(new OnSuccessListener<Void>() {

                    @Override
                    public void onSuccess(Void aVoid) {

                        Log.i(TAG, "onSuccess: " + fileHolder.getName());
                        callback.onSuccess();
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.e(TAG, "onFailure: " + fileHolder.getName());
                        // Failures are passed on with a "Download error: " prefix.
                        callback.onFailed("Download error: " + e.getMessage());
                    }

                });
    }

    /**
     * A missing item, or an item that is not a folder, is reported as success with null rather
     * than as a failure.
     */
    private void findFolder(final String name, String parentPath, final OnFileHolderCallback callback) {

        findItem(name, parentPath, new OnFileHolderCallback() {

            @Override
            public void onSuccess(SyncDriveFileHolder foundFolderHolder) {

                // isFolder tells folders apart from files with the same name, so a file named like
                // the folder counts as absent.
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
            public void onSuccess(SyncDriveFileHolder foundFileHolder) {

                // The opposite filter to findFolder: only a non-folder item is accepted.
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
     * Not signed in (no Drive service) is a failure.
     */
    private void findItem(final String name, String parentPath, final OnFileHolderCallback callback) {

        if (Utils.isNull(mDriveServiceHelper)) {

            callback.onFailed("Not signed in to Google Drive");

            return;
        }

        // parentPath is a Drive id. The root folder lookups pass null.
        mDriveServiceHelper.queryFiles(parentPath)
                .addOnSuccessListener(new OnSuccessListener<List<SyncDriveFileHolder>>() {
                    @Override
                    public void onSuccess(final List<SyncDriveFileHolder> fileHolders) {

                        // The match is chosen by name through SyncDriveFileHolder.getItem from the
                        // children just listed.
                        SyncDriveFileHolder foundHolder = SyncDriveFileHolder.getItem(fileHolders, name);

                        if (!Utils.isNull(callback) && !Utils.isNull(foundHolder)) {

                            callback.onSuccess(foundHolder);

                            return;
                        }

                        // No match is reported as success with null. This lets findFolder and
                        // findFile tell an absent item apart from a query error.
                        callback.onSuccess(null);
                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // The error is logged with its stack trace and passed on with a "Find
                        // error: " prefix.
                        Log.e(TAG, "Find error: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                        if (!Utils.isNull(callback)) {

                            callback.onFailed("Find error: " + e.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void init()
    {
        // The drive.file scope limits access to files that this app created or opened on Drive.
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();

        // The client is bound to these options, so its sign-in intent asks for the drive.file
        // scope and email.
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), mGoogleSignInOptions);

        // The last signed-in account is restored so that Drive calls work after a restart without
        // signing in again.
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
        if (!Utils.isNull(mGoogleSignInAccount)) {

            // Built the same way as in handleSignInResult.
            mDriveServiceHelper = new GoogleDriveService(GoogleDriveService.getGoogleDriveService(getContext(), mGoogleSignInAccount, ROOT_FOLDER));
        }
    }

    private void revokeAccess() {

        // The completion listener is empty, so the revoke result is ignored.
        mGoogleSignInClient
                .revokeAccess()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    /**
     * The database upload starts before the attachments folder is created. Both paths decrement
     * the same counter.
     */
    @Override
    protected void uploadToCloud(final List<SyncAttachment> attachments, final boolean bSyncAttachments) {

        // Finds or creates the root folder. A null parent is passed, as for the root lookup in
        // readDriveInfo.
        createFolderIfNotExist(ROOT_FOLDER, null, new OnFileHolderCallback() {
            @Override
            public void onSuccess(SyncDriveFileHolder rootDirectoryHolder) {

                Log.i(TAG, "onSuccess: " + rootDirectoryHolder.getName());

                // Without attachment sync, this single upload is the only pending completion (the
                // counter is 1).
                uploadDatabaseFile(rootDirectoryHolder.getId());

                // The attachments folder is neither created nor touched when attachment sync is
                // off.
                if (!bSyncAttachments) return;

                // The attachments folder is created under the root folder's id, matching where
                // readDriveInfo looks for it.
                createFolderIfNotExist(ATTACHMENTS_FOLDER, rootDirectoryHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(SyncDriveFileHolder attachmentsDirectoryHolder) {

                        Log.i(TAG, "onSuccess: " + attachmentsDirectoryHolder.getName());
                        // Each attachment upload goes through uploadFile with this folder's id as
                        // the parent.
                        uploadAttachmentFiles(attachments, attachmentsDirectoryHolder.getId());
                    }

                    @Override
                    public void onFailed(String message) {

                        Log.e(TAG, "onFailed: " + message);
                        // A folder failure ends the whole upload through CloudBase, even though
                        // the database upload may already be in flight.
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

    @Override
    protected void uploadToCloud(final SyncAttachment attachment) {

        // Runs the same two folder steps as the full upload but skips the database, then uploads
        // one attachment into the attachments folder.
        createFolderIfNotExist(ROOT_FOLDER, null, new OnFileHolderCallback() {
            @Override
            public void onSuccess(SyncDriveFileHolder rootDirectoryHolder) {

                createFolderIfNotExist(ATTACHMENTS_FOLDER, rootDirectoryHolder.getId(), new OnFileHolderCallback() {
                    @Override
                    public void onSuccess(SyncDriveFileHolder attachmentsDirectoryHolder) {

                        uploadAttachmentFile(attachment, attachmentsDirectoryHolder.getId());
                    }

                    @Override
                    public void onFailed(String message) {

                        signalUploadFinishedFailed(message);
                    }
                });
            }

            @Override
            public void onFailed(String message) {

                signalUploadFinishedFailed(message);
            }
        });
    }

    /**
     * Not signed in, or a Drive error, is a failure.
     */
    private void createFolderIfNotExist(String name, String parentPath, final OnFileHolderCallback callback) {

        if (Utils.isNull(mDriveServiceHelper)) {

            callback.onFailed("Not signed in to Google Drive");

            return;
        }

        // The service returns the existing folder when one is found, or the new one, so repeated
        // uploads reuse the same folders.
        mDriveServiceHelper.createFolderIfNotExist(name, parentPath)
                .addOnSuccessListener(new OnSuccessListener<SyncDriveFileHolder>() {
                    @Override
                    public void onSuccess(SyncDriveFileHolder correctDirectoryHolder) {

                        // Gson is used here only to log the folder holder as JSON.
                        Log.d(TAG, "onSuccess: " + new Gson().toJson(correctDirectoryHolder));
                        callback.onSuccess(correctDirectoryHolder);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.d(TAG, "onFailure: " + e.getMessage());
                        // Failures are passed on with a "Folder error: " prefix.
                        callback.onFailed("Folder error: " + e.getMessage());
                    }
                });
    }

    @Override
    protected void uploadFile(File fileForUpload, String parentPath, OnUploadCallback callback) {

        // Stops here when fileExists returns false. The callback is handed to fileExists along
        // with the file.
        if (!fileExists(fileForUpload, callback)) return;

        // parentPath is the Drive id of the folder the file is uploaded into.
        mDriveServiceHelper.uploadFile(fileForUpload, parentPath)
                .addOnSuccessListener(new OnSuccessListener<SyncDriveFileHolder>() {

                    @Override
                    public void onSuccess(SyncDriveFileHolder googleDriveFileHolder) {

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
                        // Failures are passed on with an "Upload error: " prefix, whatever the
                        // running state.
                        callback.onFailed("Upload error: " + e.getMessage());
                    }
                });
    }

}
