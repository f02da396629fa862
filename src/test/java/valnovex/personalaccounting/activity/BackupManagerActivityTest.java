package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.utils.BackupUtils;

/**
 * K1 local backups: create, list, restore from the list and from a picked file.
 */
public class BackupManagerActivityTest extends AppTestBase {

    private void renameCash(String name) {
        Account cash = AccountDbHelper.get(context()).getAccountById(1);
        cash.setName(name);
        AccountDbHelper.get(context()).update(cash);
    }

    private String cashName() {
        SQLiteDatabase db = DbSchemaHelper.get(context()).getOperationDatabase();
        try (android.database.Cursor c = db.rawQuery("select name from Accounts where id = 1", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void createListAndRestoreFromTheList() {
        renameCash("Before");
        ActivityController<BackupManagerActivity> controller = Robolectric.buildActivity(BackupManagerActivity.class).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.create_backup);
        List<File> backups = BackupUtils.getBackupFiles("Personal finance", context());
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).getName().endsWith(".bak"));

        controller.pause().resume();
        idle();
        assertEquals("1", ((TextView) activity.findViewById(R.id.count_text_view)).getText().toString());

        renameCash("After");
        ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0).findViewById(R.id.restore_button).performClick();
        idle();
        confirm();
        assertEquals("Before", cashName());
        assertEquals("Before", AccountDbHelper.get(context()).getAccountById(1).getName());
    }

    @Test
    public void restoreFromAPickedFile() {
        renameCash("Saved");
        Activity activity = Robolectric.buildActivity(BackupManagerActivity.class).setup().get();
        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.create_backup);
        File backup = BackupUtils.getBackupFiles("Personal finance", context()).get(0);
        renameCash("Changed");

        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.restore_backup);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(context(),
                "valnovex.personalaccounting.valnovex.personalaccounting.provider", backup)));
        idle();
        confirm();
        assertEquals("Saved", cashName());
    }
}
