/*
 * Typed access to the app's persisted preferences. Most settings pair a string key constant with a
 * getter and setter that go through the inherited BaseSettings helpers. When a key has never been
 * written, the getter falls back to a resource default or a default written in code. Values are
 * converted on the way in and out: Dates as epoch milliseconds, enums as integer codes through
 * getValue and fromInteger, lists as JSON through AppGson, and the stay-logged-in delay as a
 * decimal string. One shared instance is created lazily by get(). A few getters read no key at
 * all: isPasswordProtect asks the user database, and isSyncCloudAttachmentFiles returns a
 * constant.
 */
package valnovex.personalaccounting;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.database.users.UserDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.sync.SyncCloudTypesEnum;
import valnovex.personalaccounting.utils.BaseSettings;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.ThemeHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * Builds on BaseSettings for typed reads and writes, resource lookups (getResourceBoolean,
 * getResourceInt, getResourceString) and getContext(). This class adds the key names, the defaults
 * and the conversions between stored primitives and Dates, enums and lists.
 */
public class Settings extends BaseSettings {

    /**
     * Log tag, used when isPasswordProtect catches an exception while querying the current user.
     */
    private static final String TAG = "Settings";

    /**
     * Each key's string value, not the constant's name, is what gets persisted. Changing a value
     * leaves anything already stored under the old string unread, and the getter falls back to its
     * default. The same holds for every key below.
     */
    public static final String KEY_MAP_SHOW_TOTALS_TRANSACTION_LIST = "map_show_totals_transaction_list";
    public static final String KEY_MAP_SHOW_TOTALS_BUDGET_LIST = "map_show_totals_budget_list";
    public static final String KEY_MAP_SHOW_TOTALS_SCHEDULER_LIST = "map_show_totals_scheduler_list";
    public static final String KEY_MAP_SHOW_TOTALS_SMS_PARSING_LIST = "map_show_totals_sms_parsing_list";
    public static final String KEY_MAP_SHOW_TOTALS_SMS_LIST = "map_show_totals_sms_list";

    /**
     * Holds a ThemeHelper.ThemeModes integer code written by setThemeType.
     */
    public static final String KEY_MAP_THEME_TYPE = "map_theme_type";
    /**
     * Still read and written by isDarkTheme and setDarkTheme. Nothing in this class converts
     * between it and the theme-type code.
     */
    @Deprecated
    public static final String KEY_MAP_DARK_THEME = "map_dark_theme_switch";

    public static final String KEY_MAP_LANGUAGE = "map_language";
    public static final String KEY_MAP_ISSUE_ASSISTANT_SWITCH = "issue_assistant_switch";
    public static final String KEY_MAP_SEND_ERROR_LOG = "map_send_error_log";

    /**
     * Per-screen tutorial flags, passed as the key argument to isTutorialShow and setTutorialShow.
     * Each is an independent boolean that shares the resource default of the global tutorial
     * switch.
     */
    public static final String KEY_MAP_TUTORIAL_INCOME = "map_tutorial_income";
    public static final String KEY_MAP_TUTORIAL_OUTCOME = "map_tutorial_outcome";
    public static final String KEY_MAP_TUTORIAL_TRANSACTION_LIST = "map_tutorial_transaction_list";
    public static final String KEY_MAP_TUTORIAL_MAIN_MENU = "map_tutorial_main_menu";
    public static final String KEY_MAP_TUTORIAL_SELECT_ACCOUNT = "map_tutorial_select_account";
    public static final String KEY_MAP_TUTORIAL_SMS_SETTINGS = "map_tutorial_sms_settings";
    public static final String KEY_MAP_TUTORIAL_PERIOD_TYPE = "map_tutorial_period_type";
    public static final String KEY_MAP_TUTORIAL_SWITCH = "map_show_tutorial_switch";

    public static final String KEY_MAP_CLEAR_DATA = "map_clear_data";
    public static final String KEY_MAP_IMPORT_CSV = "map_import_csv";
    public static final String KEY_MAP_EXPORT_CSV = "map_export_csv";
    public static final String KEY_MAP_CLEAR_BACKUP_DATA = "map_clear_backup_data";
    public static final String KEY_MAP_EXAMPLE_CSV = "map_example_csv";

    /**
     * The selected-date keys hold epoch milliseconds. The start-screen one also uses
     * Long.MIN_VALUE to mean no date.
     */
    public static final String KEY_MAP_CALENDAR_SELECTED_DATE = "map_calendar_selected_date";
    public static final String KEY_MAP_CALENDAR_BODY_COLLAPSED = "map_calendar_body_collapsed";
    public static final String KEY_MAP_CALENDAR_START_SCREEN_SELECTED_DATE = "map_calendar_start_screen_selected_date";

    /**
     * Both default to Article.UNDEFINED_ID when never written; see getCutArticleId and
     * getCutArticleSubId.
     */
    public static final String KEY_MAP_CUT_ARTICLE_ID = "map_cut_article_id";
    public static final String KEY_MAP_CUT_ARTICLE_SUB_ID = "map_cut_article_sub_id";

    public static final String KEY_MAP_FIRST_DAY_OF_WEEK = "map_first_day_of_week";
    public static final String KEY_MAP_FIRST_DAY_OF_MONTH = "map_first_day_of_month";

    /**
     * Unlike the other numeric settings, this one is stored as a String. getStayLoggedInDelay
     * parses it, and setStayLoggedInDelay writes Integer.toString.
     */
    public static final String KEY_MAP_STAY_LOGGED_IN_DELAY = "map_stay_logged_in_delay";

    public static final String KEY_MAP_CALC_VIBRO = "calc_vibro";
    public static final String KEY_MAP_AUTO_COMPLETE_TEXTS_EDIT = "map_auto_complete_texts_edit";
    public static final String KEY_MAP_AUTO_COMPLETE_TEXTS_ENABLE_SWITCH = "map_auto_complete_texts_enable_switch";

    public static final String KEY_MAP_BASE_CURRENCY = "map_base_currency";
    /**
     * Read by getExchangerateAPIKey, which returns an empty string when the key was never written.
     */
    public static final String KEY_MAP_EXCHANGERATE_API_KEY = "exchangerate_api_key";

    public static final String KEY_MAP_SWIPE_VERTICAL_SWITCH = "map_swipe_vertical_switch";

    public static final String KEY_MAP_START_SCREEN_TYPE = "map_start_screen_type";
    /**
     * A count of zero or less makes isArticleShortcutsVisible return false.
     */
    public static final String KEY_MAP_ARTICLE_SHORTCUTS_COUNT_VALUE = "map_article_shortcuts_count_value";
    public static final String KEY_MAP_SHOW_INCOME_CHART = "map_show_income_chart_switch";

    public static final String KEY_MAP_REMINDER_SWITCH = "map_reminder_switch";
    public static final String KEY_MAP_REMINDER_VIBRO_SWITCH = "map_reminder_vibro_switch";

    /**
     * isPasswordProtect does not read this key. It decides from the current user's PIN in the user
     * database.
     */
    public static final String KEY_MAP_PASSWORD = "map_show_password_switch";
    public static final String KEY_MAP_USE_FINGER_PRINT = "map_use_finger_print_switch";
    public static final String KEY_MAP_ASK_BACKUP_CREATION = "ask_backup_creation";
    public static final String KEY_MAP_FULL_BACKUP = "full_backup";
    public static final String KEY_MAP_FULL_MESSAGES_LOGGING = "full_messages_logging";
    public static final String KEY_MAP_LARGE_IMAGE_SUPPORTING = "large_image_supporting";
    public static final String KEY_MAP_ATTACHMENT_UI_CONTROLS = "attachment_ui_controls";

    /**
     * The persisted name here does not follow the map_ plus constant-name pattern; search by the
     * string value when tracing this setting. The tags key holds a JSON array of Long ids.
     */
    public static final String KEY_MAP_FILTER_TEXT = "key_map_search_data_start_screen";
    public static final String KEY_MAP_FILTER_TAGS = "map_filter_tags";

    @Deprecated
    public static final String KEY_MAP_GOOGLE_DRIVE_ENABLE_SWITCH = "map_google_drive_enable_switch";
    /**
     * Holds a SyncCloudTypesEnum integer code. getSyncCloudType defaults to the code of NONE.
     */
    public static final String KEY_MAP_SYNC_CLOUD_TYPE = "map_sync_cloud_type";
    public static final String KEY_MAP_SYNC_CLOUD_DO_NOT_ASK_SWITCH = "map_sync_cloud_do_not_ask_switch";
    public static final String KEY_MAP_SYNC_CLOUD_MANUALLY_SWITCH = "map_sync_cloud_manually_switch";
    /**
     * These two persisted names carry google_drive wording while serving whichever cloud type is
     * selected. Existing values are found only under exactly these strings.
     */
    public static final String KEY_MAP_SYNC_CLOUD_LAST_UPLOAD_TIME_STAMP = "map_google_drive_last_upload_time_stamp";
    public static final String KEY_MAP_SYNC_CLOUD_LAST_DOWNLOAD_TIME_STAMP = "map_google_drive_last_download_time_stamp";
    /**
     * Read and written by isSyncCloudAttachments and setSyncCloudAttachments.
     * isSyncCloudAttachmentFiles ignores it.
     */
    public static final String KEY_MAP_SYNC_CLOUD_ATTACHMENT_FILES_SWITCH = "map_sync_cloud_attachment_files_switch";
    public static final String KEY_MAP_SYNC_ATTACHMENTS = "map_sync_attachments";
    /**
     * The address of the cloud storage server, with no screen entry; empty: each cloud's own.
     */
    public static final String KEY_MAP_SYNC_CLOUD_SERVER_ADDRESS = "map_sync_cloud_server_address";

    public static final String KEY_MAP_YANDEX_AUTH_TOKEN = "map_yandex_auth_token";
    @Deprecated
    public static final String KEY_MAP_DROP_BOX_ACCESS_TOKEN = "map_drop_box_access_token";
    public static final String KEY_MAP_DROP_BOX_ACCOUNT_TITLE = "map_drop_box_account_title";
    public static final String KEY_MAP_DROP_BOX_DBX_CREDENTIAL = "map_drop_box_dbx_credential";
    public static final String KEY_MAP_BOX_ACCESS_TOKEN = "map_box_access_token";
    public static final String KEY_MAP_BOX_ACCOUNT_TITLE = "map_box_account_title";
    public static final String KEY_MAP_PCLOUD_API_HOST = "map_pcloud_api_host";
    public static final String KEY_MAP_PCLOUD_ACCESS_TOKEN = "map_pcloud_access_token";
    public static final String KEY_MAP_PCLOUD_ACCOUNT_TITLE = "map_pcloud_account_title";

    @Deprecated
    public static final String KEY_MAP_FNS_PHONE = "map_fns_phone";
    @Deprecated
    public static final String KEY_MAP_FNS_PASSWORD = "map_fns_password";
    /**
     * Stored as a long and read back with a default of 0.
     */
    public static final String KEY_MAP_VOUCHER_LAST_NUMBER = "voucher_last_number";
    /**
     * Stored find-voucher fields: three strings, a date as epoch milliseconds that defaults to the
     * current time, and an amount as a long that defaults to 0.
     */
    public static final String KEY_MAP_FIND_VOUCHER_FN = "map_find_voucher_fn";
    public static final String KEY_MAP_FIND_VOUCHER_FD = "map_find_voucher_fd";
    public static final String KEY_MAP_FIND_VOUCHER_FP = "map_find_voucher_fp";
    public static final String KEY_MAP_FIND_VOUCHER_DATE = "map_find_voucher_date";
    public static final String KEY_MAP_FIND_VOUCHER_AMOUNT = "map_find_voucher_amount";
    @Deprecated
    public static final String KEY_MAP_FNS = "map_fns";

    /**
     * Integer tag colours. Each reads as 0 until first written.
     */
    public static final String KEY_MAP_TAG_TEXT_COLOR_DEFAULT = "tag_text_color_default";
    public static final String KEY_MAP_TAG_BACKGROUND_COLOR_DEFAULT = "tag_background_color_default";

    public static final String KEY_MAP_PUSH_MESSAGES = "map_push_messages";
    /**
     * A long counter that reads as 0 until setNotProcessedMessagesCount writes it.
     */
    public static final String KEY_MAP_NOT_PROCESSED_MESSAGES_COUNTER = "badge_not_processed_messages_counter";

    public static final String KEY_MAP_SMS_MESSAGES = "map_sms_messages";
    public static final String KEY_MAP_SAVE_MESSAGE_ALWAYS = "map_save_message_always";
    public static final String KEY_MAP_MULTI_PHOTO_APPS = "multi_photo_apps_switch";
    public static final String KEY_MAP_MULTI_QR_SCANNER_APPS = "multi_qr_scanner_apps_switch";
    public static final String KEY_MAP_QR_SCANNER_DEFAULT_APP = "qr_scanner_default_app";

    public static final String KEY_MAP_TRANSACTION_COMMENTS_SHOW_SWITCH = "transaction_comments_show_switch";
    public static final String KEY_MAP_SECURE_SCREEN_CONTENT_SWITCH = "map_secure_screen_content_switch";

    public static final String KEY_MAP_PHOTO_DEFAULT_APP = "photo_default_app";

    public static final String KEY_MAP_SMS_PARSING_RULES = "map_sms_parsing_rules";
    public static final String KEY_MAP_SMS_PARSING_RULES_AUTO_LEARNING = "map_sms_parsing_rules_auto_learning";
    public static final String KEY_MAP_VOUCHER_PARSING_RULES_AUTO_LEARNING = "voucher_parsing_rules_auto_learning";
    /**
     * Both hold JSON arrays of SmsMessageParsingRule filter items, written by
     * setCopiedAccountRules and setCopiedCategoryRules.
     */
    public static final String KEY_MAP_COPIED_ACCOUNT_RULES = "copied_account_rules";
    public static final String KEY_MAP_COPIED_CATEGORY_RULES = "copied_category_rules";
    /**
     * Account ids, both defaulting to Account.ALL_ACCOUNTS_ID.
     */
    public static final String KEY_MAP_CURRENT_ACCOUNT = "map_current_account";
    public static final String KEY_MAP_CURRENT_INPUT_ACCOUNT = "map_current_input_account";
    /**
     * Holds a PeriodTypes code. The two date keys that follow hold epoch milliseconds for the
     * custom range bounds.
     */
    public static final String KEY_MAP_CURRENT_PERIOD_TYPE = "map_current_period_type";
    public static final String KEY_MAP_SELECTED_PERIOD_DATE_FROM = "map_selected_period_date_from";
    public static final String KEY_MAP_SELECTED_PERIOD_DATE_TO = "map_selected_period_date_to";

    /**
     * Keys meant for the key argument of getSortMode and setSortMode. Each stores a ListSortModes
     * code independently, with the same resource default.
     */
    public static final String KEY_MAP_ACCOUNTS_SORT_MODE = "map_accounts_sort_mode";
    public static final String KEY_MAP_ARTICLES_SORT_MODE = "map_articles_sort_mode";
    public static final String KEY_MAP_TAGS_SORT_MODE = "map_tags_sort_mode";

    public static final String KEY_MAP_SCHEDULER_TRANSACTIONS = "map_scheduler_transactions";
    public static final String KEY_MAP_SCHEDULER_TRANSACTIONS_SETUP = "map_scheduler_transactions_setup";
    /**
     * These time-of-day settings are stored as full epoch-millisecond timestamps, date part
     * included. See getDateDefaultValue for how the default is built.
     */
    public static final String KEY_MAP_SCHEDULER_NOTIFICATION_TIME_BEFORE_DAY = "map_scheduler_notification_time_before_day";
    public static final String KEY_MAP_SCHEDULER_NOTIFICATION_TIME_SAME_DAY = "map_scheduler_notification_time_same_day";
    public static final String KEY_MAP_SCHEDULER_CREATE_TRANSACTIONS_TIME = "map_scheduler_create_transactions_time";
    public static final String KEY_MAP_SCHEDULER_LIST_SORT_MODE = "map_scheduler_list_sort_mode";
    /**
     * Holds a SchedulerViewModes code; unknown codes read back as VIEW_LIST.
     */
    public static final String KEY_MAP_SCHEDULER_LIST_VIEW_MODE = "map_scheduler_list_view_mode";

    public static final String KEY_MAP_SMALL_WIDGET_SHOW_TOTAL_BALANCE = "map_small_widget_show_total_balance_switch";
    public static final String KEY_MAP_SMALL_WIDGET_SHOW_ACCOUNT_TITLE = "map_small_widget_show_account_title_switch";

    public static final String KEY_MAP_WIDGET_SHOW_BALANCES = "map_widget_show_balances_switch";
    public static final String KEY_MAP_WIDGET_ROUND_TO_INTEGER = "map_widget_round_to_integer_switch";
    public static final String KEY_MAP_WIDGET_SHOW_ACCOUNT_TITLE = "map_widget_show_account_title_switch";
    public static final String KEY_MAP_WIDGET_LIST_ALL_ACCOUNTS_BALANCE = "map_widget_list_all_accounts_balance_switch";
    /**
     * An integer font size. getWidgetFontSize falls back to the widget_font_size_sp_default
     * resource.
     */
    public static final String KEY_MAP_WIDGET_FONT_SIZE = "map_widget_font_size";
    public static final String KEY_MAP_START_SCREEN_TOTALS_ROUND_TO_INTEGER = "map_start_screen_totals_round_to_integer_switch";
    public static final String KEY_MAP_START_SCREEN_CATEGORY_DETAILS_ROUND_TO_INTEGER = "map_start_screen_category_details_round_to_integer_switch";

    public static final String KEY_MAP_SHOW_QR_BARCODE_BUTTON = "map_show_qr_barcode_button_switch";

    /**
     * The persisted name is kept exactly as written. isWelcomeFinished and setWelcomeFinished use
     * it.
     */
    public static final String KEY_MAP_WELCOME_FINISHED = "welcome_finisged";

    /**
     * ATTACHMENTS_DIRECTORY_NAME equals BACKUP_DIRECTORY_NAME plus "/" plus
     * ATTACHMENTS_SUB_DIRECTORY_NAME. CLOUD_TEMP_DIRECTORY_ATTACHMENTS_NAME equals
     * CLOUD_TEMP_DIRECTORY_NAME plus the same suffix. The paths are spelled out rather than built,
     * so changing one part means changing the combined strings too.
     */
    public final static String BACKUP_DIRECTORY_NAME = "Personal finance";
    public final static String ATTACHMENTS_DIRECTORY_NAME = "Personal finance/Attachments";
    public final static String ATTACHMENTS_SUB_DIRECTORY_NAME = "Attachments";
    public final static String CLOUD_TEMP_DIRECTORY_NAME = "Personal finance/Cloud_download";
    public final static String CLOUD_TEMP_DIRECTORY_ATTACHMENTS_NAME = "Personal finance/Cloud_download/Attachments";


    /**
     * Private, so instances come only from get().
     */
    private Settings(Context context) {
        super(context);
    }

    /**
     * The lazily created shared instance returned by get(). It is null until the first call.
     */
    private static Settings mSettings;
    /**
     * Creates the instance on the first call with that call's context. Later calls ignore their
     * argument and return the same object, so the first context passed is the one handed to
     * BaseSettings.
     */
    public static Settings get(Context current) {
        if (Utils.isNull(mSettings)) {
            mSettings = new Settings(current);
        }
        return mSettings;
    }

    /**
     * Like most boolean getters here, this returns the stored switch, or the resource default when
     * the key has never been written. The paired setter writes the same key.
     */
    public Boolean isTransactionCommentsShow() {
        return getBoolean(KEY_MAP_TRANSACTION_COMMENTS_SHOW_SWITCH, getResourceBoolean(R.bool.transaction_comments_show_default));
    }

    public void setTransactionCommentsShow(Boolean value) {
        setBoolean(KEY_MAP_TRANSACTION_COMMENTS_SHOW_SWITCH, value);
    }

    public Boolean isSecureScreenContent() {
        return getBoolean(KEY_MAP_SECURE_SCREEN_CONTENT_SWITCH, getResourceBoolean(R.bool.secure_screen_content_default));
    }

    public void setSecureScreenContent(Boolean value) {
        setBoolean(KEY_MAP_SECURE_SCREEN_CONTENT_SWITCH, value);
    }

    public Boolean isIssueAssistant() {
        return getBoolean(KEY_MAP_ISSUE_ASSISTANT_SWITCH, getResourceBoolean(R.bool.issue_assistant_default));
    }

    public void setIssueAssistant(Boolean value) {
        setBoolean(KEY_MAP_ISSUE_ASSISTANT_SWITCH, value);
    }

    /**
     * Returns a primitive boolean, unlike most neighbouring getters, which return Boolean.
     */
    public boolean isMultiPhotoApps() {
        return getBoolean(KEY_MAP_MULTI_PHOTO_APPS, getResourceBoolean(R.bool.multi_photo_apps_default));
    }

    public void setMultiPhotoApps(Boolean value) {
        setBoolean(KEY_MAP_MULTI_PHOTO_APPS, value);
    }

    public boolean isMultiQRScannerApps() {
        return getBoolean(KEY_MAP_MULTI_QR_SCANNER_APPS, getResourceBoolean(R.bool.multi_qr_scanner_apps_default));
    }

    public void setMultiQRScannerApps(Boolean value) {
        setBoolean(KEY_MAP_MULTI_QR_SCANNER_APPS, value);
    }

    public Boolean isPushNotifications() {
        return getBoolean(KEY_MAP_PUSH_MESSAGES, getResourceBoolean(R.bool.push_messages_default));
    }

    public void setPushNotifications(Boolean value) {
        setBoolean(KEY_MAP_PUSH_MESSAGES, value);
    }

    /**
     * Returns 0 until a count is stored. Nothing here increments it; callers read, change and
     * write back through setNotProcessedMessagesCount.
     */
    public long getNotProcessedMessagesCount() {
        return getLong(KEY_MAP_NOT_PROCESSED_MESSAGES_COUNTER, 0);
    }

    public void setNotProcessedMessagesCount(long value) {
        setLong(KEY_MAP_NOT_PROCESSED_MESSAGES_COUNTER, value);
    }

    public Boolean isSMSProcessing() {
        return getBoolean(KEY_MAP_SMS_MESSAGES, getResourceBoolean(R.bool.sms_messages_default));
    }

    public void setSMSProcessing(Boolean value) {
        setBoolean(KEY_MAP_SMS_MESSAGES, value);
    }

    public Boolean isSaveMessageAlways() {
        return getBoolean(KEY_MAP_SAVE_MESSAGE_ALWAYS, getResourceBoolean(R.bool.save_message_always_default));
    }

    public void setSaveMessageAlways(Boolean value) {
        setBoolean(KEY_MAP_SAVE_MESSAGE_ALWAYS, value);
    }

    public Boolean isSchedulerTransactions() {
        return getBoolean(KEY_MAP_SCHEDULER_TRANSACTIONS, getResourceBoolean(R.bool.scheduler_default));
    }

    public void setSchedulerTransactions(Boolean value) {
        setBoolean(KEY_MAP_SCHEDULER_TRANSACTIONS, value);
    }

    /**
     * Reads the stored timestamp. When the key is absent, it uses today at the resource-defined
     * hour with minute 0, so the default's date part follows the day of the call.
     */
    public Date getSchedulerNotificationTimeBeforeDay() {
        long time = getLong(KEY_MAP_SCHEDULER_NOTIFICATION_TIME_BEFORE_DAY,
                getDateDefaultValue(getResourceInt(R.integer.notification_before_day_hour_default), 0));
        return new Date(time);
    }

    public void setSchedulerNotificationTimeBeforeDay(Date value) {
        // value must not be null, because getTime is called on it directly. The same applies to
        // every Date setter here except setCalendarStartScreenSelectedDate.
        setLong(KEY_MAP_SCHEDULER_NOTIFICATION_TIME_BEFORE_DAY, value.getTime());
    }

    public Date getSchedulerNotificationTimeSameDay() {
        long time = getLong(KEY_MAP_SCHEDULER_NOTIFICATION_TIME_SAME_DAY,
                getDateDefaultValue(getResourceInt(R.integer.notification_same_day_hour_default), 0));
        return new Date(time);
    }

    public void setSchedulerNotificationTimeSameDay(Date value) {
        setLong(KEY_MAP_SCHEDULER_NOTIFICATION_TIME_SAME_DAY, value.getTime());
    }

    /**
     * Builds today's date in the default time zone at hour:minute with seconds and milliseconds
     * zeroed, as epoch milliseconds. For example, hour 9 and minute 0 give today at 09:00:00.000.
     * The date part is today's, not a fixed epoch day.
     */
    private long getDateDefaultValue(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Reads through the same getter, so an unset value is formatted from the resource-hour default
     * as well.
     */
    public String getSchedulerNotificationTimeBeforeDayFormatted() {
        Date date = getSchedulerNotificationTimeBeforeDay();
        return DateUtils.getShortTimeSimpleFormatted(date);
    }

    public String getSchedulerNotificationTimeSameDayFormatted() {
        Date date = getSchedulerNotificationTimeSameDay();
        return DateUtils.getShortTimeSimpleFormatted(date);
    }

    /**
     * Follows the same scheme as the notification times: a stored full timestamp, or today at the
     * resource-defined hour.
     */
    public Date getSchedulerCreateTransactionsTime() {
        long time = getLong(KEY_MAP_SCHEDULER_CREATE_TRANSACTIONS_TIME,
                getDateDefaultValue(getResourceInt(R.integer.scheduler_create_transactions_hour_default), 0));
        return new Date(time);
    }

    public void setSchedulerCreateTransactionsTime(Date value) {
        setLong(KEY_MAP_SCHEDULER_CREATE_TRANSACTIONS_TIME, value.getTime());
    }

    public String getSchedulerCreateTransactionsTimeFormatted() {
        Date date = getSchedulerCreateTransactionsTime();
        return DateUtils.getShortTimeSimpleFormatted(date);
    }

    /**
     * The stored code, or the resource default code, goes through SchedulerSortModes.fromInteger.
     * An unrecognised code such as 9 comes back as SORT_TIMESTAMP_DESC, not null.
     */
    public SchedulerSortModes getSchedulerListSortMode() {
        return SchedulerSortModes.fromInteger(
                getInt(KEY_MAP_SCHEDULER_LIST_SORT_MODE,
                        getResourceInt(R.integer.scheduler_list_sort_mode_default)));
    }

    public void setSchedulerListSortMode(SchedulerSortModes value) {
        // mode must not be null, because getValue is called on it. The same holds for
        // setSchedulerListViewMode, setSyncCloudType and setSortMode.
        setInt(KEY_MAP_SCHEDULER_LIST_SORT_MODE, value.getValue());
    }

    /**
     * Unrecognised stored codes map to VIEW_LIST through SchedulerViewModes.fromInteger.
     */
    public SchedulerViewModes getSchedulerListViewMode() {
        return SchedulerViewModes.fromInteger(
                getInt(KEY_MAP_SCHEDULER_LIST_VIEW_MODE,
                        getResourceInt(R.integer.scheduler_list_view_mode_default)));
    }

    public void setSchedulerListViewMode(SchedulerViewModes value) {
        setInt(KEY_MAP_SCHEDULER_LIST_VIEW_MODE, value.getValue());
    }

    public Boolean isShowTotalsTransactionList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_TRANSACTION_LIST, getResourceBoolean(R.bool.show_totals_transaction_list_default));
    }

    public void setShowTotalsTransactionList(Boolean value) {
        setBoolean(KEY_MAP_SHOW_TOTALS_TRANSACTION_LIST, value);
    }

    public Boolean isShowTotalsSmsList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_SMS_LIST, getResourceBoolean(R.bool.show_totals_sms_list_default));
    }

    public void setShowTotalsSmsList(Boolean value) {
        setBoolean(KEY_MAP_SHOW_TOTALS_SMS_LIST, value);
    }

    /**
     * The default resource name is spelled show_totals_sms_paring_list_default and must match the
     * resource exactly.
     */
    public Boolean isShowTotalsSmsParsingList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_SMS_PARSING_LIST, getResourceBoolean(R.bool.show_totals_sms_paring_list_default));
    }

    public void setShowTotalsSmsParsingList(Boolean value) {
        setBoolean(KEY_MAP_SHOW_TOTALS_SMS_PARSING_LIST, value);
    }

    public Boolean isShowTotalsSchedulerList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_SCHEDULER_LIST, getResourceBoolean(R.bool.show_totals_scheduler_list_default));
    }

    public void setShowTotalsSchedulerList(Boolean value) {
        setBoolean(KEY_MAP_SHOW_TOTALS_SCHEDULER_LIST, value);
    }

    public Boolean isShowTotalsBudgetList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_BUDGET_LIST, getResourceBoolean(R.bool.show_totals_budget_list_default));
    }

    public void setShowTotalsBudgetList(Boolean value) {
        setBoolean(KEY_MAP_SHOW_TOTALS_BUDGET_LIST, value);
    }

    /**
     * Converts the stored code, or the resource default code, with ThemeModes.fromInteger.
     */
    public ThemeHelper.ThemeModes getThemeType() {
        return ThemeHelper.ThemeModes.fromInteger(getInt(KEY_MAP_THEME_TYPE, getResourceInt(R.integer.theme_type_default)));
    }

    /**
     * A null mode is ignored, so the previously stored theme stays in effect.
     */
    public void setThemeType(ThemeHelper.ThemeModes mode) {
        if(Utils.isNull(mode)) {
            return;
        }
        setInt(KEY_MAP_THEME_TYPE, mode.getValue());
    }

    /**
     * Reads a separate key from getThemeType; the two can disagree, since neither accessor updates
     * the other.
     */
    @Deprecated
    public Boolean isDarkTheme() {
        return getBoolean(KEY_MAP_DARK_THEME, getResourceBoolean(R.bool.dark_theme_default));
    }

    @Deprecated
    public void setDarkTheme(Boolean value) {
        setBoolean(KEY_MAP_DARK_THEME, value);
    }

    /**
     * If reading the stored value throws, the system_language resource string is returned, so the
     * caller always gets either the stored or the resource value.
     */
    public String getLanguage() {
        try {
            return getString(KEY_MAP_LANGUAGE, getResourceString(R.string.system_language));
        } catch (Exception ex) {
            return getResourceString(R.string.system_language);
        }
    }

    public void setLanguage(String language) {
        setString(KEY_MAP_LANGUAGE, language);
    }

    public Boolean isTutorial() {
        return getBoolean(KEY_MAP_TUTORIAL_SWITCH, getResourceBoolean(R.bool.tutorial_default));
    }

    public void setTutorial(Boolean val) {
        setBoolean(KEY_MAP_TUTORIAL_SWITCH, val);
    }

    /**
     * The caller supplies the key, normally one of the KEY_MAP_TUTORIAL_ constants. Every key
     * shares the tutorial_default resource as its unset value.
     */
    public Boolean isTutorialShow(String key) {
        return getBoolean(key, getResourceBoolean(R.bool.tutorial_default));
    }

    public void setTutorialShow(String key, Boolean val) {
        setBoolean(key, val);
    }

    public Boolean isCalendarBodyCollapsed() {
        return getBoolean(KEY_MAP_CALENDAR_BODY_COLLAPSED, getResourceBoolean(R.bool.calendar_body_collapsed));
    }

    public void setCalendarBodyCollapsed(Boolean value) {
        setBoolean(KEY_MAP_CALENDAR_BODY_COLLAPSED, value);
    }

    /**
     * Reports protection from the database rather than from a stored switch. It returns true only
     * when a current user exists and that user's PIN is neither null nor blank. A missing context,
     * a missing user or any exception gives false.
     */
    public Boolean isPasswordProtect() {

        try {
            if(Utils.isNull(getContext())) {
                return false;
            }
            User user = UserDbHelper.get(getContext()).getCurrentUser();
            if(Utils.isNull(user)) {
                return false;
            }
            return !StringUtils.isNullOrBlank(user.getPin());
        } catch (Exception ex) {
            // Logs the message together with the stack trace built by Sanselan's Debug helper,
            // then treats the failure as not protected.
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return false;
        }
    }

    public Boolean isUseFingerPrint() {
        return getBoolean(KEY_MAP_USE_FINGER_PRINT, getResourceBoolean(R.bool.finger_print_default));
    }

    public void setUseFingerPrint(Boolean val) {
        setBoolean(KEY_MAP_USE_FINGER_PRINT, val);
    }

    public Boolean isLargeImageSupporting() {
        return getBoolean(KEY_MAP_LARGE_IMAGE_SUPPORTING, getResourceBoolean(R.bool.large_image_supporting_default));
    }

    public void setLargeImageSupporting(Boolean val) {
        setBoolean(KEY_MAP_LARGE_IMAGE_SUPPORTING, val);
    }

    public Boolean isShowAttachmentUIControls() {
        return getBoolean(KEY_MAP_ATTACHMENT_UI_CONTROLS, getResourceBoolean(R.bool.attachment_ui_controls_default));
    }

    public void setShowAttachmentUIControls(Boolean val) {
        setBoolean(KEY_MAP_ATTACHMENT_UI_CONTROLS, val);
    }

    public Boolean isAskBackupCreation() {
        return getBoolean(KEY_MAP_ASK_BACKUP_CREATION, getResourceBoolean(R.bool.ask_backup_default));
    }

    public void setAskBackupCreation(Boolean val) {
        setBoolean(KEY_MAP_ASK_BACKUP_CREATION, val);
    }

    public Boolean isFullBackupCreation() {
        return getBoolean(KEY_MAP_FULL_BACKUP, getResourceBoolean(R.bool.full_backup_default));
    }

    public void setFullBackupCreation(Boolean val) {
        setBoolean(KEY_MAP_FULL_BACKUP, val);
    }

    /**
     * Read-only in this class: nothing here writes this key.
     */
    public Boolean isFullMessagesLogging() {
        return getBoolean(KEY_MAP_FULL_MESSAGES_LOGGING, getResourceBoolean(R.bool.full_messages_logging_default));
    }

    public Long getVoucherLastNumber() {
        return getLong(Settings.KEY_MAP_VOUCHER_LAST_NUMBER, 0);
    }

    public void setVoucherLastNumber(Long val) {
        setLong(Settings.KEY_MAP_VOUCHER_LAST_NUMBER, val);
    }

    @Deprecated
    public Boolean isGoogleDriveEnable() {
        return getBoolean(KEY_MAP_GOOGLE_DRIVE_ENABLE_SWITCH, getResourceBoolean(R.bool.google_drive_default));
    }

    @Deprecated
    public void setGoogleDriveEnable(Boolean val) {
        setBoolean(KEY_MAP_GOOGLE_DRIVE_ENABLE_SWITCH, val);
    }

    /**
     * An unset key reads as the code of SyncCloudTypesEnum.NONE, which fromInteger converts back.
     */
    public SyncCloudTypesEnum getSyncCloudType() {
        return SyncCloudTypesEnum.fromInteger(getInt(KEY_MAP_SYNC_CLOUD_TYPE, SyncCloudTypesEnum.NONE.getValue()));
    }

    public void setSyncCloudType(SyncCloudTypesEnum syncCloudType) {
        setInt(KEY_MAP_SYNC_CLOUD_TYPE, syncCloudType.getValue());
    }

    public Boolean isSyncCloudDoNotAsk() {
        return getBoolean(KEY_MAP_SYNC_CLOUD_DO_NOT_ASK_SWITCH, getResourceBoolean(R.bool.sync_cloud_do_not_ask_default));
    }

    public void setSyncCloudDoNotAsk(Boolean value) {
        setBoolean(KEY_MAP_SYNC_CLOUD_DO_NOT_ASK_SWITCH, value);
    }

    public Boolean isSyncCloudManually() {
        return getBoolean(KEY_MAP_SYNC_CLOUD_MANUALLY_SWITCH, getResourceBoolean(R.bool.sync_cloud_manually_default));
    }

    public void setSyncCloudManually(Boolean value) {
        setBoolean(KEY_MAP_SYNC_CLOUD_MANUALLY_SWITCH, value);
    }

    /**
     * Always returns true, whatever is stored under KEY_MAP_SYNC_CLOUD_ATTACHMENT_FILES_SWITCH;
     * that key is read by isSyncCloudAttachments instead.
     */
    public boolean isSyncCloudAttachmentFiles() {
        return true;
    }

    public Boolean isSyncCloudAttachments() {
        return getBoolean(KEY_MAP_SYNC_CLOUD_ATTACHMENT_FILES_SWITCH, getResourceBoolean(R.bool.sync_cloud_attachments_files_default));
    }

    public void setSyncCloudAttachments(Boolean value) {
        setBoolean(KEY_MAP_SYNC_CLOUD_ATTACHMENT_FILES_SWITCH, value);
    }

    /**
     * Both sync timestamps read as 0 until first written.
     */
    public long getSyncCloudLastUploadTimeStamp() {
        return getLong(KEY_MAP_SYNC_CLOUD_LAST_UPLOAD_TIME_STAMP, 0);
    }

    public void setSyncCloudLastUploadTimeStamp(long value) {
        setLong(KEY_MAP_SYNC_CLOUD_LAST_UPLOAD_TIME_STAMP, value);
    }

    public long getSyncCloudLastDownloadTimeStamp() {
        return getLong(KEY_MAP_SYNC_CLOUD_LAST_DOWNLOAD_TIME_STAMP, 0);
    }

    public void setSyncCloudLastDownloadTimeStamp(long value) {
        setLong(KEY_MAP_SYNC_CLOUD_LAST_DOWNLOAD_TIME_STAMP, value);
    }

    public String getSyncCloudServerAddress() {
        return getString(KEY_MAP_SYNC_CLOUD_SERVER_ADDRESS, StringUtils.EMPTY_STRING);
    }

    public void setSyncCloudServerAddress(String value) {
        setString(KEY_MAP_SYNC_CLOUD_SERVER_ADDRESS, value);
    }

    /**
     * True only when both the stored phone and password are non-blank. Either one null, empty or
     * whitespace gives false.
     */
    @Deprecated
    public boolean isFNSConfigured() {
        return !StringUtils.isNullOrBlank(getFNSPhone()) && !StringUtils.isNullOrBlank(getFNSPassword());
    }

    @Deprecated
    public String getFNSPhone() {
        return getString(KEY_MAP_FNS_PHONE);
    }

    @Deprecated
    public void setFNSPhone(String phone) {
        setString(KEY_MAP_FNS_PHONE, phone);
    }

    @Deprecated
    public String getFNSPassword() {
        return getString(KEY_MAP_FNS_PASSWORD);
    }

    @Deprecated
    public void setFNSPassword(String password) {
        setString(KEY_MAP_FNS_PASSWORD, password);
    }

    /**
     * Declared beside its accessors rather than with the other keys; it is persisted the same way.
     */
    public static final String KEY_MAP_FNS_SERVICE_ADDRESS = "map_fns_service_address";

    /**
     * The tax service's address, for example http://127.0.0.1:8080; no screen sets it.
     */
    public String getFNSServiceAddress() {
        return getString(KEY_MAP_FNS_SERVICE_ADDRESS);
    }

    public void setFNSServiceAddress(String address) {
        setString(KEY_MAP_FNS_SERVICE_ADDRESS, address);
    }

    public String getFindVoucherFN() {
        return getString(Settings.KEY_MAP_FIND_VOUCHER_FN);
    }

    public void setFindVoucherFN(String val) {
        setString(Settings.KEY_MAP_FIND_VOUCHER_FN, val);
    }

    public String getFindVoucherFD() {
        return getString(Settings.KEY_MAP_FIND_VOUCHER_FD);
    }

    public void setFindVoucherFD(String val) {
        setString(Settings.KEY_MAP_FIND_VOUCHER_FD, val);
    }

    public String getFindVoucherFP() {
        return getString(Settings.KEY_MAP_FIND_VOUCHER_FP);
    }

    public void setFindVoucherFP(String val) {
        setString(Settings.KEY_MAP_FIND_VOUCHER_FP, val);
    }

    /**
     * An unset key yields the current time at the moment of the call, so repeated reads before any
     * write return different instants.
     */
    public Date getFindVoucherDate() {
        long timeStamp = getLong(Settings.KEY_MAP_FIND_VOUCHER_DATE, Calendar.getInstance().getTime().getTime());
        return new Date(timeStamp);
    }

    public void setFindVoucherDate(Date date) {
        setLong(Settings.KEY_MAP_FIND_VOUCHER_DATE, date.getTime());
    }

    /**
     * Stored as a long and 0 until written. Its unit is whatever the caller writes; nothing here
     * converts it.
     */
    public Long getFindVoucherAmount() {
        return getLong(Settings.KEY_MAP_FIND_VOUCHER_AMOUNT, 0);
    }

    public void setFindVoucherAmount(Long val) {
        setLong(Settings.KEY_MAP_FIND_VOUCHER_AMOUNT, val);
    }

    /**
     * The cloud credentials and titles below are plain string pass-throughs: the getter uses
     * BaseSettings' single-argument getString and the setter stores the value unchanged.
     */
    public String getBoxAccessToken() {
        return getString(Settings.KEY_MAP_BOX_ACCESS_TOKEN);
    }

    public void setBoxAccessToken(String accessToken) {
        setString(Settings.KEY_MAP_BOX_ACCESS_TOKEN, accessToken);
    }

    public String getBoxAccountTitle() {
        return getString(Settings.KEY_MAP_BOX_ACCOUNT_TITLE);
    }

    public void setBoxAccountTitle(String title) {
        setString(Settings.KEY_MAP_BOX_ACCOUNT_TITLE, title);
    }

    @Deprecated
    public String getDropBoxAccessToken() {
        return getString(Settings.KEY_MAP_DROP_BOX_ACCESS_TOKEN);
    }

    @Deprecated
    public void setDropBoxAccessToken(String accessToken) {
        setString(Settings.KEY_MAP_DROP_BOX_ACCESS_TOKEN, accessToken);
    }

    public String getDropBoxAccountTitle() {
        return getString(Settings.KEY_MAP_DROP_BOX_ACCOUNT_TITLE);
    }

    public void setDropBoxAccountTitle(String title) {
        setString(Settings.KEY_MAP_DROP_BOX_ACCOUNT_TITLE, title);
    }

    public String getDropBoxDbxCredential() {
        return getString(Settings.KEY_MAP_DROP_BOX_DBX_CREDENTIAL);
    }

    public void setDropBoxDbxCredential(String dbxCredential) {
        setString(Settings.KEY_MAP_DROP_BOX_DBX_CREDENTIAL, dbxCredential);
    }

    public String getPCloudAPIHost() {
        return getString(Settings.KEY_MAP_PCLOUD_API_HOST);
    }

    public void setPCloudAPIHost(String apiHost) {
        setString(Settings.KEY_MAP_PCLOUD_API_HOST, apiHost);
    }

    public String getPCloudAccessToken() {
        return getString(Settings.KEY_MAP_PCLOUD_ACCESS_TOKEN);
    }

    public void setPCloudAccessToken(String accessToken) {
        setString(Settings.KEY_MAP_PCLOUD_ACCESS_TOKEN, accessToken);
    }

    public String getPCloudAccountTitle() {
        return getString(Settings.KEY_MAP_PCLOUD_ACCOUNT_TITLE);
    }

    public void setPCloudAccountTitle(String title) {
        setString(Settings.KEY_MAP_PCLOUD_ACCOUNT_TITLE, title);
    }

    public String getYandexAuthToken() {
        return getString(Settings.KEY_MAP_YANDEX_AUTH_TOKEN);
    }

    public void setYandexAuthToken(String yaToken) {
        setString(Settings.KEY_MAP_YANDEX_AUTH_TOKEN, yaToken);
    }

    /**
     * Parses the stored string. For example, "15" gives 15, while an absent, blank or non-numeric
     * value such as "abc" makes parseInt throw, and 0 is returned.
     */
    public Integer getStayLoggedInDelay() {
        try {
            return Integer.parseInt(getString(KEY_MAP_STAY_LOGGED_IN_DELAY));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * val must not be null, because toString is called on it. The value is stored as its decimal
     * text, for example 15 becomes "15".
     */
    public void setStayLoggedInDelay(Integer val) {
        setString(KEY_MAP_STAY_LOGGED_IN_DELAY, val.toString());
    }

    /**
     * If the typed read throws, for instance because the key holds another type, the resource
     * default is returned instead. getFirstDayOfMonth does the same.
     */
    public Integer getFirstDayOfWeek() {
        try {
            return getInt(KEY_MAP_FIRST_DAY_OF_WEEK, getResourceInt(R.integer.first_day_of_week_default));
        } catch (Exception ex) {
            return getResourceInt(R.integer.first_day_of_week_default);
        }
    }

    public void setFirstDayOfWeek(Integer val) {
        setInt(KEY_MAP_FIRST_DAY_OF_WEEK, val);
    }

    public Integer getFirstDayOfMonth() {
        try {
            return getInt(KEY_MAP_FIRST_DAY_OF_MONTH, getResourceInt(R.integer.first_day_of_month_default));
        } catch (Exception ex) {
            return getResourceInt(R.integer.first_day_of_month_default);
        }
    }

    public void setFirstDayOfMonth(Integer val) {
        setInt(KEY_MAP_FIRST_DAY_OF_MONTH, val);
    }

    public Boolean isReminderVibro() {
        return getBoolean(KEY_MAP_REMINDER_VIBRO_SWITCH, getResourceBoolean(R.bool.reminder_vibro_default));
    }

    public void setReminderVibro(Boolean val) {
        setBoolean(KEY_MAP_REMINDER_VIBRO_SWITCH, val);
    }

    public Boolean isReminder() {
        return getBoolean(KEY_MAP_REMINDER_SWITCH, getResourceBoolean(R.bool.reminder_default));
    }

    public void setReminder(Boolean val) {
        setBoolean(KEY_MAP_REMINDER_SWITCH, val);
    }

    public Boolean isCalcVibro() {
        return getBoolean(KEY_MAP_CALC_VIBRO, getResourceBoolean(R.bool.calc_vibro_default));
    }

    public void setCalcVibro(Boolean val) {
        setBoolean(KEY_MAP_CALC_VIBRO, val);
    }

    public Boolean isAutoCompleteTextEnableSwitch() {
        return getBoolean(KEY_MAP_AUTO_COMPLETE_TEXTS_ENABLE_SWITCH, getResourceBoolean(R.bool.auto_complete_texts));
    }

    public void setAutoCompleteTextEnableSwitch(Boolean val) {
        setBoolean(KEY_MAP_AUTO_COMPLETE_TEXTS_ENABLE_SWITCH, val);
    }

    public Boolean isSwipeVertical() {
        return getBoolean(KEY_MAP_SWIPE_VERTICAL_SWITCH, getResourceBoolean(R.bool.swipe_vertical_default));
    }

    public void setSwipeVertical(Boolean val) {
        setBoolean(KEY_MAP_SWIPE_VERTICAL_SWITCH, val);
    }

    public StartScreenTypes getStartScreenType() {
        return StartScreenTypes.fromInteger(getInt(KEY_MAP_START_SCREEN_TYPE, getResourceInt(R.integer.start_screen_type_default)));
    }

    public void setStartScreenType(StartScreenTypes startScreenType) {
        if(Utils.isNull(startScreenType)) {
            return;
        }
        setInt(KEY_MAP_START_SCREEN_TYPE, startScreenType.getValue());
    }

    /**
     * Returns the stored count or the resource default. There is no setter here, so the key is
     * written elsewhere under the same name.
     */
    public int getArticleShortcutsCountValue() {
        return getInt(KEY_MAP_ARTICLE_SHORTCUTS_COUNT_VALUE, getResourceInt(R.integer.article_shortcuts_count_default));
    }

    /**
     * True for any count above zero. For example, 0 hides the shortcuts and 3 shows them.
     */
    public boolean isArticleShortcutsVisible() {
        return getArticleShortcutsCountValue() > 0;
    }

    public Boolean isShowIncomeChart() {
        return getBoolean(KEY_MAP_SHOW_INCOME_CHART, getResourceBoolean(R.bool.income_chart_show_default));
    }

    public void setShowIncomeChart(Boolean val) {
        setBoolean(KEY_MAP_SHOW_INCOME_CHART, val);
    }

    /**
     * PeriodTypes.fromInteger returns null for codes outside 0..7, so callers can receive null
     * here if an unknown code is stored.
     */
    public PeriodTypes getCurrentPeriodType() {
        int current = getInt(KEY_MAP_CURRENT_PERIOD_TYPE, getResourceInt(R.integer.period_type_default));
        return PeriodTypes.fromInteger(current);
    }

    /**
     * Null is ignored and the previous period type stays stored; setStartScreenType behaves the
     * same way.
     */
    public void setCurrentPeriodType(PeriodTypes periodType) {
        if(Utils.isNull(periodType)) {
            return;
        }
        setInt(KEY_MAP_CURRENT_PERIOD_TYPE, periodType.getValue());
    }

    /**
     * When unset, each bound defaults to the current time, read separately. An unset range
     * therefore spans only the milliseconds between the two calls.
     */
    public Date getSelectedPeriodDateFrom() {
        long lng = getLong(KEY_MAP_SELECTED_PERIOD_DATE_FROM, Calendar.getInstance().getTime().getTime());
        return new Date(lng);
    }

    public void setSelectedPeriodDateFrom(Date date) {
        setLong(KEY_MAP_SELECTED_PERIOD_DATE_FROM, date.getTime());
    }

    public Date getSelectedPeriodDateTo() {
        long lng = getLong(KEY_MAP_SELECTED_PERIOD_DATE_TO, Calendar.getInstance().getTime().getTime());
        return new Date(lng);
    }

    public void setSelectedPeriodDateTo(Date date) {
        setLong(KEY_MAP_SELECTED_PERIOD_DATE_TO, date.getTime());
    }

    /**
     * Both cut-article getters default to Article.UNDEFINED_ID. The setters store whatever Integer
     * is passed.
     */
    public Integer getCutArticleId() {
        return getInt(KEY_MAP_CUT_ARTICLE_ID, Article.UNDEFINED_ID);
    }

    public void setCutArticleId(Integer val) {
        setInt(KEY_MAP_CUT_ARTICLE_ID, val);
    }

    public Integer getCutArticleSubId() {
        return getInt(KEY_MAP_CUT_ARTICLE_SUB_ID, Article.UNDEFINED_ID);
    }

    public void setCutArticleSubId(Integer val) {
        setInt(KEY_MAP_CUT_ARTICLE_SUB_ID, val);
    }

    /**
     * Falls back to the current time when nothing has been stored.
     */
    public Date getCalendarSelectedDate() {
        long lng = getLong(KEY_MAP_CALENDAR_SELECTED_DATE, Calendar.getInstance().getTime().getTime());
        return new Date(lng);
    }

    /**
     * An absent key gives the current time, not null. Only a stored Long.MIN_VALUE, as written by
     * the setter for null, makes this return null.
     */
    public Date getCalendarStartScreenSelectedDate() {
        long lng = getLong(KEY_MAP_CALENDAR_START_SCREEN_SELECTED_DATE, Calendar.getInstance().getTime().getTime());
        // Long.MIN_VALUE marks "no date selected"
        if(lng == Long.MIN_VALUE) {
            return null;
        }
        return new Date(lng);
    }

    /**
     * Null is encoded as Long.MIN_VALUE so that the getter can tell "cleared" apart from "never
     * set".
     */
    public void setCalendarStartScreenSelectedDate(Date val) {
        if(Utils.isNull(val)) {
            setLong(KEY_MAP_CALENDAR_START_SCREEN_SELECTED_DATE, Long.MIN_VALUE);
        } else {
            setLong(KEY_MAP_CALENDAR_START_SCREEN_SELECTED_DATE, val.getTime());
        }
    }

    public void setCalendarSelectedDate(Date val) {
        setLong(KEY_MAP_CALENDAR_SELECTED_DATE, val.getTime());
    }

    public Boolean isWelcomeFinished() {
        return getBoolean(KEY_MAP_WELCOME_FINISHED, getResourceBoolean(R.bool.welcome_finished_default));
    }

    public void setWelcomeFinished(Boolean val) {
        setBoolean(KEY_MAP_WELCOME_FINISHED, val);
    }

    public String getFilterText() {
        return getString(KEY_MAP_FILTER_TEXT);
    }

    public void setFilterText(String val) {
        setString(KEY_MAP_FILTER_TEXT, val);
    }

    /**
     * Returns null for an absent or blank value, and for JSON that fails to parse, since any
     * exception is caught. Otherwise it returns the deserialised list of tag ids.
     */
    public ArrayList<Long> getFilterTags() {

        try {
            String tagsJson = getString(KEY_MAP_FILTER_TAGS, null);
            if (StringUtils.isNullOrBlank(tagsJson)) {
                return null;
            }
            // The anonymous TypeToken subclass carries the full generic type ArrayList<Long>. That
            // lets Gson build Long elements instead of the default number type for an untyped
            // list.
            return AppGson.get().getGson().fromJson(tagsJson, new TypeToken<ArrayList<Long>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public void setFilterTags(List<Long> val) {
        // Serialises the list with the app's shared Gson instance. For example, ids 3 and 7 are
        // stored as [3,7].
        setString(KEY_MAP_FILTER_TAGS, AppGson.get().getGson().toJson(val));
    }

    public Integer getTagTextColorDefault() {
        return getInt(KEY_MAP_TAG_TEXT_COLOR_DEFAULT, 0);
    }

    public void setTagTextColorDefault(Integer val) {
        setInt(KEY_MAP_TAG_TEXT_COLOR_DEFAULT, val);
    }

    public Integer getTagBackgroundColorDefault() {
        return getInt(KEY_MAP_TAG_BACKGROUND_COLOR_DEFAULT, 0);
    }

    public void setTagBackgroundColorDefault(Integer val) {
        setInt(KEY_MAP_TAG_BACKGROUND_COLOR_DEFAULT, val);
    }

    public Boolean isShowQRBarcodeButton() {
        return getBoolean(KEY_MAP_SHOW_QR_BARCODE_BUTTON, getResourceBoolean(R.bool.qr_barcode_button_show_default));
    }

    public void setShowQRBarcodeButton(Boolean val) {
        setBoolean(KEY_MAP_SHOW_QR_BARCODE_BUTTON, val);
    }

    /**
     * Empty string when no default app has been chosen.
     */
    public String getQRScannerDefaultApp() {
        return getString(KEY_MAP_QR_SCANNER_DEFAULT_APP, StringUtils.EMPTY_STRING);
    }

    public void setQRScannerDefaultApp(String val) {
        setString(KEY_MAP_QR_SCANNER_DEFAULT_APP, val);
    }

    public Boolean isWidgetListAllAccountsBalance() {
        return getBoolean(KEY_MAP_WIDGET_LIST_ALL_ACCOUNTS_BALANCE, getResourceBoolean(R.bool.widget_list_all_accounts_balance_default));
    }

    public void setWidgetListAllAccountsBalance(Boolean val) {
        setBoolean(KEY_MAP_WIDGET_LIST_ALL_ACCOUNTS_BALANCE, val);
    }

    public int getWidgetFontSize() {
        return getInt(KEY_MAP_WIDGET_FONT_SIZE, getResourceInt(R.integer.widget_font_size_sp_default));
    }

    /**
     * Comes only from a resource and is never stored. Nothing in this class applies it to values
     * passed to setWidgetFontSize.
     */
    public int getWidgetFontSizeMin() {
        return getResourceInt(R.integer.widget_font_size_sp_min);
    }

    public void setWidgetFontSize(Integer val) {
        // A null value stores the resource default size, so the key never holds a missing value
        // after this call.
        setInt(KEY_MAP_WIDGET_FONT_SIZE, Utils.isNull(val) ? getResourceInt(R.integer.widget_font_size_sp_default) : val);
    }

    public Boolean isStartScreenTotalsRound() {
        return getBoolean(KEY_MAP_START_SCREEN_TOTALS_ROUND_TO_INTEGER, getResourceBoolean(R.bool.start_screen_totals_round_to_integer_default));
    }

    public void setStartScreenTotalsRound(Boolean val) {
        setBoolean(KEY_MAP_START_SCREEN_TOTALS_ROUND_TO_INTEGER, val);
    }

    public Boolean isStartScreenCategoryDetailsRound() {
        return getBoolean(KEY_MAP_START_SCREEN_CATEGORY_DETAILS_ROUND_TO_INTEGER, getResourceBoolean(R.bool.start_screen_category_details_round_to_integer_default));
    }

    public void setStartScreenCategoryDetailsRound(Boolean val) {
        setBoolean(KEY_MAP_START_SCREEN_CATEGORY_DETAILS_ROUND_TO_INTEGER, val);
    }

    public Boolean isWidgetShowBalances() {
        return getBoolean(KEY_MAP_WIDGET_SHOW_BALANCES, getResourceBoolean(R.bool.widget_show_balances_default));
    }

    public void setWidgetShowBalances(Boolean val) {
        setBoolean(KEY_MAP_WIDGET_SHOW_BALANCES, val);
    }

    public Boolean isWidgetRoundToIntegerValues() {
        return getBoolean(KEY_MAP_WIDGET_ROUND_TO_INTEGER, getResourceBoolean(R.bool.widget_round_to_integer_default));
    }

    public void setWidgetRoundToIntegerValues(Boolean val) {
        setBoolean(KEY_MAP_WIDGET_ROUND_TO_INTEGER, val);
    }

    public Boolean isWidgetShowAccountTitle() {
        return getBoolean(KEY_MAP_WIDGET_SHOW_ACCOUNT_TITLE, getResourceBoolean(R.bool.widget_show_account_title_default));
    }

    public void setWidgetShowAccountTitle(Boolean val) {
        setBoolean(KEY_MAP_WIDGET_SHOW_ACCOUNT_TITLE, val);
    }

    public Boolean isSmallWidgetShowTotalBalance() {
        return getBoolean(KEY_MAP_SMALL_WIDGET_SHOW_TOTAL_BALANCE, getResourceBoolean(R.bool.small_widget_show_total_balance_default));
    }

    /**
     * Writes the same key that isSmallWidgetShowTotalBalance reads, despite the differing method
     * name.
     */
    public void setKeyMapSmallWidgetShowTotalBalance(Boolean val) {
        setBoolean(KEY_MAP_SMALL_WIDGET_SHOW_TOTAL_BALANCE, val);
    }

    public Boolean isSmallWidgetShowAccountTitle() {
        return getBoolean(KEY_MAP_SMALL_WIDGET_SHOW_ACCOUNT_TITLE, getResourceBoolean(R.bool.small_widget_show_account_title_default));
    }

    public void setSmallWidgetShowAccountTitle(Boolean val) {
        setBoolean(KEY_MAP_SMALL_WIDGET_SHOW_ACCOUNT_TITLE, val);
    }

    public Boolean isSmsParsingRulesAutoLearning() {
        return getBoolean(KEY_MAP_SMS_PARSING_RULES_AUTO_LEARNING, getResourceBoolean(R.bool.sms_parsing_rules_auto_learning_default));
    }

    public void setSmsParsingRulesAutoLearning(Boolean val) {
        setBoolean(KEY_MAP_SMS_PARSING_RULES_AUTO_LEARNING, val);
    }

    /**
     * Read-only here: no setter for this key exists in this class.
     */
    public Boolean isVoucherParsingRulesAutoLearning() {
        return getBoolean(KEY_MAP_VOUCHER_PARSING_RULES_AUTO_LEARNING, getResourceBoolean(R.bool.voucher_parsing_rules_auto_learning_default));
    }

    /**
     * Mirrors getFilterTags: absent, blank or unparsable JSON gives null, otherwise a typed list
     * of account filter items.
     */
    public ArrayList<SmsMessageParsingRule.AccountFilterItem> getCopiedAccountRules() {
        try {
            String filterJson = getString(KEY_MAP_COPIED_ACCOUNT_RULES, null);
            if (StringUtils.isNullOrBlank(filterJson)) {
                return null;
            }
            return AppGson.get().getGson().fromJson(filterJson, new TypeToken<ArrayList<SmsMessageParsingRule.AccountFilterItem>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public void setCopiedAccountRules(List<SmsMessageParsingRule.AccountFilterItem> val) {
        // Stored as the Gson JSON of the list and read back by getCopiedAccountRules.
        setString(KEY_MAP_COPIED_ACCOUNT_RULES, AppGson.get().getGson().toJson(val));
    }

    /**
     * Same approach as getCopiedAccountRules, for category filter items.
     */
    public ArrayList<SmsMessageParsingRule.ArticleFilterItem> getCopiedCategoryRules() {
        try {
            String filterJson = getString(KEY_MAP_COPIED_CATEGORY_RULES, null);
            if (StringUtils.isNullOrBlank(filterJson)) {
                return null;
            }
            return AppGson.get().getGson().fromJson(filterJson, new TypeToken<ArrayList<SmsMessageParsingRule.ArticleFilterItem>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public void setCopiedCategoryRules(List<SmsMessageParsingRule.ArticleFilterItem> val) {
        setString(KEY_MAP_COPIED_CATEGORY_RULES, AppGson.get().getGson().toJson(val));
    }

    /**
     * Defaults to Account.ALL_ACCOUNTS_ID, as does getCurrentInputAccount. The two are stored
     * under separate keys and change independently.
     */
    public Integer getCurrentAccount() {
        return getInt(KEY_MAP_CURRENT_ACCOUNT, Account.ALL_ACCOUNTS_ID);
    }

    public void setCurrentAccount(Integer val) {
        setInt(KEY_MAP_CURRENT_ACCOUNT, val);
    }

    public Integer getCurrentInputAccount() {
        return getInt(KEY_MAP_CURRENT_INPUT_ACCOUNT, Account.ALL_ACCOUNTS_ID);
    }

    public void setCurrentInputAccount(Integer val) {
        setInt(KEY_MAP_CURRENT_INPUT_ACCOUNT, val);
    }

    // SORT MODES
    public ListSortModes getSortMode(String key) {
        // Looks up any caller-supplied key, normally one of the _SORT_MODE constants. An unset key
        // uses the sort_mode_default resource, and unknown codes come back as SORT_TIMESTAMP_DESC.
        return ListSortModes.fromInteger(getInt(key, getResourceInt(R.integer.sort_mode_default)));
    }

    public void setSortMode(String key, ListSortModes sortMode) {
        setInt(key, sortMode.getValue());
    }

    public String getExchangerateAPIKey() {
        return getString(KEY_MAP_EXCHANGERATE_API_KEY, StringUtils.EMPTY_STRING);
    }

    public void setExchangerateAPIKey(String val) {
        setString(KEY_MAP_EXCHANGERATE_API_KEY, val);
    }

    public static final String KEY_EXCHANGERATE_API_URL = "exchangerate_api_url";

    /**
     * The address of the exchange-rate service (no screen entry); empty for the converter's own.
     */
    public String getExchangerateAPIUrl() {
        // Reads an empty string when never written; the existing note says what that means.
        return getString(KEY_EXCHANGERATE_API_URL, StringUtils.EMPTY_STRING);
    }

    public void setExchangerateAPIUrl(String val) {
        setString(KEY_EXCHANGERATE_API_URL, val);
    }

    public String getPhotoDefaultApp() {
        return getString(KEY_MAP_PHOTO_DEFAULT_APP, StringUtils.EMPTY_STRING);
    }

    public void setPhotoDefaultApp(String val) {
        setString(KEY_MAP_PHOTO_DEFAULT_APP, val);
    }

    // ENUMS
    public enum ListSortModes {
        /**
         * Each constant's number is the code persisted for it. Since codes rather than ordinal
         * positions are stored, constants may be reordered, but changing a number remaps
         * previously stored settings.
         */
        SORT_TIMESTAMP(0),
        SORT_TIMESTAMP_DESC(1),
        SORT_TITLE(2),
        SORT_TITLE_DESC(3),
        SORT_AMOUNT(4),
        SORT_AMOUNT_DESC(5),
        SORT_MANUAL_DRAG_AND_DROP(6);

        /**
         * The stored code; getValue returns it boxed as an Integer.
         */
        private final int value;
        ListSortModes(final int newValue) {
            value = newValue;
        }
        /**
         * Maps a stored code back to its constant. Any code not listed, such as 7 or -1, falls
         * back to SORT_TIMESTAMP_DESC. A null argument fails when the switch unboxes it. A new
         * constant needs its own case here, or it reads back as the fallback.
         */
        public static ListSortModes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return ListSortModes.SORT_TIMESTAMP;
                case 1:
                    return ListSortModes.SORT_TIMESTAMP_DESC;
                case 2:
                    return ListSortModes.SORT_TITLE;
                case 3:
                    return ListSortModes.SORT_TITLE_DESC;
                case 4:
                    return ListSortModes.SORT_AMOUNT;
                case 5:
                    return ListSortModes.SORT_AMOUNT_DESC;
                case 6:
                    return ListSortModes.SORT_MANUAL_DRAG_AND_DROP;
            }
            return ListSortModes.SORT_TIMESTAMP_DESC; // default
        }
        public Integer getValue() { return value; }
    }

    /**
     * Codes 0 to 7 are what setCurrentPeriodType stores and getCurrentPeriodType reads back.
     */
    public enum PeriodTypes {
        DAY(0),
        WEEK(1),
        MONTH(2),
        QUARTER(3),
        HALF_YEAR(4),
        YEAR(5),
        ALL(6),
        CUSTOM_PERIOD(7);

        private final int value;
        PeriodTypes(final int newValue) {
            value = newValue;
        }
        /**
         * Unlike the sort-mode mappings, an unrecognised code such as 8 returns null rather than a
         * fallback constant.
         */
        public static PeriodTypes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return DAY;
                case 1:
                    return WEEK;
                case 2:
                    return MONTH;
                case 3:
                    return QUARTER;
                case 4:
                    return HALF_YEAR;
                case 5:
                    return YEAR;
                case 6:
                    return ALL;
                case 7:
                    return CUSTOM_PERIOD;
            }
            return null;
        }
        public Integer getValue() { return value; }
    }

    /**
     * Codes stored under KEY_MAP_START_SCREEN_TYPE by setStartScreenType.
     */
    public enum StartScreenTypes {
        PIE_CHART(0),
        BAR_CHART(1),
        SHORT_PREVIEW(2),
        CALENDAR_VIEW(3);

        private final int value;
        StartScreenTypes(final int newValue) {
            value = newValue;
        }
        /**
         * Codes 0 to 3 map to constants, and any other code returns null, so getStartScreenType
         * can return null.
         */
        public static StartScreenTypes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return StartScreenTypes.PIE_CHART;
                case 1:
                    return StartScreenTypes.BAR_CHART;
                case 2:
                    return StartScreenTypes.SHORT_PREVIEW;
                case 3:
                    return StartScreenTypes.CALENDAR_VIEW;
            }
            return null;
        }
        public Integer getValue() { return value; }
    }

    /**
     * Codes stored under KEY_MAP_SCHEDULER_LIST_SORT_MODE by setSchedulerListSortMode.
     */
    public enum SchedulerSortModes {
        SORT_TIMESTAMP(0),
        SORT_TIMESTAMP_DESC(1),
        SORT_NEXT_RUN_DATE(2),
        SORT_NEXT_RUN_DATE_DESC(3);

        private final int value;
        SchedulerSortModes(final int newValue) {
            value = newValue;
        }
        /**
         * An unrecognised code falls back to SORT_TIMESTAMP_DESC, the same fallback ListSortModes
         * uses.
         */
        public static SchedulerSortModes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return SchedulerSortModes.SORT_TIMESTAMP;
                case 1:
                    return SchedulerSortModes.SORT_TIMESTAMP_DESC;
                case 2:
                    return SchedulerSortModes.SORT_NEXT_RUN_DATE;
                case 3:
                    return SchedulerSortModes.SORT_NEXT_RUN_DATE_DESC;
            }
            return SchedulerSortModes.SORT_TIMESTAMP_DESC; // default
        }
        public Integer getValue() { return value; }
    }

    /**
     * Codes stored under KEY_MAP_SCHEDULER_LIST_VIEW_MODE.
     */
    public enum SchedulerViewModes {
        VIEW_LIST(0),
        VIEW_CALENDAR(1);

        private final int value;
        SchedulerViewModes(final int newValue) {
            value = newValue;
        }
        /**
         * 0 gives VIEW_LIST and 1 gives VIEW_CALENDAR; any other code also gives VIEW_LIST.
         */
        public static SchedulerViewModes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return SchedulerViewModes.VIEW_LIST;
                case 1:
                    return SchedulerViewModes.VIEW_CALENDAR;
            }
            return SchedulerViewModes.VIEW_LIST; // default
        }
        public Integer getValue() { return value; }
    }

}
