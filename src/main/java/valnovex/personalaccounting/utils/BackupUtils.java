/*
 * Copies the app's database file to and from a backup directory that EnvironmentUtils resolves.
 * backupDb writes a byte copy of the live database into a new file named from the current time,
 * while getBackupFiles and getBackupFileNames list the backups in that directory. The restoreDb
 * overloads overwrite the live database from a DocumentFile, a File, or a file name inside the
 * backup directory. The name-based overload wraps its file in a DocumentFile and passes it to the
 * DocumentFile overload. Failures mostly end in a null result or an early return, and the user is
 * told the outcome through toasts.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchemaHelper;

import static valnovex.personalaccounting.utils.Utils.isNull;
import static valnovex.personalaccounting.utils.Utils.isNullVarArgs;

@SuppressWarnings("WeakerAccess")
public class BackupUtils {
    private static final String TAG = "BackupUtils";
    /**
     * Both the naming of new backups and the filter in getBackupFiles use this extension, so
     * changing it hides existing backups from listings.
     */
    public static final String BACKUP_FILE_EXTENSION = "bak";
    public static final String ZIP_FILE_EXTENSION = "zip";

    /**
     * Returns the new backup's file name, or null when the context is null, the directory is
     * missing or not writable, or the copy throws. The path from getFullDatabasePath is only
     * checked for blankness; the bytes are read from context.getDatabasePath.
     */
    public static String backupDb(@Nullable String objectName, @Nullable Context context) {
        try {
            if (isNull(context)) return null;
            File backupDir = getBackupDirectory(objectName, context);
            if (isNull(backupDir)) {
                return null;
            }
            if (backupDir.canWrite()) {
                String fullDatabasePath = getFullDatabasePath(context);
                if (StringUtils.isNullOrBlank(fullDatabasePath)) {
                    return null;
                }
                File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);
                String backupFileName = getNewBackupFileName();
                File backupDB = new File(backupDir, backupFileName);
                // Try-with-resources closes both channels before the success toast, and the
                // transfer asks for the source's whole size starting at offset 0.
                try (FileChannel src = (new FileInputStream(currentDB)).getChannel();
                     FileChannel dst = (new FileOutputStream(backupDB)).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                ToastUtils.showToastLong(context.getString(R.string.backup_completed, backupFileName), context);
                return backupFileName;
            }
            return null;
        } catch (Exception e) {
            ToastUtils.showToastLong(context.getString(R.string.backup_failed), context);
            return null;
        }
    }

    /**
     * The directory is created with mkdirs when it is missing. A non-null result is therefore a
     * directory that exists; null means it could not be located or created.
     */
    public static File getBackupDirectory(@Nullable String objectName, @Nullable Context context) {
        File backupDir = EnvironmentUtils.getExternalStorageDirectory(objectName, context);
        if (isNull(backupDir)) return null;

        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                return null;
            }
        }
        return backupDir;
    }

    public static List<String> getBackupFileNames(@Nullable String objectName, @Nullable Context context) {
        List<File> backupFiles = getBackupFiles(objectName, context);
        // A null file list is passed on as null rather than as an empty list, so callers must
        // handle both.
        if (isNull(backupFiles)) return null;

        List<String> ret = new ArrayList<>();
        for (File file : backupFiles) {
            ret.add(file.getName());
        }
        return ret;
    }

    public static List<File> getBackupFiles(@Nullable String objectName, @Nullable Context context) {
        File backupDir = getBackupDirectory(objectName, context);
        if (isNull(backupDir) || !backupDir.exists()) {
            return null;
        }
        File[] files = backupDir.listFiles();
        // listFiles returns null when the directory cannot be read, which ends the listing with
        // null.
        if (isNull(files)) return null;
        List<File> ret = new ArrayList<>();
        for (File file : files) {
            // Subdirectories are skipped, and the extension must equal "bak" exactly, so a file
            // ending in "BAK" is not listed.
            if (!file.isDirectory() && FileUtils.getFileExtension(file.getName()).equals(BACKUP_FILE_EXTENSION)) {
                ret.add(file);
            }
        }
        return ret;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static String getFullDatabasePath(@Nullable Context context) {
        if (isNull(context)) return null;
        // The fixed prefix and file name keep this string from being blank whenever the context is
        // non-null, so the callers' blank checks fail only on a null context.
        return "//data//" + context.getPackageName() + "//databases//accounting.db";
    }

    private static String getNewBackupFileName() {
        Calendar now = Calendar.getInstance ();
        int y = now.get (Calendar.YEAR);
        // Calendar months count from 0, so month index 2 becomes 3 and is formatted as "03".
        int m = now.get (Calendar.MONTH) + 1; // Note: zero based!
        int d = now.get (Calendar.DAY_OF_MONTH);
        int hh = now.get (Calendar.HOUR_OF_DAY);
        int mm = now.get (Calendar.MINUTE);
        int ss = now.get (Calendar.SECOND);
        // Each part is padded to two digits, so 7 ms becomes "07" but 123 ms stays "123". Names
        // therefore vary in length.
        int ms = now.get (Calendar.MILLISECOND);
        return String.valueOf(y)
                + String.format (Locale.getDefault(),"%02d", m)
                + String.format (Locale.getDefault(),"%02d", d)
                + "_"
                + String.format (Locale.getDefault(),"%02d", hh)
                + String.format (Locale.getDefault(),"%02d", mm)
                + String.format (Locale.getDefault(),"%02d", ss)
                + String.format (Locale.getDefault(),"%02d", ms)
                + "."
                + BACKUP_FILE_EXTENSION;
    }

    /**
     * Writes the document's content over the live database path through saveFileFromUri. A null
     * argument, a missing document or a blank path returns without a toast; only completion or an
     * exception produces one.
     */
    public static void restoreDb(@Nullable DocumentFile restoreFile, @Nullable Context context) {
        try {
            if (isNullVarArgs(restoreFile, context)) return;
            if (!restoreFile.exists()) return;
            String fullDatabasePath = getFullDatabasePath(context);
            if (StringUtils.isNullOrBlank(fullDatabasePath)) {
                return;
            }
            File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);

            FileUtils.OtherFileUtils.saveFileFromUri(context, restoreFile.getUri(), currentDB.getPath());

            ToastUtils.showToastLong(R.string.restore_completed, context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));

            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Makes the same checks as the DocumentFile overload but copies directly between file
     * channels, closing both before the success toast.
     */
    @Deprecated
    public static void restoreDb(@Nullable File restoreFile, @Nullable Context context) {
        try {
            if (isNullVarArgs(restoreFile, context)) return;
            if (!restoreFile.exists()) return;
            String fullDatabasePath = getFullDatabasePath(context);
            if (StringUtils.isNullOrBlank(fullDatabasePath)) {
                return;
            }
            File currentDB = context.getDatabasePath(DbSchemaHelper.DATABASE_NAME);

            try (FileChannel src = (new FileInputStream(restoreFile)).getChannel();
                 FileChannel dst = (new FileOutputStream(currentDB)).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }

            ToastUtils.showToastLong(R.string.restore_completed, context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));

            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Resolves the name inside the backup directory and reuses the DocumentFile overload, so a
     * name with no matching file returns silently. A null fileName makes the File constructor
     * throw a NullPointerException, which is logged and shown as a failed restore.
     */
    public static void restoreDb(@Nullable String objectName, @Nullable String fileName, @Nullable Context context) {
        try {
            File backupDir = getBackupDirectory(objectName, context);
            if (isNull(backupDir)) {
                return;
            }
            File restoreFile = new File(backupDir, fileName);

            DocumentFile restoreDocFile = DocumentFile.fromFile(restoreFile);
            restoreDb(restoreDocFile, context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));

            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

}
