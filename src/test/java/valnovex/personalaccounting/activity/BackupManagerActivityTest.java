/*
 * Robolectric tests drive BackupManagerActivity through its menu to create a local backup. They
 * then change data and restore it, either from the backup row's button or from a file handed back
 * to the activity as a picked result. They check the Accounts table, the account helper and a
 * home-screen widget. Each restore ends in a confirmation dialog, which confirm accepts. A last
 * test loads icon resources as images and requires every pair shown side by side to differ in
 * centre colour or in corner opacity.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.sync.SyncCloudTypesEnum;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumHelperUI;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.widget.WidgetHelper;
import valnovex.personalaccounting.widget.WidgetStandardBlack;

/**
 * Local backups: create, list, restore from the list and from a picked file.
 */
public class BackupManagerActivityTest extends AppTestBase {

    /**
     * Changes account 1 through the account helper, so the change goes the same way the app's own
     * edits do.
     */
    private void renameCash(String name) {
        Account cash = AccountDbHelper.get(context()).getAccountById(1);
        cash.setName(name);
        AccountDbHelper.get(context()).update(cash);
    }

    /**
     * Reads account 1's name with raw SQL instead of the helper, so a restore is checked against
     * the database file itself and not only against what the helper returns.
     */
    private String cashName() {
        SQLiteDatabase db = DbSchemaHelper.get(context()).getOperationDatabase();
        try (android.database.Cursor c = db.rawQuery("select name from Accounts where id = 1", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Presses the positive button of the most recent dialog and then runs pending main-looper
     * work, so anything the confirmation starts has finished before the next assertion.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the title that the shadow widget manager holds for this widget id, which is the text
     * last pushed to the widget.
     */
    private String widgetAccountTitle(int widgetId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId).findViewById(R.id.account_title_text_view)).getText().toString();
    }

    @Test
    public void createListAndRestoreFromTheList() {
        renameCash("Before");
        // Creates a widget and binds it to account 1 in the Widgets table, so a restore can be
        // checked to refresh widgets as well as data.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context())).createWidget(WidgetStandardBlack.class, R.layout.widget_standard_black);
        DbSchemaHelper.get(context()).getOperationDatabase().execSQL("insert into Widgets(id, account_id) values (?, 1)", new Object[]{widgetId});
        Activity activity = Robolectric.buildActivity(BackupManagerActivity.class).setup().get();
        activity.findViewById(R.id.menu_button).performClick();
        pickPopupItem(activity, R.string.create_backup);
        // Exactly one backup must exist, with a .bak name, and the screen's counter must show 1.
        List<File> backups = BackupUtils.getBackupFiles("Personal finance", context());
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).getName().endsWith(".bak"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.count_text_view)).getText().toString());

        renameCash("After");
        // Pushes "After" to the widget first, so the final "Before" title can only come from the
        // restore.
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
        assertEquals("After", widgetAccountTitle(widgetId));
        ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0).findViewById(R.id.restore_button).performClick();
        idle();
        confirm();
        assertEquals("Before", cashName());
        assertEquals("Before", AccountDbHelper.get(context()).getAccountById(1).getName());
        assertEquals("Before", widgetAccountTitle(widgetId));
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
        // Restore from the menu starts a picker for a result; the test answers it with a content
        // URI for the backup made above.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(context(),
                "valnovex.personalaccounting.valnovex.personalaccounting.provider", backup)));
        idle();
        confirm();
        // A picked-file restore reports success with a toast, checked together with the restored
        // name.
        assertEquals(context().getString(R.string.restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("Saved", cashName());
    }

    /** Two icons tell apart by their colour (at the centre) or by their shape (near a corner). */
    private boolean distinct(int iconA, int iconB) throws Exception {
        // Both resources are decoded as images so that single pixels can be sampled.
        BufferedImage a = ImageIO.read(context().getResources().openRawResource(iconA));
        BufferedImage b = ImageIO.read(context().getResources().openRawResource(iconB));
        Color centreA = new Color(a.getRGB(a.getWidth() / 2, a.getHeight() / 2), true);
        Color centreB = new Color(b.getRGB(b.getWidth() / 2, b.getHeight() / 2), true);
        // Sums the per-channel differences of the two centre pixels; for example, pure red
        // (255,0,0) against pure blue (0,0,255) gives 255+0+255 = 510, well past the 150 needed.
        int colours = Math.abs(centreA.getRed() - centreB.getRed()) + Math.abs(centreA.getGreen() - centreB.getGreen())
                + Math.abs(centreA.getBlue() - centreB.getBlue());
        // Failing that, the alpha byte (shifted down to 0..255) at one eighth of the width and
        // height is compared: the icons still count as distinct when one is more than half opaque
        // there and the other is not, for example 255 against 0.
        return colours >= 150 || (a.getRGB(a.getWidth() / 8, a.getHeight() / 8) >>> 24 > 127) != (b.getRGB(b.getWidth() / 8, b.getHeight() / 8) >>> 24 > 127);
    }

    @Test
    public void iconsSideBySideOrForOppositeActionsLookDistinct() throws Exception {
        // a backup row's restore and delete; the backup menu's create and restore; the currency menu's delete and rates
        assertTrue(distinct(R.drawable.ic_restore, R.drawable.ic_delete));
        assertTrue(distinct(R.drawable.ic_backup, R.drawable.ic_restore));
        assertTrue(distinct(R.drawable.ic_backup, R.drawable.ic_delete));
        assertTrue(distinct(R.drawable.ic_delete, R.drawable.ic_rate));
        // the clouds in the cloud choice, and this device beside the chosen cloud
        for (SyncCloudTypesEnum cloud : SyncCloudTypesEnum.values()) {
            // Each cloud's image must differ from this device's icon, and from every other cloud's
            // image; the cloud == other case skips comparing an image with itself.
            assertTrue(cloud.name(), distinct(R.mipmap.ic_my_device_round, SyncCloudTypesEnumHelperUI.getCloudTypeImage(cloud)));
            for (SyncCloudTypesEnum other : SyncCloudTypesEnum.values())
                assertTrue(cloud + " " + other, cloud == other || distinct(SyncCloudTypesEnumHelperUI.getCloudTypeImage(cloud), SyncCloudTypesEnumHelperUI.getCloudTypeImage(other)));
        }
    }
}
