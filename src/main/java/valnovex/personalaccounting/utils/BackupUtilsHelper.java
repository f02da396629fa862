/*
 * Backs the backup screen: it makes a database backup in a fixed folder and offers to share it,
 * restores a backup picked from the device or from the list after a confirmation, and builds each
 * list row with restore and delete buttons. Both copying and restoring go through
 * withDatabaseClosed, so the database is closed and flagged as being copied while the file is read
 * or replaced. Results reach the caller through OnCallback for a picked file and through
 * OnUpdateCallback for a list row.
 */
package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * The backup screen's actions: make and send a backup, restore one, delete one.
 */
public class BackupUtilsHelper {

    /**
     * Folder name used both when writing a backup and when resolving its file to share, so the two
     * lookups match.
     */
    private static final String BACKUP_FOLDER = "Personal finance";

    /**
     * Outcome of a restore confirmation: OnCancel when declined, OnCompleted after the restore
     * returns.
     */
    public interface OnCallback {
        void OnCancel();

        void OnCompleted();
    }

    /**
     * The flag is true after a restore, when all data changed, and false after a delete, when only
     * the list changed.
     */
    public interface OnUpdateCallback {
        void onUpdateUI(boolean isUpdateAllData);
    }

    /**
     * Runs the action with the database closed, so that the file is whole and nothing writes to
     * it meanwhile; the next use opens the file anew.
     */
    private static void withDatabaseClosed(Context context, Runnable action) {
        DbSchemaHelper dbSchemaHelper = DbSchemaHelper.get(context);
        // The flag is raised before the close and cleared in the finally, so it is reset even when
        // the action throws.
        dbSchemaHelper.setDatabaseCoping(true);
        dbSchemaHelper.closeOperationDatabase();
        try {
            action.run();
        } finally {
            dbSchemaHelper.setDatabaseCoping(false);
        }
    }

    /**
     * Makes a backup of the database, then offers to send it through the given file provider.
     */
    public static void backupDbConfirm(String title, String authority, Context context) {
        // A one-element array lets the lambda hand back the backup's file name, since a lambda
        // cannot assign a local variable.
        String[] fileName = new String[1];
        withDatabaseClosed(context, () -> fileName[0] = BackupUtils.backupDb(BACKUP_FOLDER, context));
        // A null name means no backup was made, so no dialog is shown.
        if (Utils.isNull(fileName[0]))
            return;
        File backupFile = new File(BackupUtils.getBackupDirectory(BACKUP_FOLDER, context), fileName[0]);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(context.getString(R.string.backup_completed, fileName[0]))
                .setPositiveButton(R.string.backup_send, (d, which) -> {
                    // The file is shared as a content URI through the given FileProvider
                    // authority, and the receiving app is granted read permission.
                    Uri uri = FileProvider.getUriForFile(context, authority, backupFile);
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is added because context need not be an activity, and starting an
                    // activity from a non-activity context requires it.
                    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        UIUtils.showDialog(dialog);
    }

    /**
     * Restores the file the user picked (the result of browseAllFiles) after asking.
     */
    public static void restoreDbStage2(Intent data, Context context, OnCallback callback) {
        // Nothing happens without an intent, a context or a picked URI.
        if (Utils.isNullVarArgs(data, context) || Utils.isNull(data.getData()))
            return;
        confirmRestore(DocumentFile.fromSingleUri(context, data.getData()), context, callback);
    }

    private static void confirmRestore(DocumentFile backup, Context context, OnCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.restore_confirm_title)
                .setMessage(context.getString(R.string.restore_confirm_message, backup.getName()))
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // The restore runs with the database closed; if it throws, OnCompleted is not
                    // reached.
                    withDatabaseClosed(context, () -> BackupUtils.restoreDb(backup, context));
                    callback.OnCompleted();
                })
                .setNegativeButton(R.string.dialog_button_cancel, (d, which) -> callback.OnCancel())
                .create();
        UIUtils.showDialog(dialog);
    }

    /**
     * A row of the backup list: the file's name, date and size, with restore and delete.
     */
    public static View inflateBackupItemView(File backupFile, LayoutInflater inflater, Activity activity, OnUpdateCallback callback) {
        // Row text: the name, then the last-modified date and time, three spaces and a short
        // human-readable size.
        View view = inflater.inflate(R.layout.list_item_backup, null, false);
        ((TextView) view.findViewById(R.id.backup_name_text_view)).setText(backupFile.getName());
        ((TextView) view.findViewById(R.id.backup_info_text_view)).setText(
                DateFormat.getDateTimeInstance().format(new Date(backupFile.lastModified()))
                        + "   " + Formatter.formatShortFileSize(activity, backupFile.length()));
        view.findViewById(R.id.restore_button).setOnClickListener(v ->
                confirmRestore(DocumentFile.fromFile(backupFile), activity, new OnCallback() {
                    @Override
                    public void OnCancel() {
                    }

                    @Override
                    public void OnCompleted() {
                        // After a restore the widgets are refreshed before the screen reloads all
                        // its data.
                        WidgetHelper.forceUpdateAllWidgets(activity);
                        callback.onUpdateUI(true);
                    }
                }));
        view.findViewById(R.id.delete_button).setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.delete_backup_confirm_title)
                    .setMessage(backupFile.getName())
                    .setPositiveButton(R.string.ok, (d, which) -> {
                        // The list updates only when the file was actually deleted; a failed
                        // delete leaves the row as it is.
                        if (backupFile.delete())
                            callback.onUpdateUI(false);
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, null)
                    .create();
            UIUtils.showDialog(dialog);
        });
        return view;
    }

}
