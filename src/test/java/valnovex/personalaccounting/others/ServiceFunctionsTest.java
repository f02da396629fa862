/*
 * Robolectric tests that run the two clear actions in Settings the way a user does: a preference
 * click, then ok(). The first test checks the database, the welcome flag and the restart intent
 * afterward. The second checks which files are left in the backup folder.
 */
package valnovex.personalaccounting.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.personalaccounting.activity.SettingsActivityTest.click;
import static valnovex.personalaccounting.activity.SettingsActivityTest.ok;
import static valnovex.personalaccounting.activity.SettingsActivityTest.settings;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import java.io.File;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * Data: delete all data, delete the backups.
 */
public class ServiceFunctionsTest extends AppTestBase {

    /**
     * Returns column 0 of the first row as a string, so counts compare as text such as "0". The
     * try-with-resources closes the cursor. Every query used here returns exactly one row, so
     * moveToFirst has a row to land on.
     */
    private String scalar(String sql) {
        try (Cursor c = DbSchemaHelper.get(context()).getOperationDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void clearAllDataLeavesAFreshDatabaseAndRestartsWithTheWelcome() {
        SQLiteDatabase db = DbSchemaHelper.get(context()).getOperationDatabase();
        // Renames an account and adds a transaction so that the clear has changes to undo; without
        // them the assertions below would pass even if nothing were cleared.
        db.execSQL("update Accounts set name = 'Renamed' where id = 1");
        db.execSQL("insert into Transactions(id, direction, account_id, article_id, amount) values (1, 2, 1, 14, 100)");
        // Starts from a finished welcome, so the false read afterward shows that the clear reset
        // the flag.
        Settings.get(context()).setWelcomeFinished(true);
        FragmentActivity activity = settings();

        click(activity, "map_clear_data");
        ok();

        assertEquals("0", scalar("select count(*) from Transactions"));
        // Account 1 gets its localized cash name back, so the clear recreated the default rows
        // rather than only deleting user rows.
        assertEquals(context().getString(R.string.account_cash), scalar("select name from Accounts where id = 1"));
        // Six parsing rules are present right after the clear.
        assertEquals("6", scalar("select count(*) from SmsMessageParsingRules"));
        assertFalse(Settings.get(context()).isWelcomeFinished());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), restart.getComponent().getClassName());
        // Tests the flag bit with a mask because other flags may be set on the same intent.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void clearBackupsRemovesTheBackupFilesOnly() throws Exception {
        // Two .bak files and one .csv are created in the same folder; only the .bak files are
        // expected to go. createNewFile returns false if a file already exists, and the assertion
        // then stops the test.
        File directory = BackupUtils.getBackupDirectory(Settings.BACKUP_DIRECTORY_NAME, context());
        File backup1 = new File(directory, "accounting_1.bak");
        File backup2 = new File(directory, "accounting_2.bak");
        File other = new File(directory, "transactions_template.csv");
        for (File file : new File[]{backup1, backup2, other})
            assertTrue(file.createNewFile());
        FragmentActivity activity = settings();

        click(activity, "map_clear_backup_data");
        ok();

        assertFalse(backup1.exists());
        assertFalse(backup2.exists());
        assertTrue(other.exists());
    }
}
