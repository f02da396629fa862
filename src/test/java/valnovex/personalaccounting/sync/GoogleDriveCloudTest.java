/*
 * Drives Google Drive sync through the real screens against a LocalCloudServer whose files sit
 * under drive/PersonalFinance in a temporary folder. Before each test, the setup marks the welcome
 * finished and the app paid, seeds one 100.00 income with a four-byte attachment, and then sets up
 * the start screen. Helpers choose the cloud in Settings, pick a side in the which-side-wins
 * dialog and pass Settings' result back to the start screen. Waits poll the main looper for up to
 * 30 s and fail the test on timeout. putAnotherDevicesDatabase places a newer database with one
 * more income on the server, so a download is visible as the income text changing to 150.00.
 */
package valnovex.personalaccounting.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.activity.SettingsActivityTest;
import valnovex.personalaccounting.activity.TransactionListActivityTest;
import valnovex.personalaccounting.cloudserver.LocalCloudServer;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * Cloud sync with Google Drive against the local cloud server: choosing the cloud, the which-side-wins
 * choice, the upload, the download on resume, and the error frame.
 */
public class GoogleDriveCloudTest extends AppTestBase {

    @Rule
    public TemporaryFolder mTemporaryFolder = new TemporaryFolder();

    private LocalCloudServer mServer;
    private File mServerFolder;
    private ActivityController<StartScreenActivity> mStart;

    @Before
    public void startServerAndApp() throws Exception {
        mServerFolder = mTemporaryFolder.newFolder();
        // Started with port 0. The last test reads the real port back so it can restart on the
        // same address that Settings holds.
        mServer = LocalCloudServer.start(0, mServerFolder);
        Settings.get(context()).setSyncCloudServerAddress(mServer.getAddress());
        Settings.get(context()).setWelcomeFinished(true);
        setPaid(true);
        long id = TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 36, null, 10000, Calendar.getInstance().getTime(), "salary");
        Transaction transaction = TransactionDbHelper.get(context()).getTransactionById(id);
        transaction.setAttachments(Collections.singletonList("receipt.jpg"));
        TransactionDbHelper.get(context()).updateAttachments(transaction);
        // Four bytes, checked byte for byte on the server after upload.
        Files.write(attachment("receipt.jpg").toPath(), new byte[]{1, 2, 3, 4});
        // Set up after the seed, so the start screen opens with the income already present.
        mStart = Robolectric.buildActivity(StartScreenActivity.class).setup();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private File attachment(String name) {
        return new File(BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context()), name);
    }

    private File onServer(String path) {
        return new File(mServerFolder, "drive/PersonalFinance/" + path);
    }

    private File database() {
        return context().getDatabasePath(DbSchemaHelper.DATABASE_NAME);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs the looper every 20 ms until the condition holds or 30,000 ms pass. The assertion
        // after the loop turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String income() {
        return ((TextView) mStart.get().findViewById(R.id.income_text_view)).getText().toString();
    }

    private View frame(int id) {
        return mStart.get().findViewById(id);
    }

    /**
     * Settings, cloud sync, Google Drive: the stand-in's sign-in screen answers at once.
     */
    private FragmentActivity chooseGoogleDrive() throws Exception {
        // The settings item must be handled; the next started activity is the Settings screen.
        assertTrue(shadowOf(mStart.get()).clickMenuItem(R.id.menu_start_screen_settings_item));
        FragmentActivity settings = (FragmentActivity) startNext(mStart.get());
        SettingsActivityTest.click(settings, "map_sync_cloud_type");
        // Position 1 in the cloud list is Google Drive, as the cloud-type assertion in the first
        // test checks.
        SettingsActivityTest.latestDialog().getListView().performItemClick(null, 1, 1);
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        // The sign-in screen is built from the started intent, and its result is handed back to
        // Settings.
        Activity signInScreen = Robolectric.buildActivity(GoogleSignIn.SignInActivity.class, signIn.intent).setup().get();
        shadowOf(settings).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
        idle();
        return settings;
    }

    /**
     * The which-side-wins dialog of the activity, once it shows.
     */
    private static View sideDialog(FragmentActivity activity) throws InterruptedException {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("EXTRA_SYNC_SOURCE_TYPE") != null);
        // The dialog fragment's own view, so its frames can be found by id.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EXTRA_SYNC_SOURCE_TYPE")).requireView();
    }

    /**
     * Picks a side in the which-side-wins dialog of the activity.
     */
    private static void pickSide(FragmentActivity activity, int frameId) throws InterruptedException {
        sideDialog(activity).findViewById(frameId).performClick();
        idle();
    }

    private void backFromSettings(Activity settings) {
        // Delivers Settings' result to the start screen, as returning from Settings would.
        shadowOf(mStart.get()).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private void uploadFromThisDevice() throws Exception {
        FragmentActivity settings = chooseGoogleDrive();
        pickSide(settings, R.id.phone_frame);
        backFromSettings(settings);
        // Done when the attachment is on the server and the progress frame is hidden.
        waitUntil(() -> onServer("Attachments/receipt.jpg").isFile() && frame(R.id.sync_running_progress_frame).getVisibility() == View.GONE);
    }

    /**
     * Another device's database on the server: this one's with one more income, changed later.
     */
    private byte[] putAnotherDevicesDatabase() throws Exception {
        // The database is closed before each copy, so the bytes read belong to a closed file.
        DbSchemaHelper.get(context()).closeOperationDatabase();
        byte[] mine = Files.readAllBytes(database().toPath());
        // A 5000 bonus makes the other device's income 10000 + 5000 = 15000, shown as 150.00.
        TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 36, null, 5000, Calendar.getInstance().getTime(), "bonus");
        DbSchemaHelper.get(context()).closeOperationDatabase();
        byte[] theirs = Files.readAllBytes(database().toPath());
        Files.write(onServer("accounting.db").toPath(), theirs);
        // Dated one minute ahead, so the server copy is the newer one.
        onServer("accounting.db").setLastModified(System.currentTimeMillis() + 60_000);
        // Puts this device's copy back, so only the server holds the bonus.
        Files.write(database().toPath(), mine);
        return theirs;
    }

    @Test
    public void choosingTheCloudSignsInAndThisDeviceUploadsTheDatabaseAndAttachments() throws Exception {
        FragmentActivity settings = chooseGoogleDrive();
        // The summary shows the signed-in account's name and address on two lines.
        assertEquals(context().getString(R.string.sync_cloud_signed_in, "Local User\nuser@localhost"),
                SettingsActivityTest.pref(settings, "map_sync_cloud_type").getSummary().toString());
        assertEquals(SyncCloudTypesEnum.GOOGLE_DRIVE, Settings.get(context()).getSyncCloudType());
        pickSide(settings, R.id.phone_frame);
        // Picking a side finishes Settings.
        assertTrue(settings.isFinishing());
        backFromSettings(settings);
        waitUntil(() -> onServer("Attachments/receipt.jpg").isFile() && frame(R.id.sync_running_progress_frame).getVisibility() == View.GONE);

        // the database as the upload closed it: the start screen has opened it again since
        try (SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(onServer("accounting.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = uploaded.rawQuery("select amount, comment, attachments from Transactions", null)) {
            assertTrue(c.moveToFirst());
            // Amount, comment, attachments JSON and row count are joined so one comparison checks
            // the single uploaded row.
            assertEquals("10000|salary|" + "[\"receipt.jpg\"]|1", c.getLong(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getCount());
        }
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(onServer("Attachments/receipt.jpg").toPath()));
    }

    @Test
    public void aNewerDatabaseOnTheServerIsDownloadedOnResume() throws Exception {
        uploadFromThisDevice();
        byte[] theirs = putAnotherDevicesDatabase();
        // Pause and resume start the sync; the income reads 150.00 only once the server's database
        // is in use.
        mStart.pause().resume();
        waitUntil(() -> income().startsWith("150.00") && frame(R.id.sync_running_progress_frame).getVisibility() == View.GONE);
        // The downloaded file is staged in the cloud temp folder with the server's exact bytes.
        File staged = new File(BackupUtils.getBackupDirectory(Settings.CLOUD_TEMP_DIRECTORY_NAME, context()), "accounting.db");
        assertArrayEquals(theirs, Files.readAllBytes(staged.toPath()));
    }

    @Test
    public void bothSidesChangedAsksWhichWinsAndTheCloudIsDownloaded() throws Exception {
        uploadFromThisDevice();
        putAnotherDevicesDatabase();
        // A 700 tip changes this device too, so resuming meets changes on both sides and asks
        // which one wins.
        TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 36, null, 700, Calendar.getInstance().getTime(), "tip");
        mStart.pause().resume();
        // each side holds the one attachment
        View dialog = sideDialog(mStart.get());
        // Both counts read "1", this device's and the cloud's.
        assertEquals("1 1", ((TextView) dialog.findViewById(R.id.my_device_attachments_count_text)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.cloud_attachments_count_text)).getText());
        pickSide(mStart.get(), R.id.cloud_frame);
        // The cloud wins: 150.00, not 157.00, so the local 700 tip is gone.
        waitUntil(() -> income().startsWith("150.00"));
    }

    @Test
    public void aStoppedServerShowsTheClientsMessageAndATapSyncsOnceItIsBack() throws Exception {
        uploadFromThisDevice();
        // The port is kept, so the restarted server answers at the address stored in Settings.
        int port = mServer.getPort();
        mServer.stop();
        mStart.pause().resume();
        waitUntil(() -> frame(R.id.sync_running_error_frame).getVisibility() == View.VISIBLE);
        String message = ((TextView) frame(R.id.sync_running_error_text)).getText().toString();
        // The error frame shows the client's message, which starts with "Find error".
        assertTrue(message, message.startsWith("Find error"));
        chooseGoogleDrive();
        // Choosing Drive again in Settings shows the same message as a dialog.
        waitUntil(() -> SettingsActivityTest.latestDialog().isShowing() && message.equals(String.valueOf(
                ((TextView) SettingsActivityTest.latestDialog().findViewById(android.R.id.message)).getText())));

        // Restarted with the same folder, so the earlier upload is still there.
        mServer = LocalCloudServer.start(port, mServerFolder);
        putAnotherDevicesDatabase();
        // Tapping the error frame starts a sync.
        frame(R.id.sync_running_error_frame).performClick();
        // choosing the cloud again in Settings forgot the stamps, so the tap asks which side wins
        pickSide(mStart.get(), R.id.cloud_frame);
        // Finishes with the cloud's income shown and the error frame hidden.
        waitUntil(() -> income().startsWith("150.00") && frame(R.id.sync_running_error_frame).getVisibility() == View.GONE);
    }
}
