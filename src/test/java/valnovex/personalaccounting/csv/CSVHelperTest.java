/*
 * Tests CSV export, the template file and the two-pass import by clicking preferences on the
 * settings screen and answering the intents they start. Export and import run in the background,
 * so each helper idles the main looper and sleeps in short steps until something happens: an
 * activity starts, a dialog shows a message other than the wait text, or the result code changes.
 * importFile answers the GET_CONTENT chooser with a FileProvider content URI. The first import
 * pass only checks the file and reports counts, and the tests expect rows in Transactions only
 * after the user confirms with ok.
 */
package valnovex.personalaccounting.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.personalaccounting.activity.SettingsActivityTest.click;
import static valnovex.personalaccounting.activity.SettingsActivityTest.latestDialog;
import static valnovex.personalaccounting.activity.SettingsActivityTest.ok;
import static valnovex.personalaccounting.activity.SettingsActivityTest.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.opencsv.CSVReader;

import org.junit.Test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * Data: CSV export, the template, and importing a file (checked first, then imported).
 */
public class CSVHelperTest extends AppTestBase {

    /**
     * Export and the template both write here, and bad.csv is placed here too, so every file the
     * tests read or import sits in this directory.
     */
    private File backupDirectory() {
        return BackupUtils.getBackupDirectory(Settings.BACKUP_DIRECTORY_NAME, context());
    }

    /**
     * readAll returns every row, header included, so a file with two data rows gives three
     * entries.
     */
    private static List<String[]> read(File file) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    private int transactionsCount() {
        // count(*) always yields exactly one row, so moveToFirst needs no check.
        try (Cursor c = DbSchemaHelper.get(context()).getOperationDatabase().rawQuery("select count(*) from Transactions", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Idles the main looper until the activity has started something (the work runs in the background). */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Gives up after 200 rounds of idle plus a 20 ms sleep, about four seconds, with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    /** Idles the main looper until a message box other than the spinner shows; returns its message. */
    private String awaitMessage() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            // The first dialog is often the progress box showing R.string.wait, so that text is
            // skipped. This way only the result message ends the wait.
            if (latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(android.R.id.message) != null
                    && !context().getString(R.string.wait).equals(message()))
                return message();
            Thread.sleep(20);
        }
        throw new AssertionError("no message");
    }

    /**
     * Assumes latestDialog() is non-null and has a message view; awaitMessage checks both before
     * calling.
     */
    private static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks the file through the import preference, as the file chooser would hand it back (a content URI). */
    private static void importFile(FragmentActivity activity, File file) {
        click(activity, "map_import_csv");
        // The click must start the chooser first, before anything else is started, or the action
        // check fails.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // getUriForFile throws unless the authority names a FileProvider configured for this
        // file's directory. receiveResult then delivers the URI as if the user had picked the
        // file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(activity, "valnovex.personalaccounting.valnovex.personalaccounting.provider", file)));
    }

    @Test
    public void exportWritesTheHeaderAndOneLinePerTransaction() throws Exception {
        // Amounts are in hundredths: 1049 and 250000 are exported as 10.49 and 2500.00. Account 1
        // and article 14 are the seeded Cash account and Food category.
        for (long amount : new long[]{1049, 250000}) {
            Transaction transaction = new Transaction();
            transaction.setDirection(DbSchema.OUTCOME);
            transaction.setAccountID(1);
            transaction.setArticleID(14);
            transaction.setCurrID("USD");
            transaction.setPostingDate(Calendar.getInstance().getTime());
            transaction.setAmount(amount);
            transaction.setAmountOriginal(amount);
            transaction.setComment("c" + amount);
            TransactionDbHelper.get(context()).insert(transaction);
        }
        FragmentActivity activity = settings();
        click(activity, "map_export_csv");
        Intent share = awaitStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());

        // The prefix keeps transactions_template.csv, which may share this directory, out of the
        // match.
        File[] files = backupDirectory().listFiles((dir, name) -> name.startsWith("transactions_2") && name.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String[]> lines = read(files[0]);
        // One header line plus the two inserted transactions.
        assertEquals(3, lines.size());
        assertEquals("ID", lines.get(0)[0]);
        assertEquals("Comment", lines.get(0)[15]);
        // Columns 2, 3 and 15 hold account, category and comment, with names in their localized
        // form.
        assertEquals(context().getString(R.string.account_cash) + "|" + context().getString(R.string.article_food) + "|c1049",
                lines.get(1)[2] + "|" + lines.get(1)[3] + "|" + lines.get(1)[15]);
        // Column 7 is Amount. The regex accepts no grouping separator or any single one, so
        // "2500.00" and "2,500.00" both pass.
        assertTrue(lines.get(2)[7].matches("2.?500.00"));
    }

    @Test
    public void theTemplateIsCheckedWithoutChangesThenImported() throws Exception {
        FragmentActivity activity = settings();
        click(activity, "map_example_csv");
        // The template is shared straight away, so the test does not wait for the share intent.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(activity).getNextStartedActivity().getAction());
        File template = new File(backupDirectory(), "transactions_template.csv");
        // The header plus three sample rows, which the verify message below counts as 3.
        assertEquals(4, read(template).size());

        importFile(activity, template);
        // The first count is the template's three rows and the other five are zero. A count of 0
        // afterwards shows that the check pass writes nothing.
        assertEquals(context().getString(R.string.csv_import_verify_message, 3, 0, 0, 0, 0, 0), awaitMessage());
        assertEquals(0, transactionsCount());

        ok();
        // The import finishes in the background and then sets RESULT_OK, so the test polls for
        // that before counting.
        for (int i = 0; i < 200 && shadowOf(activity).getResultCode() != Activity.RESULT_OK; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, transactionsCount());
    }

    @Test
    public void aFileWithABadDateIsReportedAndNothingImported() throws Exception {
        File file = new File(backupDirectory(), "bad.csv");
        try (FileWriter writer = new FileWriter(file)) {
            // Same sixteen columns as the export. The single row's Date value cannot be parsed as
            // a date.
            writer.write("ID,ParentID,Account,Category,SubCategory,Currency,Date,Amount,Amount Original,Direction,Tag1,Tag2,Tag3,Tag4,Tag5,Comment\n");
            writer.write(",,Cash,Food,,USD,31.31.2024x,1.00,1.00,2,,,,,,\n");
        }
        FragmentActivity activity = settings();
        importFile(activity, file);
        // The report quotes the bad value, and no row of the file is stored.
        assertTrue(awaitMessage().contains("31.31.2024x"));
        assertEquals(0, transactionsCount());
    }
}
