/*
 * Wraps a Drive v3 client so the sync can list a folder, make sure a named folder exists, upload a
 * file and download one, each as a Task on one shared single-thread executor. Each folder
 * operation first pages through the parent's listing with list, then picks an entry by exact name
 * through SyncDriveFileHolder.getItem. Every Drive response becomes a SyncDriveFileHolder through
 * toHolder. Because the executor has one thread, a lookup and the create or update after it finish
 * before the next queued call starts. The Drive client comes from getGoogleDriveService and is
 * passed to the constructor.
 */
package valnovex.personalaccounting.sync.googledrive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.model.SyncDriveFileHolder;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The Drive v3 calls of the sync, each run on one background thread in the order queued; the
 * tasks' listeners run on the main thread. A null parent id is the Drive's root.
 */
public class GoogleDriveService {

    /**
     * Drive's alias for the root folder, used wherever parentId is null.
     */
    private static final String ROOT_ID = "root";
    /**
     * The only per-file fields asked of Drive; toHolder reads just these, so any field it needs
     * must also be listed here.
     */
    private static final String FIELDS = "id, name, mimeType, modifiedTime, size";

    /**
     * One thread for all calls of this instance, so they run one after another in the order they
     * are queued.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public GoogleDriveService(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * A Drive client with the account's token, at the cloud server address of the settings (empty:
     * Google's own).
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        // The initializer runs for each request and sets a Bearer Authorization header from the
        // account's ID token.
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + account.getIdToken()))
                .setApplicationName(appName);
        String address = Settings.get(context).getSyncCloudServerAddress();
        // A null or blank address keeps the library's default root; any other address gets a
        // trailing slash, because the client's root URL must end with one.
        if (!StringUtils.isNullOrBlank(address))
            builder.setRootUrl(address + "/");
        return builder.build();
    }

    public Task<List<SyncDriveFileHolder>> queryFiles(String parentId) {
        return Tasks.call(mExecutor, () -> list(parentId));
    }

    private List<SyncDriveFileHolder> list(String parentId) throws Exception {
        List<SyncDriveFileHolder> result = new ArrayList<>();
        String pageToken = null;
        // Pages through the listing: the first request has no page token, and each later one
        // passes the previous page's token until Drive returns none.
        do {
            // The query keeps only untrashed direct children; a parent id p gives "'p' in parents
            // and trashed = false".
            FileList fileList = mDriveService.files().list()
                    .setQ("'" + (Utils.isNull(parentId) ? ROOT_ID : parentId) + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(" + FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            for (com.google.api.services.drive.model.File file : fileList.getFiles())
                result.add(toHolder(file));
            pageToken = fileList.getNextPageToken();
        } while (!Utils.isNull(pageToken));
        return result;
    }

    private static SyncDriveFileHolder toHolder(com.google.api.services.drive.model.File file) {
        // An entry is a folder only when its MIME type is exactly Drive's folder type; the
        // modified time may be null.
        SyncDriveFileHolder holder = new SyncDriveFileHolder(file.getId(), file.getName(), file.getModifiedTime(),
                SyncDriveFileHolder.TYPE_DRIVE_FOLDER.equals(file.getMimeType()));
        // Size stays 0 when Drive sends none, as for folders.
        if (!Utils.isNull(file.getSize()))
            holder.setSize(file.getSize());
        return holder;
    }

    public Task<SyncDriveFileHolder> createFolderIfNotExist(String name, String parentId) {
        return Tasks.call(mExecutor, () -> {
            SyncDriveFileHolder folder = SyncDriveFileHolder.getItem(list(parentId), name);
            // A plain file with the same name does not count, so a folder is then created beside
            // it.
            if (!Utils.isNull(folder) && folder.isFolder())
                return folder;
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(name)
                    .setMimeType(SyncDriveFileHolder.TYPE_DRIVE_FOLDER)
                    .setParents(Collections.singletonList(Utils.isNull(parentId) ? ROOT_ID : parentId));
            // Asking for FIELDS makes the response carry the fields toHolder reads.
            return toHolder(mDriveService.files().create(metadata).setFields(FIELDS).execute());
        });
    }

    /**
     * Creates the file in the parent, or updates the content of the one of the same name there.
     */
    public Task<SyncDriveFileHolder> uploadFile(File file, String parentId) {
        return Tasks.call(mExecutor, () -> {
            // The MIME type is guessed from the file name's extension, with a generic binary type
            // when it is unknown.
            String mimeType = StringUtils.coalesce(URLConnection.guessContentTypeFromName(file.getName()), "application/octet-stream");
            FileContent content = new FileContent(mimeType, file);
            SyncDriveFileHolder existing = SyncDriveFileHolder.getItem(list(parentId), file.getName());
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File().setName(file.getName());
            // With no entry of that name, or only a folder of it, a new file is created in the
            // parent; a file of that name has its content replaced by id.
            if (Utils.isNull(existing) || existing.isFolder()) {
                Drive.Files.Create create = mDriveService.files().create(metadata.setParents(Collections.singletonList(Utils.isNull(parentId) ? ROOT_ID : parentId)), content);
                // Direct upload sends the content in one request rather than through a resumable
                // session.
                create.getMediaHttpUploader().setDirectUploadEnabled(true);
                return toHolder(create.setFields(FIELDS).execute());
            }
            // The metadata carries only the name, and no parent is passed on update.
            Drive.Files.Update update = mDriveService.files().update(existing.getId(), metadata, content);
            update.getMediaHttpUploader().setDirectUploadEnabled(true);
            return toHolder(update.setFields(FIELDS).execute());
        });
    }

    public Task<Void> downloadFile(File file, String fileId) {
        return Tasks.call(mExecutor, () -> {
            Drive.Files.Get get = mDriveService.files().get(fileId);
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
            // The local file is overwritten, and the stream is closed even when the download
            // fails.
            try (OutputStream out = new FileOutputStream(file)) {
                get.executeMediaAndDownloadTo(out);
            }
            // A Task<Void> callable still needs a return value; null marks completion.
            return null;
        });
    }

}
