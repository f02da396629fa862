/*
 * Runs the settings' data jobs, each behind a confirmation dialog. The CSV import goes through
 * runCSVImport twice on the same uri: a check first, whose counts fill the dialog, then the real
 * import on OK. After an import or a wipe, the account and article caches are cleared and all
 * widgets are refreshed, so nothing keeps rows read before the change. The caller's callback runs
 * only after a job succeeded.
 */
package valnovex.personalaccounting.others;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.csv.CSVHelper;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.AccountCache;
import valnovex.personalaccounting.model.ArticleCache;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.SpinnerProgress;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * The data service jobs of the settings: CSV import, deleting all data, deleting the backups.
 */
public class ServiceFunctions {

    /**
     * Called when a job has finished; a cancel or an error never calls it.
     */
    public interface OnCompleted {
        void onTaskCompleted();
    }

    /**
     * Checks the CSV file the user picked (nothing is written) and shows what it would add; on
     * the user's OK it is imported and the callback runs. Errors, such as a bad date, are shown.
     */
    public static void startCSVImportAsk(Intent data, Context context, FragmentActivity activity, OnCompleted callback) {
        // Without an intent, a context, an activity or a picked uri there is nothing to import, so
        // no dialog shows.
        if (Utils.isNullVarArgs(data, context, activity) || Utils.isNull(data.getData()))
            return;
        Uri uri = data.getData();
        // The first run only checks the file; its counts of new transactions, accounts, articles,
        // sub-articles, currencies and tags fill the message.
        runCSVImport(uri, true, activity, result -> MessageUtils.showMessageBox(
                activity.getString(R.string.csv_import_title),
                activity.getString(R.string.csv_import_verify_message, result.getNewTransactionsCount(), result.getNewAccountsCount(),
                        result.getNewArticlesCount(), result.getNewSubArticlesCount(), result.getNewCurrenciesCount(), result.getNewTagsCount()),
                R.string.csv_import_ok, R.string.dialog_button_cancel, activity, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String value) {
                        // The same uri is read again, this time writing; the check's result is not
                        // reused.
                        runCSVImport(uri, false, activity, imported -> {
                            // Both caches are cleared because the import may add accounts and
                            // articles they don't hold.
                            AccountCache.get().clear();
                            ArticleCache.get().clear();
                            WidgetHelper.forceUpdateAllWidgets(activity);
                            // The toast gives the transaction count of this second run.
                            ToastUtils.showToastLong(activity.getString(R.string.csv_import_completed, imported.getNewTransactionsCount()), activity);
                            if (!Utils.isNull(callback))
                                callback.onTaskCompleted();
                        });
                    }
                }));
    }

    /**
     * Gets a run's result only when the task completed and returned a non-null result.
     */
    private interface OnImported {
        void onImported(CSVHelper.ImportResultDescriptor result);
    }

    private static void runCSVImport(Uri uri, boolean verifyOnly, FragmentActivity activity, OnImported onImported) {
        // The spinner starts before the task, and both of the task's callbacks stop it, so it goes
        // away whether the run succeeds or fails.
        SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.wait, activity);
        new CSVImportTask(uri, verifyOnly, activity, new CSVImportTask.OnCompleted() {
            @Override
            public void onTaskCompleted(CSVHelper.ImportResultDescriptor result) {
                spinnerProgress.stop();
                // A null result is reported as a file that could not be found, and the caller's
                // handler is skipped.
                if (Utils.isNull(result)) {
                    MessageUtils.showMessageBox(activity.getString(R.string.csv_error_title),
                            activity.getString(R.string.csv_import_file_not_found), R.mipmap.ic_error, activity);
                    return;
                }
                onImported.onImported(result);
            }

            @Override
            public void onTaskFailed(String errorDescription) {
                spinnerProgress.stop();
                // The task's error text is shown unchanged in the box.
                MessageUtils.showMessageBox(activity.getString(R.string.csv_error_title), errorDescription, R.mipmap.ic_error, activity);
            }
        }).executeAsync();
    }

    /**
     * After the user's OK, deletes the database (a fresh one with the seeds is made on next use)
     * and starts the app anew with the welcome.
     */
    public static void clearData(Context context, FragmentActivity activity, OnCompleted callback) {
        MessageUtils.showMessageBox(R.string.clear_data_confirm_title, R.string.clear_data_confirm_message, R.string.clear_data_confirm_ok,
                R.string.dialog_button_cancel, R.mipmap.ic_error, activity, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String value) {
                        // The flag is set before the operation database and the helper are closed
                        // and the file is deleted, and it is cleared only afterwards, so it stays
                        // set for the whole wipe.
                        DbSchemaHelper dbSchemaHelper = DbSchemaHelper.get(context);
                        dbSchemaHelper.setDatabaseCoping(true);
                        dbSchemaHelper.closeOperationDatabase();
                        dbSchemaHelper.close();
                        // The helper's own DATABASE_NAME picks the file, so the file removed is
                        // the one the helper opens.
                        context.deleteDatabase(DbSchemaHelper.DATABASE_NAME);
                        dbSchemaHelper.setDatabaseCoping(false);
                        // The caches would otherwise still hold accounts and articles of the
                        // deleted database.
                        AccountCache.get().clear();
                        ArticleCache.get().clear();
                        Settings.get(context).setWelcomeFinished(false);
                        WidgetHelper.forceUpdateAllWidgets(context);
                        ToastUtils.showToastLong(R.string.clear_data_done, context);
                        // The callback runs before the restart, while the calling screen still
                        // exists.
                        if (!Utils.isNull(callback))
                            callback.onTaskCompleted();
                        // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back can't
                        // return to a screen showing deleted data.
                        activity.startActivity(StartScreenActivity.newIntent(activity)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
    }

    /**
     * After the user's OK, deletes the backup files of the backup folder and tells how many went.
     */
    public static void clearBackupFiles(Context context) {
        if (Utils.isNull(context))
            return;
        MessageUtils.showMessageBox(R.string.clear_backup_data_confirm_title, R.string.clear_backup_data_confirm_message,
                R.string.clear_data_confirm_ok, R.string.dialog_button_cancel, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String value) {
                        // The files come from BackupUtils for Settings.BACKUP_DIRECTORY_NAME; a
                        // null list counts as no files.
                        List<File> backupFiles = BackupUtils.getBackupFiles(Settings.BACKUP_DIRECTORY_NAME, context);
                        int count = 0;
                        if (!Utils.isNull(backupFiles)) {
                            for (File file : backupFiles) {
                                // Only files whose delete succeeds are counted, so with 5 files of
                                // which 1 fails to delete, the toast says 4.
                                if (file.delete())
                                    count++;
                            }
                        }
                        ToastUtils.showToastLong(context.getString(R.string.clear_backup_data_done, count), context);
                    }
                });
    }

}
