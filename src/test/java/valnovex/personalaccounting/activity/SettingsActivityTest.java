/*
 * Drives SettingsActivity under Robolectric. Each test builds the screen, clicks preferences by
 * key, answers the dialog that opens, and then reads either Settings or the preference's title and
 * summary. The helpers are public static so other tests can reuse them; SmsRulesAndSchedulerTest
 * imports click and settings. While unpaid, each pro item tested shows the get-pro message and
 * leaves Settings unchanged; after setPaid(true) the same clicks change values and start
 * activities. AppCompat's static record of activity delegates is cleared before and after each
 * test, and the default night mode is restored afterwards, because both outlive a single test in
 * one JVM.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Collection;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.fragment.SettingsFragment;
import valnovex.personalaccounting.sync.SyncCloudTypesEnum;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.ThemeHelper;

/**
 * The Settings screen: its values, the preferences that change Settings, the pro items and the
 * app pickers.
 */
public class SettingsActivityTest extends AppTestBase {

    /**
     * A night mode change recreates every activity AppCompat knows; those of earlier tests (one
     * JVM runs them all) are forgotten first.
     */
    private static void forgetEarlierActivities() throws Exception {
        // Reads a private static field of AppCompatDelegate by reflection. If that field is
        // renamed, getDeclaredField throws NoSuchFieldException and every test in the class fails
        // in setup.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @Before
    public void forgetActivities() throws Exception {
        // Runs before each test, so the activity a test builds is the only one a night-mode change
        // can recreate.
        forgetEarlierActivities();
    }

    @After
    public void resetNightMode() throws Exception {
        // The delegates are cleared before the night mode is set back, so restoring the mode
        // cannot recreate this test's activities.
        forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * setup() takes the activity through create, start and resume, so callers get a fresh, visible
     * instance on every call.
     */
    public static FragmentActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    public static <T extends Preference> T pref(FragmentActivity activity, String key) {
        // The preferences live in the SettingsFragment held in R.id.fragment_container. The cast
        // fails if another fragment is there, and findPreference returns null for a key not on the
        // screen, which click then turns into a NullPointerException.
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment.findPreference(key);
    }

    public static void click(FragmentActivity activity, String key) {
        // performClick runs the same handler as a tap. idle() follows, as in the other clicking
        // helpers here, before the caller asserts anything.
        pref(activity, key).performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        // Returns the last dialog Robolectric saw shown, even if it has since been dismissed. The
        // cast assumes an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void ok() {
        // Presses the positive button of the latest dialog, which is the button each settings
        // dialog here uses to save.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * setValue does not notify the picker's change listener, so the chosen value only counts once
     * ok() presses the positive button.
     */
    private void pickNumber(int value) {
        ((NumberPicker) latestDialog().findViewById(R.id.dialog_number_picker)).setValue(value);
        ok();
    }

    private void pickListItem(int position) {
        // Calls the list's item click with no view and with the position as id, the same path a
        // tap on that row takes. Position 1 is used for the language below and 2 for the theme.
        latestDialog().getListView().performItemClick(null, position, position);
        idle();
    }

    private void assertGetPro() {
        // This message is what every unpaid pro item shows. The dialog is dismissed so it does not
        // stay open over the next step.
        assertEquals(context().getString(R.string.get_pro_message),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        // A tag with no fragment gives a NullPointerException, and requireView throws if the
        // dialog fragment has no view yet.
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // A RecyclerView creates its rows only once laid out, so the list is laid out with 2000 as
        // the size before tests count or click its children.
        layOut(list, 2000);
        return view;
    }

    @Test
    public void startScreenMenuOpensSettingsShowingTheStoredValues() throws Exception {
        // The values are stored before any screen exists, and the welcome is marked finished so
        // the start screen opens normally instead of the welcome.
        Settings settings = Settings.get(context());
        settings.setWelcomeFinished(true);
        settings.setFirstDayOfWeek(4);
        settings.setFirstDayOfMonth(10);
        settings.setStayLoggedInDelay(5);
        settings.setExchangerateAPIKey("KEY-1");
        settings.setSortMode(Settings.KEY_MAP_ACCOUNTS_SORT_MODE, Settings.ListSortModes.SORT_AMOUNT);
        settings.setShowIncomeChart(false);

        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_settings_item));
        FragmentActivity activity = (FragmentActivity) startNext(start);
        assertTrue(activity instanceof SettingsActivity);

        // Titles put the label and the value on two lines, so only the part after the newline is
        // compared. The stored index 4 must appear as DateUtils' title for weekday 4.
        assertTrue(pref(activity, "map_first_day_of_week").getTitle().toString().endsWith("\n" + DateUtils.getWeekdayTitleByIndex(4)));
        assertTrue(pref(activity, "map_first_day_of_month").getTitle().toString().endsWith("\n10"));
        assertEquals(context().getString(R.string.system_language), pref(activity, "map_language").getTitle().toString());
        assertTrue(pref(activity, "map_theme_type").getTitle().toString().endsWith(context().getString(R.string.theme_system)));
        assertTrue(pref(activity, "map_accounts_sort_mode").getSummary().toString().startsWith(context().getString(R.string.sort_mode_amount)));
        // The delay of 5 stored above is shown in the summary as minutes.
        assertEquals("5 min", pref(activity, "map_stay_logged_in_delay").getSummary().toString());
        assertEquals("KEY-1", pref(activity, "exchangerate_api_key").getTitle().toString());
        assertTrue(pref(activity, "map_base_currency").getTitle().toString().startsWith(FinanceHelper.getBaseCurrencyId(context()) + "\n"));
        assertFalse(((SwitchPreference) pref(activity, "map_show_income_chart_switch")).isChecked());
        // These two switches were not set above, so they show their defaults: the QR button on and
        // the password off.
        assertTrue(((SwitchPreference) pref(activity, "map_show_qr_barcode_button_switch")).isChecked());
        assertFalse(((SwitchPreference) pref(activity, "map_show_password_switch")).isChecked());
        assertEquals(context().getString(R.string.sync_cloud_type_title_none), pref(activity, "map_sync_cloud_type").getTitle().toString());
    }

    @Test
    public void generalDisplayAndOtherPreferencesChangeSettings() {
        FragmentActivity activity = settings();
        Settings settings = Settings.get(context());

        click(activity, "map_first_day_of_week");
        pickNumber(7);
        // Picking 7 in the number dialog stores the Integer 7.
        assertEquals(Integer.valueOf(7), settings.getFirstDayOfWeek());
        click(activity, "map_first_day_of_month");
        pickNumber(15);
        assertEquals(Integer.valueOf(15), settings.getFirstDayOfMonth());
        // Changing a value sets RESULT_OK, which tells the caller that Settings changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        click(activity, "map_accounts_sort_mode");
        // A sort mode is chosen by clicking a frame in the view of the dialog fragment tagged
        // "SortMode"; sort_amount_desc_frame stores SORT_AMOUNT_DESC.
        sortModeDialogView(activity).findViewById(R.id.sort_amount_desc_frame).performClick();
        idle();
        assertEquals(Settings.ListSortModes.SORT_AMOUNT_DESC, settings.getSortMode(Settings.KEY_MAP_ACCOUNTS_SORT_MODE));
        click(activity, "map_articles_sort_mode");
        // sort_0_frame stores SORT_TIMESTAMP.
        sortModeDialogView(activity).findViewById(R.id.sort_0_frame).performClick();
        idle();
        assertEquals(Settings.ListSortModes.SORT_TIMESTAMP, settings.getSortMode(Settings.KEY_MAP_ARTICLES_SORT_MODE));

        // Each click flips one switch: the income chart starts on and ends off, while the other
        // three start off and end on.
        click(activity, "map_show_income_chart_switch");
        click(activity, "map_swipe_vertical_switch");
        click(activity, "map_widget_round_to_integer_switch");
        click(activity, "map_small_widget_show_total_balance_switch");
        assertFalse(settings.isShowIncomeChart());
        assertTrue(settings.isSwipeVertical());
        assertTrue(settings.isWidgetRoundToIntegerValues());
        assertTrue(settings.isSmallWidgetShowTotalBalance());

        // The preference hands its new value over as a String. "15" is stored as the Integer 15,
        // and the summary becomes "15 min".
        pref(activity, "map_stay_logged_in_delay").callChangeListener("15");
        assertEquals(Integer.valueOf(15), settings.getStayLoggedInDelay());
        assertEquals("15 min", pref(activity, "map_stay_logged_in_delay").getSummary().toString());

        // Turning the auto-complete switch off also disables the preference that edits the texts.
        click(activity, "map_auto_complete_texts_enable_switch");
        assertFalse(settings.isAutoCompleteTextEnableSwitch());
        assertFalse(pref(activity, "map_auto_complete_texts_edit").isEnabled());

        // The API key is typed into the input dialog and saved with the positive button. The key
        // then also becomes the preference's title.
        click(activity, "exchangerate_api_key");
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText("abc123");
        ok();
        assertEquals("abc123", settings.getExchangerateAPIKey());
        assertEquals("abc123", pref(activity, "exchangerate_api_key").getTitle().toString());

        // the language closes the screen and asks the start screen to restart
        click(activity, "map_language");
        // Item 1 of the language list is stored as the code "en".
        pickListItem(1);
        assertEquals("en", settings.getLanguage());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(BaseFragment.EXTRA_NEED_RESTART, false));
    }

    private static View sortModeDialogView(FragmentActivity activity) {
        // The sort mode dialog is a DialogFragment tagged "SortMode". Its view exists only after
        // it is shown, which the preceding click and idle() bring about.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortMode")).requireView();
    }

    @Test
    public void proItemsEndInTheGetProDialogUnpaidAndChangeTheirValuePaid() throws Exception {
        FragmentActivity activity = settings();
        Settings settings = Settings.get(context());

        // While unpaid, each pro item shows the get-pro message instead of its own dialog or
        // action.
        click(activity, "map_theme_type");
        assertGetPro();
        // callChangeListener returns false, so the shortcut count of 7 is refused.
        assertFalse(pref(activity, "map_article_shortcuts_count_value").callChangeListener(7));
        assertGetPro();
        click(activity, "map_show_password_switch");
        assertGetPro();
        click(activity, "map_push_messages");
        assertGetPro();
        click(activity, "map_sync_cloud_type");
        assertGetPro();
        click(activity, "map_sync_attachments");
        assertGetPro();
        // The font size dialog still opens and accepts a value, but ok() ends in the get-pro
        // message and the stored size stays at the default.
        click(activity, "map_widget_font_size");
        ((NumberPicker) latestDialog().findViewById(R.id.font_size_picker)).setValue(20);
        ok();
        assertGetPro();
        assertEquals(context().getResources().getInteger(R.integer.widget_font_size_sp_default), settings.getWidgetFontSize());
        // Nothing was switched on and no activity was started while unpaid.
        assertFalse(settings.isPushNotifications());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here on the same items act instead of showing the get-pro message.
        setPaid(true);
        click(activity, "map_widget_font_size");
        ((NumberPicker) latestDialog().findViewById(R.id.font_size_picker)).setValue(20);
        ok();
        assertEquals(20, settings.getWidgetFontSize());
        assertTrue(pref(activity, "map_article_shortcuts_count_value").callChangeListener(7));
        click(activity, "map_push_messages");
        assertTrue(settings.isPushNotifications());
        // Turning push messages on sends the user to the system's notification listener settings.
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "map_show_password_switch");
        // The password switch starts InputPasswordActivity to ask for a PIN.
        assertEquals(InputPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "map_sync_cloud_type");
        // Item 0 of the cloud list is NONE.
        pickListItem(0);
        assertEquals(SyncCloudTypesEnum.NONE, settings.getSyncCloudType());

        click(activity, "map_theme_type");
        // Item 2 of the theme list is DARK. Choosing it sets AppCompat's default night mode to
        // MODE_NIGHT_YES and finishes the screen; resetNightMode undoes the mode afterwards.
        pickListItem(2);
        assertEquals(ThemeHelper.ThemeModes.DARK, settings.getThemeType());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPinSetJustNowIsNotAskedForAgain() throws Exception {
        setPaid(true);
        // The controller is kept so the settings screen can be paused and resumed around the PIN
        // screen.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(controller.get(), "map_show_password_switch");
        // The intent sent for the PIN is reused both to build InputPasswordActivity and to match
        // the result delivered back.
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Pausing mirrors the settings screen going behind the PIN screen.
        controller.pause();
        Activity pin = Robolectric.buildActivity(InputPasswordActivity.class, asked).setup().get();
        // The PIN is typed twice. The dialogs that follow are answered with their first list item
        // and then the text "blue", after which password protection is on.
        InputPasswordActivityTest.type(pin, "1234");
        InputPasswordActivityTest.type(pin, "1234");
        shadowOf(latestDialog().getListView()).performItemClick(0);
        idle();
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText("blue");
        ok();
        assertTrue(Settings.get(context()).isPasswordProtect());

        // The PIN screen's result code and data are delivered to the settings screen as the result
        // for the intent it sent.
        shadowOf(controller.get()).receiveResult(asked, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        controller.resume();
        // On resume the settings screen starts nothing further, so it does not ask for the PIN
        // again.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void cameraAndQrScannerPickersListAnInstalledAppAndSaveTheChoice() {
        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Two apps are registered with the package manager: a labelled camera that handles
        // ACTION_IMAGE_CAPTURE, and a scanner that handles the zxing SCAN action.
        ActivityInfo cameraInfo = packageManager.addActivityIfNotPresent(camera);
        cameraInfo.nonLocalizedLabel = "Camera X";
        packageManager.addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        packageManager.addActivityIfNotPresent(scanner);
        packageManager.addIntentFilterForActivity(scanner, new IntentFilter("com.google.zxing.client.android.SCAN"));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        FragmentActivity activity = controller.get();

        // The default photo app preference stays disabled until the multi photo apps switch is
        // turned on.
        assertFalse(pref(activity, "photo_default_app").isEnabled());
        click(activity, "multi_photo_apps_switch");
        click(activity, "photo_default_app");
        // recreate() destroys and rebuilds the activity. The picker is then looked up by tag in
        // the new instance, so it must come back from saved state.
        activity = controller.recreate().get(); // the device is turned while the picker shows
        View dialog = dialogView(activity, "APP_PACKAGE_NAME");
        assertEquals(context().getString(R.string.camera_app_select), ((TextView) dialog.findViewById(R.id.title_text_view)).getText().toString());
        RecyclerView apps = dialog.findViewById(R.id.recycler_view);
        // Only the camera handles ACTION_IMAGE_CAPTURE, so the list has one row, with the package
        // name as its sub text.
        assertEquals(1, apps.getChildCount());
        assertEquals("com.example.camera", ((TextView) apps.getChildAt(0).findViewById(R.id.app_sub_text_view)).getText().toString());
        apps.getChildAt(0).performClick();
        idle();
        assertEquals("com.example.camera", Settings.get(context()).getPhotoDefaultApp());
        // The title joins the app's label and the saved package on two lines, label first.
        assertEquals("Camera X\ncom.example.camera", pref(activity, "photo_default_app").getTitle().toString());

        click(activity, "multi_qr_scanner_apps_switch");
        click(activity, "qr_scanner_default_app");
        // The QR picker has its own tag. Its single row is the scanner, the only app with the SCAN
        // filter.
        apps = dialogView(activity, "QR_SCANNER_APP_PACKAGE_NAME").findViewById(R.id.recycler_view);
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        idle();
        assertEquals("com.example.scanner", Settings.get(context()).getQRScannerDefaultApp());
    }
}
