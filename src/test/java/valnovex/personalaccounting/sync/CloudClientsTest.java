/*
 * Runs each cloud client against a LocalCloudServer that every test starts on a fresh temporary
 * store, and whose address Settings gives to the clients. Client callbacks report into an
 * AtomicReference, either through Result or through anonymous callbacks. await then runs the main
 * looper and sleeps until a value arrives or 20 seconds pass; on timeout it returns null.
 * roundTrip reads the drive info, uploads twice, compares the server's files with the local ones,
 * and downloads over local changes. A helper lists any file under the backup folder that this
 * process still holds open.
 */
package valnovex.personalaccounting.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.android.AuthActivity;
import com.yandex.authsdk.YandexAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.SettingsActivity;
import valnovex.personalaccounting.activity.SettingsActivityTest;
import valnovex.personalaccounting.activity.TransactionListActivityTest;
import valnovex.personalaccounting.cloudserver.LocalCloudServer;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.box.BoxCloud;
import valnovex.personalaccounting.sync.dropbox.DropboxCloud;
import valnovex.personalaccounting.sync.model.SyncAttachment;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync.yandex.YandexDriveCloud;
import valnovex.personalaccounting.sync_wrapper.SyncDataWrapper;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * Each client against the local cloud server: an empty cloud reads as "no data", two uploads in a
 * row (the second meets the folders and files of the first), then a download brings the uploaded
 * database and attachment back over local changes.
 */
public class CloudClientsTest extends AppTestBase {

    @Rule
    public TemporaryFolder mStore = new TemporaryFolder();

    private LocalCloudServer mServer;

    @Before
    public void startServer() throws Exception {
        // The server writes its files under the rule's root folder, so roundTrip can read the
        // uploaded bytes straight from disk.
        mServer = LocalCloudServer.start(0, mStore.getRoot());
        Settings.get(context()).setSyncCloudServerAddress(mServer.getAddress());
    }

    @After
    public void stopServer() {
        // Also runs after tests that already stopped the server themselves.
        mServer.stop();
    }

    /**
     * Settings, cloud sync, each of the three clouds: its stand-in signs in, the summary shows the
     * account, and the empty cloud brings up the which-side-wins dialog.
     */
    @Test
    public void choosingACloudInSettingsSignsIn() throws Exception {
        setPaid(true);
        // The expected summary is the JVM's user.name, then a newline and that name at localhost.
        // The Yandex summary instead shows the cloud's own name.
        String user = System.getProperty("user.name");
        String account = user + "\n" + user + "@localhost";
        String[] summaries = {context().getString(R.string.sync_cloud_yandex_disk), account, account};
        // Entries are matched by index to summaries above, so both arrays must stay in the same
        // order.
        SyncCloudTypesEnum[] types = {SyncCloudTypesEnum.YANDEX_DISK, SyncCloudTypesEnum.DROPBOX, SyncCloudTypesEnum.BOX};
        for (int i = 0; i < types.length; i++) {
            FragmentActivity settings = chooseInSettings(types[i]).get();
            // The fragment tagged EXTRA_SYNC_SOURCE_TYPE appears once the empty cloud has been
            // read; await reports "ok" when the condition holds and null on timeout.
            assertEquals("ok", await(new AtomicReference<>(),
                    () -> settings.getSupportFragmentManager().findFragmentByTag("EXTRA_SYNC_SOURCE_TYPE") != null));
            assertEquals(types[i], Settings.get(context()).getSyncCloudType());
            assertEquals(context().getString(R.string.sync_cloud_signed_in, summaries[i]),
                    SettingsActivityTest.pref(settings, "map_sync_cloud_type").getSummary().toString());
        }
    }

    /** Settings, cloud sync, the cloud; the sign-in screen that Yandex Disk or Dropbox starts answers as their apps do. */
    private static ActivityController<SettingsActivity> chooseInSettings(SyncCloudTypesEnum type) {
        // setup() runs the activity through create, start and resume, so the preference list can
        // be clicked at once.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        FragmentActivity settings = controller.get();
        SettingsActivityTest.click(settings, "map_sync_cloud_type");
        // The list position is the enum's ordinal, so the enum order must match the order of the
        // dialog's list.
        SettingsActivityTest.latestDialog().getListView().performItemClick(null, type.ordinal(), type.ordinal());
        idle();
        if (type == SyncCloudTypesEnum.YANDEX_DISK) {
            // The Yandex sign-in screen is started for a result. The test builds that screen from
            // the started intent and hands its result code and data back to Settings.
            ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
            Activity screen = Robolectric.buildActivity(YandexAuthActivity.class, signIn.intent).setup().get();
            shadowOf(settings).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else if (type == SyncCloudTypesEnum.DROPBOX) {
            // Dropbox's screen is started without a result, so pause and resume frame it as
            // leaving the app for it would.
            controller.pause();
            Robolectric.buildActivity(AuthActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
            controller.resume();
        }
        // Box takes neither branch, so its sign-in runs without a separate screen here.
        return controller;
    }

    /** Settings, cloud sync, Yandex Disk, and the app left while the cloud is read: back in Settings, no wait spinner stays. */
    @Test
    public void leavingSettingsWhileTheCloudIsReadLeavesNoSpinner() throws Exception {
        setPaid(true);
        ActivityController<SettingsActivity> controller = chooseInSettings(SyncCloudTypesEnum.YANDEX_DISK);
        // The latest dialog right after choosing is taken as the wait spinner.
        AlertDialog spinner = SettingsActivityTest.latestDialog();
        // Pause, stop and saving state mimic leaving the app while the cloud read is still
        // running.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The return value is ignored: the wait only gives the read time to finish, and the
        // assertion after resuming decides the test.
        await(new AtomicReference<>(), () -> !spinner.isShowing());
        controller.start().resume();
        assertFalse(spinner.isShowing());
    }

    /** Settings, cloud sync, Dropbox with the cloud unreachable: the client's message, as for the other clouds. */
    @Test
    public void choosingDropboxWithTheServerStoppedShowsTheClientsMessage() throws Exception {
        setPaid(true);
        // The server is stopped before the choice, so the sign-in itself cannot reach it.
        mServer.stop();
        chooseInSettings(SyncCloudTypesEnum.DROPBOX);
        String title = context().getString(R.string.cloud_sign_in_error);
        // Polls until the shown dialog's title is the sign-in error string, reading the title view
        // by its appcompat id.
        assertEquals("ok", await(new AtomicReference<>(), () -> SettingsActivityTest.latestDialog().isShowing() && title.equals(
                ((TextView) SettingsActivityTest.latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString())));
        // The chosen cloud type is kept even though sign-in failed.
        assertEquals(SyncCloudTypesEnum.DROPBOX, Settings.get(context()).getSyncCloudType());
    }

    @Test
    public void dropboxRoundTrip() throws Exception {
        roundTrip(signInToDropbox(), "dropbox");
    }

    @Test
    public void yandexDiskRoundTrip() throws Exception {
        // A plain activity hosts the sign-in, so the started activity-for-result can be read from
        // its shadow.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        YandexDriveCloud cloud = YandexDriveCloud.get(context());
        cloud.signIn(settings);
        Activity signIn = Robolectric.buildActivity(YandexAuthActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        // The result goes straight to the client's onActivityResult, with no Settings screen in
        // between.
        cloud.onActivityResult(shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Each client keeps its files in its own folder under the store: "dropbox",
        // "yandex/PersonalFinance" or "box/PersonalFinance".
        roundTrip(cloud, "yandex/PersonalFinance");
    }

    @Test
    public void boxRoundTrip() throws Exception {
        BoxCloud cloud = BoxCloud.get(context());
        // Box signs in with a null argument; idle() runs the main-looper tasks the sign-in posted.
        cloud.signIn(null);
        idle();
        roundTrip(cloud, "box/PersonalFinance");
    }

    @Test
    public void aStoppedServerIsTheClientsFailure() throws Exception {
        mServer.stop();
        DropboxCloud dropbox = signInToDropbox();
        BoxCloud box = BoxCloud.get(context());
        box.signIn(null);
        idle();
        for (CloudBase cloud : new CloudBase[]{dropbox, YandexDriveCloud.get(context()), box}) {
            // Synchronized because callbacks may arrive on the client's own threads.
            List<String> reads = Collections.synchronizedList(new ArrayList<>());
            cloud.readDriveInfo(new CloudBase.OnGetInfoCallback() {
                @Override
                public void onFailed(String errorDescription) {
                    reads.add(errorDescription);
                }

                @Override
                public void onSuccess(SyncDriveInfo syncDriveInfo) {
                    reads.add("ok");
                }
            });
            // Waits for the read to report before uploading, so the count checked below covers the
            // whole read.
            await(new AtomicReference<>(), () -> !reads.isEmpty());
            Result result = new Result();
            cloud.uploadToCloud(false, result);
            // Result keeps only the first report, so one failure message comes back even if the
            // client calls back more than once.
            String failure = await(result.mResult);
            assertTrue(failure, failure != null && !failure.equals("ok"));
            // the read of a stopped server fails once, however many lookups it made
            assertEquals(1, reads.size());
            assertTrue(reads.get(0), !reads.get(0).equals("ok"));
        }
    }

    /** Dropbox's sign-in as the app runs it: the started sign-in screen, then the token. */
    private DropboxCloud signInToDropbox() {
        DropboxCloud cloud = DropboxCloud.get(context());
        cloud.signIn();
        // Dropbox starts its sign-in screen from the application, so the intent is taken from the
        // application's shadow.
        Robolectric.buildActivity(AuthActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Completes the sign-in after the screen has run.
        cloud.retrieveOAuth2Token(null);
        return cloud;
    }

    private void roundTrip(CloudBase cloud, String folder) throws Exception {
        SyncDriveInfo empty = readInfo(cloud);
        // An empty store reads as no database file rather than as a failure.
        assertNull(empty.getDatabaseFile());
        // no Attachments folder yet, then an attachment the cloud does not hold: the download reports it missing
        assertEquals("Download error: no receipt.jpg", downloadAttachment(cloud, empty, "receipt.jpg"));

        // Three bytes are written into the attachments folder, and a transaction is added that
        // names the file.
        File attachment = new File(BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context()), "receipt.jpg");
        Files.write(attachment.toPath(), new byte[]{1, 2, 3});
        addTransaction(Collections.singletonList(attachment.getName()));
        // The second upload meets the folders and files that the first one created.
        assertEquals("ok", upload(cloud));
        assertEquals("ok", upload(cloud));
        File database = context().getDatabasePath(SyncDataWrapper.getDatabaseName());
        // The file on the server must match the bytes read right after the last upload call.
        byte[] uploaded = Files.readAllBytes(new File(mStore.getRoot(), folder + "/" + database.getName()).toPath());
        assertArrayEquals(mClosedDatabase, uploaded);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(mStore.getRoot(), folder + "/Attachments/receipt.jpg").toPath()));
        // Freshly read info still lacks other.jpg, so its download reports it missing by name.
        assertEquals("Download error: no other.jpg", downloadAttachment(cloud, readInfo(cloud), "other.jpg"));

        // Local changes made after the uploads: a second transaction, and the attachment file
        // deleted. The download must undo both.
        addTransaction(null);
        attachment.delete();
        Result download = new Result();
        // The database download lands in the cloud temp folder, and its bytes are compared with
        // what was uploaded.
        cloud.downloadFromCloud(readInfo(cloud), true, download);
        assertEquals("ok", await(download.mResult));
        assertArrayEquals(uploaded, Files.readAllBytes(new File(BackupUtils.getBackupDirectory(Settings.CLOUD_TEMP_DIRECTORY_NAME,
                context()), database.getName()).toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(attachment.toPath()));
        // One transaction is left, the one added before the uploads, so the one added later is
        // gone.
        assertEquals(1, TransactionDbHelper.get(context()).getActiveTransactions().size());
        // every file the uploads read and the download wrote is closed again
        assertEquals("", openFiles(BackupUtils.getBackupDirectory(Settings.BACKUP_DIRECTORY_NAME, context())));
    }

    private static String downloadAttachment(CloudBase cloud, SyncDriveInfo info, String name) throws InterruptedException {
        Result result = new Result();
        // Downloads only the named attachment; the second SyncAttachment argument is null.
        cloud.downloadFromCloud(info, new SyncAttachment(name, null), result);
        return await(result.mResult);
    }

    /** The files in the folder that this process holds open, as Linux's /proc lists them. */
    private static String openFiles(File folder) throws IOException {
        StringBuilder open = new StringBuilder();
        // Each entry in /proc/self/fd is a symbolic link to a file this process has open; this
        // works only on Linux.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor can close between listing and reading, and the IOException is
                    // then skipped. Path.startsWith compares whole name parts, so a sibling folder
                    // with a longer name does not match.
                    Path file = Files.readSymbolicLink(descriptor);
                    if (file.startsWith(folder.getCanonicalPath()))
                        open.append(file).append('\n');
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        // Empty when nothing under the folder is open, which is what roundTrip expects.
        return open.toString();
    }

    private void addTransaction(List<String> attachments) {
        // An outcome of 25000 (250.00) on account 1, article 14, dated now.
        long id = TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 25000, new Date(), null);
        Transaction transaction = TransactionDbHelper.get(context()).getTransactionById(id);
        // A null list stores a transaction without attachments; a one-item list names a file in
        // the attachments folder.
        transaction.setAttachments(attachments);
        TransactionDbHelper.get(context()).updateAttachments(transaction);
    }

    /** The app's database file as the last upload closed it. */
    private byte[] mClosedDatabase;

    private String upload(CloudBase cloud) throws Exception {
        Result result = new Result();
        // Reads the database file right after the upload call returns, before its callback
        // arrives.
        cloud.uploadToCloud(true, result);
        mClosedDatabase = Files.readAllBytes(context().getDatabasePath(SyncDataWrapper.getDatabaseName()).toPath());
        // the start screen reads on while the cloud's thread uploads: no cloud thread closes its connection
        SQLiteDatabase live = DbSchemaHelper.get(context()).getOperationDatabase();
        String answer = await(result.mResult);
        assertTrue(live.isOpen());
        return answer;
    }

    private static SyncDriveInfo readInfo(CloudBase cloud) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // A one-element array lets the anonymous callback hand back the info it receives.
        SyncDriveInfo[] info = new SyncDriveInfo[1];
        cloud.readDriveInfo(new CloudBase.OnGetInfoCallback() {
            @Override
            public void onFailed(String errorDescription) {
                result.set(errorDescription);
            }

            @Override
            public void onSuccess(SyncDriveInfo syncDriveInfo) {
                info[0] = syncDriveInfo;
                result.set("ok");
            }
        });
        // Any read failure stops the test here with the client's message.
        assertEquals("ok", await(result));
        return info[0];
    }

    /** "ok" or the failure the client reported, waiting for its threads and the main looper. */
    private static String await(AtomicReference<String> result) throws InterruptedException {
        // The condition is never true, so only a callback or the 20 s timeout (which returns null)
        // ends the wait.
        return await(result, () -> false);
    }

    /** The result once set or the condition true (then "ok"), waiting for the threads and the main looper. */
    private static String await(AtomicReference<String> result, BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the main looper, checks the condition and sleeps 10 ms, so callbacks
        // posted to the looper get delivered. The loop ends when a value is set or 20,000 ms have
        // passed.
        for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean())
                result.set("ok");
            Thread.sleep(10);
        }
        return result.get();
    }

    private static class Result implements CloudBase.OnUploadCallback, CloudBase.OnDownloadCallback {
        final AtomicReference<String> mResult = new AtomicReference<>();

        @Override
        public void onSuccess() {
            // compareAndSet keeps the first outcome; any later success or failure is dropped.
            mResult.compareAndSet(null, "ok");
        }

        @Override
        public void onFailed(String message) {
            mResult.compareAndSet(null, message);
        }
    }
}
