/*
 * Tests attaching a camera photo to an expense. A fake camera activity is registered before each
 * test, the input screen's photo button sends a capture intent to it, and the test answers that
 * intent with receiveResult as a camera would. save then stores the expense and returns the only
 * transaction in the database, whose attachment names resolve inside the attachments folder. One
 * test goes straight to the camera set in Settings, and the other goes through the app chooser
 * with a cancelled capture that must leave no attachment and no file.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * A photo on a transaction: the input's photo button, a camera app on the device, the file in
 * the attachments folder and the row's photo frame.
 */
public class TransactionPhotoTest extends AppTestBase {

    /**
     * Package of the fake camera; the capture intent must be addressed to it.
     */
    private static final String CAMERA_PACKAGE = "com.example.camera";

    /** A camera app on the device: an activity that answers the capture intent. */
    @Before
    public void installCamera() throws Exception {
        ComponentName camera = new ComponentName(CAMERA_PACKAGE, CAMERA_PACKAGE + ".CaptureActivity");
        // Registering the component alone does not make it resolvable: implicit startActivity
        // resolution only matches filters that have CATEGORY_DEFAULT, hence the filter below.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    private FragmentActivity expenseInput() {
        return Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME, 1,
                new Date(), 14, null, null, null, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
    }

    /** The capture intent the camera app got, its package checked. */
    private static ShadowActivity.IntentForResult capture(Activity input) {
        // Returns the recorded request so that the test can answer the same intent with
        // receiveResult.
        ShadowActivity.IntentForResult capture = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(CAMERA_PACKAGE, capture.intent.getPackage());
        return capture;
    }

    /**
     * Expects the input screen to finish and the database to hold exactly one transaction, so each
     * test must start with no transaction stored.
     */
    private static Transaction save(FragmentActivity input) {
        ((EditText) input.findViewById(R.id.amount_edit_text)).setText("12");
        input.findViewById(R.id.ok_frame).performClick();
        idle();
        assertTrue(input.isFinishing());
        List<Transaction> transactions = TransactionDbHelper.get(input).getTransactions();
        assertEquals(1, transactions.size());
        return transactions.get(0);
    }

    private File attachmentsFolder() {
        return BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context());
    }

    @Test
    public void theCameraAppSetInSettingsAddsAPhotoThatTheRowCounts() throws Exception {
        // With multi-app choice off and a default app saved, the photo button skips the chooser
        // and starts the camera directly.
        Settings.get(context()).setMultiPhotoApps(false);
        Settings.get(context()).setPhotoDefaultApp(CAMERA_PACKAGE);
        FragmentActivity input = expenseInput();
        input.findViewById(R.id.photo_button).performClick();
        idle();
        ShadowActivity.IntentForResult capture = capture(input);

        // the camera writes its picture through the output uri it was given
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64×48 JPEG is written through the content resolver, so a non-empty picture lies where
        // the app told the camera to put it.
        try (OutputStream stream = context().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // The result is RESULT_OK with an empty intent, because the picture lives at the output
        // uri and not in the result data.
        shadowOf(input).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        idle();

        Transaction transaction = save(input);
        // Exactly one attachment name is stored, and it must name a non-empty file in the
        // attachments folder.
        assertEquals(1, transaction.getAttachments().size());
        File photo = new File(attachmentsFolder(), transaction.getAttachments().get(0));
        assertTrue(photo.length() > 0);

        // The list for account 1, with all other filters null, shows the saved expense as its
        // first row.
        Activity list = Robolectric.buildActivity(TransactionListActivity.class,
                TransactionListActivity.newIntent(null, 1, null, null, null, null, context())).setup().get();
        View row = TransactionListActivityTest.rows(list.findViewById(R.id.transaction_recycler_view)).get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.photo_frame_view).getVisibility());
        // The counter reads 1, and the image's drawable must report -1 from getCreatedFromResId,
        // which is Robolectric's value for a drawable not built from a resource.
        assertEquals("1", ((TextView) row.findViewById(R.id.photo_counter_textview)).getText().toString());
        // the photo itself, not the camera icon
        assertEquals(-1, shadowOf(((ImageView) row.findViewById(R.id.photo_image_view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCancelledCaptureFromTheChooserAddsNothing() throws Exception {
        FragmentActivity input = expenseInput();
        input.findViewById(R.id.photo_button).performClick();
        idle();
        // "choose each time" is on by default: the chooser lists the camera app
        DialogFragment chooser = (DialogFragment) input.getSupportFragmentManager().findFragmentByTag("APP_PACKAGE_NAME");
        RecyclerView apps = chooser.requireView().findViewById(R.id.recycler_view);
        TransactionListActivityTest.rows(apps).get(0).performClick();
        idle();
        ShadowActivity.IntentForResult capture = capture(input);
        // A cancelled capture comes back with no intent at all.
        shadowOf(input).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();

        // After the cancel, the attachment list is null rather than empty, and the folder holds no
        // file.
        assertNull(save(input).getAttachments());
        assertEquals(0, attachmentsFolder().list().length);
    }
}
