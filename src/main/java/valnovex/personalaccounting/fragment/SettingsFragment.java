/*
 * Builds the app's settings screen from a preference XML and wires each entry to the values kept
 * in Settings. In onCreate every entry is looked up, shown with its current value and given a
 * listener. Each listener saves the change, opens a picker, dialog or activity, and signals the
 * caller through the setActivityResult helpers. Choices made in dialogs and started activities
 * come back through onActivityResult, where each request code stores the result and refreshes the
 * matching entry through an update...UI helper. Choosing a sync cloud runs a chain: a cloud type
 * dialog, then a background read of the drive info, then a sync source dialog whose answer closes
 * the screen with that choice.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.yandex.authsdk.YandexAuthLoginOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.FinanceHelperUI;
import valnovex.personalaccounting.PermissionsHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.AutoCompleteTextsListActivity;
import valnovex.personalaccounting.activity.InputPasswordActivity;
import valnovex.personalaccounting.activity.SchedulerListActivity;
import valnovex.personalaccounting.activity.SmsParsingRuleListActivity;
import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.csv.CSVHelper;
import valnovex.personalaccounting.database.users.UserDbHelper;
import valnovex.personalaccounting.fingerprint.FingerprintHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.notificationlistener.NotificationListener;
import valnovex.personalaccounting.others.AttachmentsHelper;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.others.ListSortHelper;
import valnovex.personalaccounting.others.ServiceFunctions;
import valnovex.personalaccounting.scheduler.SchedulerHelper;
import valnovex.personalaccounting.sync.SyncCloudTypesEnum;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumDialogFragment;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumHelper;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumHelperUI;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.googledrive.GoogleDriveCloud;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync.model.SyncSourceTypes;
import valnovex.personalaccounting.sync.yandex.YandexAuth;
import valnovex.personalaccounting.sync.yandex.YandexDriveCloud;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BasePreferenceFragmentCompat;
import valnovex.personalaccounting.utils.CameraUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.LanguageHelper;
import valnovex.personalaccounting.utils.LanguageUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.PackageUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.SpinnerProgress;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.SystemUtils;
import valnovex.personalaccounting.utils.ThemeHelper;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * Preference fragment for the settings screen. The persisted values live in Settings and in the
 * preferences' own storage. The fields hold the preferences looked up in onCreate, plus the
 * dialogs and launcher that later callbacks must reach.
 */
public class SettingsFragment extends BasePreferenceFragmentCompat {

    /**
     * Log tag for the errors caught by the time pickers and by cloud sync setup.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * Same string as MediaStore.ACTION_IMAGE_CAPTURE. It is used with the stored package name to
     * resolve the chosen camera app's icon and label.
     */
    public static final String CAMERA_ACTION = "android.media.action.IMAGE_CAPTURE";
    private SwitchPreference mTutorSwitch;
    private Preference mPrefBaseCurrency;
    /**
     * Entry that opens the FNS phone and password dialog. updateFNSUI sets its title and colours
     * it by whether Settings reports FNS as configured.
     */
    @Deprecated
    private Preference mPrefFNS;
    private Preference mPrefClearData;
    private Preference mPrefClearBackupData;
    private SwitchPreference mPasswordSwitch;
    private ListPreference mStayLoggedInDelayList;
    private SwitchPreference mUseFingerPrintSwitch;
    private SwitchPreference mSecureScreenContentSwitch;
    private SwitchPreference mSwipeVerticalSwitch;
    /**
     * Seek bar for the article shortcut count. Its summary mirrors the current number, and changes
     * to it need the pro version.
     */
    private SeekBarPreference mPrefShortcutsCount;
    private Preference mPrefPhotoDefaultApp;
    private Preference mPrefQRScannerDefaultApp;
    private SwitchPreference mMultiPhotoAppsSwitch;
    private SwitchPreference mMultiQRScannerAppsSwitch;
    private SwitchPreference mSchedulerTransactionsSwitch;
    /**
     * These scheduler entries are enabled or disabled by the scheduler switch, and some of them
     * also by the reminder switch.
     */
    private Preference mSchedulerTransactionsSetup;
    private Preference mSchedulerCreateTransactionsTime;
    private SwitchPreference mReminderSwitch;
    private SwitchPreference mShowIncomeChartSwitch;
    private SwitchPreference mReminderVibroSwitch;
    private Preference mSchedulerNotificationSameDay;
    private Preference mSchedulerNotificationBeforeDay;
    private SwitchPreference mAutoCompleteTextsEnableSwitch;
    private Preference mPrefAutoCompleteTexts;
    private Preference mPrefExchangeRateApiKey;
    /**
     * Kept after showBaseCurrencyDialog creates it, so that request code 8 can make the open
     * dialog reload its currencies. It is null until the dialog is first shown, and the result
     * code checks for that.
     */
    private BaseCurrencyDialogFragment mBaseCurrencyDialogFragment = null;
    /**
     * Kept after changeSyncCloudType shows it, so that onResume and the sign-in request codes can
     * pass events on to it. It is null until the first time it is shown, and every use checks for
     * null.
     */
    private SyncCloudTypesEnumDialogFragment mSyncCloudTypesEnumDialogFragment = null;
    private Preference mSyncCloudTypePref;
    private SwitchPreference mSyncCloudAttachmentFilesSwitch;
    private SwitchPreference mSyncCloudManuallySwitch;
    private SwitchPreference mSyncCloudDoNotAskSwitch;
    private Preference mPrefSyncAttachments;
    private Preference mPrefWidgetFontSize;
    private SwitchPreference mShowQRBarcodeButtonSwitch;
    private SwitchPreference mSmallWidgetShowTotalBalanceSwitch;
    private SwitchPreference mWidgetShowAccountTitleSwitch;
    private SwitchPreference mSmallWidgetShowAccountTitleSwitch;
    private SwitchPreference mWidgetRountToIntegerValuesSwitch;
    private SwitchPreference mWidgetShowBalancesSwitch;
    private SwitchPreference mWidgetListAllAccountsBalanceSwitch;
    private Preference mPrefSmsParsingRules;
    private SwitchPreference mPushMessagesSwitch;
    private Preference mPrefThemeType;
    private SwitchPreference mFirstWeekDaySundaySwitch;
    private Preference mPrefFirstDayOfWeek;
    private Preference mPrefFirstDayOfMonth;
    private Preference mPrefLanguage;
    private Preference mPrefSortMode;
    private Preference mPrefArticlesSortMode;
    private Preference mPrefSendErrorLog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference XML, which every findPreference call in onCreate depends on.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * Reference to this fragment, used for setTargetFragment calls inside anonymous listeners.
     * Inside those listeners `this` would mean the listener object, not the fragment.
     */
    private SettingsFragment forCallback = this;
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored password flag every time the screen comes back. After the PIN screen
        // is finished or cancelled, the switch, its icon, the delay list and the fingerprint
        // switch then match what was really saved.
        updatePasswordPrefUI(Settings.get(getContext()).isPasswordProtect());
        // Back from a cloud's sign-in screen, the cloud dialog finishes that sign-in.
        if(!Utils.isNull(mSyncCloudTypesEnumDialogFragment)) {
            mSyncCloudTypesEnumDialogFragment.onTargetResumed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        // Installs the screen's own toolbar as the activity's action bar, with an up arrow and the
        // settings title. Tapping the navigation icon finishes the host activity, not only this
        // fragment.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                ((AppCompatActivity)activity).setSupportActionBar(toolbar);
                ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.menu_settings);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first. In PreferenceFragmentCompat it calls onCreatePreferences,
        // so the preference tree exists before the findPreference calls below.
        super.onCreate(savedInstanceState);

        // Registers the Yandex sign-in launcher before anything else. Activity result launchers
        // generally have to be registered before the host is started, and changeSyncCloudType
        // later passes this launcher to the cloud dialog.
        yandexSignInInit();

        mPrefFirstDayOfWeek = findPreference("map_first_day_of_week");
        // Shows the stored weekday in the title before any click happens.
        updateFirstDayOfWeekUI();
        mPrefFirstDayOfWeek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Picker limited to 1..7, with the weekday titles as labels, opened at the stored
                // value. OK saves the number, rewrites the title and signals a changed result.
                // Cancel does nothing.
                MessageUtils.showPickerTextDialog(R.string.setting_first_day_of_week, R.string.setting_first_day_of_week_hint,
                        1, 7, Settings.get(getContext()).getFirstDayOfWeek(), DateUtils.getWeekdayTitles(), R.drawable.ic_calendar_7, false, getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onCancelPressed() {
                            }
                            @Override
                            public void onOKPressed(Integer value) {
                                Settings.get(getContext()).setFirstDayOfWeek(value);
                                updateFirstDayOfWeekUI();
                                setActivityResultOK();
                            }
                        });
                // Returning false leaves the click unhandled by the framework. The dialog is the
                // only reaction, and the same pattern is used by the other click listeners here.
                return false;
            }
        });

        mPrefFirstDayOfMonth = findPreference("map_first_day_of_month");
        updateFirstDayOfMonthUI();
        mPrefFirstDayOfMonth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The day range stops at 28, so the chosen start day exists in every month,
                // including February in a non-leap year. Choosing 31 would otherwise be impossible
                // to honour in shorter months.
                MessageUtils.showPickerTextDialog(R.string.setting_first_day_of_month, R.string.setting_first_day_of_month_hint,
                        1, 28, Settings.get(getContext()).getFirstDayOfMonth(), null, R.drawable.ic_date, true, getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onCancelPressed() {
                            }
                            @Override
                            public void onOKPressed(Integer value) {
                                Settings.get(getContext()).setFirstDayOfMonth(value);
                                updateFirstDayOfMonthUI();
                                setActivityResultOK();
                            }
                        });
                return false;
            }
        });

        mPrefLanguage = findPreference("map_language");
        updateLanguageUI();
        mPrefLanguage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // After a new language is picked, the screen closes with a result that
                        // asks for a restart, because the texts already on screen still use the
                        // old language.
                        LanguageHelper.selectLanguage(activity, new LanguageHelper.OnCallback() {
                            @Override
                            public void OnCompleted() {
                                setActivityResultOKAndCloseNeedRestart();
                            }
                        });
                    }
                });
                return false;
            }
        });


        mPrefThemeType = findPreference("map_theme_type");
        updateThemeTypeUI();
        mPrefThemeType.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Pro gate: without the pro version only the upgrade dialog appears, and the theme
                // picker is never opened.
                if(!ProtectUtils.isProLegalVersion(getContext())){
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ThemeHelper.selectTheme(activity, new ThemeHelper.OnSelectTheme() {
                            @Override
                            public void onCompleted() {
                                // The new theme is applied to the application first. The activity
                                // is then finished with a restart-needed result, so the caller can
                                // rebuild its screens in that theme.
                                ThemeHelper.updateApplicationTheme(getContext());
                                getAvailableActivity(new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        setActivityResultOKNeedRestart();
                                        activity.finish();
                                    }
                                });
                            }
                        });
                    }
                });
                return false;
            }
        });

        mShowQRBarcodeButtonSwitch = findPreference("map_show_qr_barcode_button_switch");
        // These change listeners return true, so the framework stores the new boolean. Their only
        // extra work is to signal a changed result, or a restart for the swipe direction.
        UIUtils.setOnPreferenceChangeListener(mShowQRBarcodeButtonSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setActivityResultOK();
                return true;
            }
        });

        mSwipeVerticalSwitch = findPreference("map_swipe_vertical_switch");
        UIUtils.setOnPreferenceChangeListener(mSwipeVerticalSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setActivityResultOKNeedRestart();
                return true;
            }
        });

        mShowIncomeChartSwitch = findPreference("map_show_income_chart_switch");
        UIUtils.setOnPreferenceChangeListener(mShowIncomeChartSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setActivityResultOK();
                return true;
            }
        });

        mPrefSortMode = findPreference("map_accounts_sort_mode");
        UIUtils.setOnPreferenceClickListener(mPrefSortMode, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The accounts dialog is built with true and the articles dialog below
                        // with false. Both use the tag "SortMode". Their choices come back as
                        // request codes 202 and 207, which write to different Settings keys.
                        SortModesDialogFragment dialog = new SortModesDialogFragment(true);
                        dialog.setTargetFragment(forCallback, 202);
                        dialog.show(activity.getSupportFragmentManager(), "SortMode");
                    }
                });
                return false;
            }
        });
        // Set after the listener is attached: the summary shows the current mode's title plus the
        // hint text, and the icon shows the mode.
        updateAccountsSortModeUI();

        mPrefArticlesSortMode = findPreference("map_articles_sort_mode");
        UIUtils.setOnPreferenceClickListener(mPrefArticlesSortMode, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        SortModesDialogFragment dialog = new SortModesDialogFragment(false);
                        dialog.setTargetFragment(forCallback, 207);
                        dialog.show(activity.getSupportFragmentManager(), "SortMode");
                    }
                });
                return false;
            }
        });
        updateArticlesSortModeUI();

        mPrefShortcutsCount = findPreference("map_article_shortcuts_count_value");
        // The summary starts as the stored count, for example "5", and is then kept in step by the
        // listener below.
        mPrefShortcutsCount.setSummary(String.valueOf(Settings.get(getContext()).getArticleShortcutsCountValue()));
        mPrefShortcutsCount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the change, so without the pro version the seek bar does
                // not keep the new count.
                if(!ProtectUtils.isProLegalVersion(getContext())){
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }
                // For a SeekBarPreference the new value arrives as an Integer, which is cast to
                // show it as the summary text.
                mPrefShortcutsCount.setSummary(String.valueOf((int)newValue));
                return true;
            }
        });

        final Preference startScreenTotalsRoundSwitch =
                findPreference("map_start_screen_totals_round_to_integer_switch");
        // Rounding of start screen totals only changes what the caller shows, so this listener
        // just signals a changed result and lets the framework keep the boolean.
        UIUtils.setOnPreferenceChangeListener(startScreenTotalsRoundSwitch,
                (preference, newValue) -> {
                    setActivityResultOK();
                    return true;
                });

        final Preference startScreenCategoryDetailsRoundSwitch =
                findPreference("map_start_screen_category_details_round_to_integer_switch");
        UIUtils.setOnPreferenceChangeListener(startScreenCategoryDetailsRoundSwitch,
                (preference, newValue) -> {
                    setActivityResultOK();
                    return true;
                });

        // Same role as forCallback: it gives the anonymous listener a handle to the fragment for
        // setTargetFragment.
        final SettingsFragment thisForCallback = this;
        mPrefWidgetFontSize = findPreference("map_widget_font_size");
        mPrefWidgetFontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        FontDialogFragment fontDialogFragment = new FontDialogFragment();
                        Bundle bundleFont = new Bundle();
                        // The current widget font size goes in under "FontSize". Case 205 in
                        // onActivityResult reads the chosen size back under the same key.
                        bundleFont.putSerializable("FontSize", Settings.get(getContext()).getWidgetFontSize());
                        fontDialogFragment.setArguments(bundleFont);
                        fontDialogFragment.setTargetFragment(thisForCallback, 205);
                        fontDialogFragment.show(activity.getSupportFragmentManager(), "Color");
                    }
                });
                return false;
            }
        });

        // Shared by all six widget switches below: any change forces every widget to redraw, and
        // the change is accepted.
        Preference.OnPreferenceChangeListener widgetPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetHelper.forceUpdateAllWidgets(getContext());
                return true;
            }
        };
        mSmallWidgetShowTotalBalanceSwitch = findPreference("map_small_widget_show_total_balance_switch");
        mWidgetShowAccountTitleSwitch = findPreference("map_widget_show_account_title_switch");
        mSmallWidgetShowAccountTitleSwitch = findPreference("map_small_widget_show_account_title_switch");
        mWidgetShowBalancesSwitch = findPreference("map_widget_show_balances_switch");
        mWidgetRountToIntegerValuesSwitch = findPreference("map_widget_round_to_integer_switch");
        mWidgetListAllAccountsBalanceSwitch = findPreference("map_widget_list_all_accounts_balance_switch");
        UIUtils.setOnPreferenceChangeListener(mSmallWidgetShowTotalBalanceSwitch, widgetPreferenceChangeListener);
        UIUtils.setOnPreferenceChangeListener(mWidgetShowAccountTitleSwitch, widgetPreferenceChangeListener);
        UIUtils.setOnPreferenceChangeListener(mSmallWidgetShowAccountTitleSwitch, widgetPreferenceChangeListener);
        UIUtils.setOnPreferenceChangeListener(mWidgetShowBalancesSwitch, widgetPreferenceChangeListener);
        UIUtils.setOnPreferenceChangeListener(mWidgetRountToIntegerValuesSwitch, widgetPreferenceChangeListener);
        UIUtils.setOnPreferenceChangeListener(mWidgetListAllAccountsBalanceSwitch, widgetPreferenceChangeListener);

        mPrefSmsParsingRules = findPreference("map_sms_parsing_rules");
        UIUtils.setOnPreferenceClickListener(mPrefSmsParsingRules, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opening the rules list first checks the SMS permissions, inside
                // showSmsParsingRulesDialog.
                showSmsParsingRulesDialog();
                return false;
            }
        });

        mPushMessagesSwitch = findPreference("map_push_messages");
        UIUtils.setOnPreferenceChangeListener(mPushMessagesSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(!ProtectUtils.isProLegalVersion(getContext())){
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }
                boolean checked = (boolean)newValue;
                // The flag is also written into Settings directly, so the rest of the app reads
                // the same value as the switch.
                Settings.get(getContext()).setPushNotifications(checked);
                // Only turning the switch on opens the system's notification listener settings,
                // where access has to be granted. Turning it off only stores false.
                if(checked){
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.startActivity(NotificationListener.getIntentNotificationListenerSettings());
                        }
                    });
                }
                return true;
            }
        });

        mSchedulerTransactionsSwitch = findPreference("map_scheduler_transactions");
        UIUtils.setOnPreferenceChangeListener(mSchedulerTransactionsSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean)newValue;
                // On enable, the next posting dates are recalculated before the alarms start, so
                // the alarms are set from fresh dates. On disable, the alarms are stopped.
                if(checked){
                    SchedulerHelper.recalculateSchedulerNextPostingDates(getContext());
                    SchedulerHelper.startSchedulerAlarms(getContext());
                }
                else{
                    SchedulerHelper.stopSchedulerAlarms(getContext());
                }
                // These four fields are assigned further down in onCreate. The listener only runs
                // after a later user change, when all of them are already set.
                mSchedulerTransactionsSetup.setEnabled(checked);
                mSchedulerCreateTransactionsTime.setEnabled(checked);
                mSchedulerNotificationSameDay.setEnabled(checked);
                mSchedulerNotificationBeforeDay.setEnabled(checked);
                return true;
            }
        });

        mSchedulerTransactionsSetup = findPreference("map_scheduler_transactions_setup");
        UIUtils.setOnPreferenceClickListener(mSchedulerTransactionsSetup, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSchedulerTransactionsDialog();
                return false;
            }
        });
        // The setup entry starts enabled only when scheduled transactions are on, matching what
        // the switch listener does later.
        mSchedulerTransactionsSetup.setEnabled(Settings.get(getContext()).isSchedulerTransactions());

        mSchedulerCreateTransactionsTime = findPreference("map_scheduler_create_transactions_time");
        mSchedulerCreateTransactionsTime.setTitle(Settings.get(getContext()).getSchedulerCreateTransactionsTimeFormatted());
        mSchedulerCreateTransactionsTime.setEnabled(Settings.get(getContext()).isSchedulerTransactions());
        mSchedulerCreateTransactionsTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The stored time seeds the 24-hour picker. For example, a stored 09:30 opens
                    // the picker at 9 and 30.
                    final Date date = Settings.get(getContext()).getSchedulerCreateTransactionsTime();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar cal = Calendar.getInstance();
                            // The result is built from a copy of the stored Date with only the
                            // hour and minute replaced. Picking 18:05 after 09:30 keeps the date
                            // part and seconds and gives 18:05. The alarms are then rescheduled
                            // for the new time.
                            cal.setTime(date);
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal.set(Calendar.MINUTE, minute);
                            Settings.get(getContext()).setSchedulerCreateTransactionsTime(cal.getTime());
                            mSchedulerCreateTransactionsTime.setTitle(Settings.get(getContext()).getSchedulerCreateTransactionsTimeFormatted());
                            SchedulerHelper.startSchedulerAlarmsIfPossible(getContext());
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                }
                catch (Exception ex){
                    // A failure while reading the time or building the picker is only logged. No
                    // dialog appears, and the stored time stays unchanged.
                    Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
                }
                return false;
            }
        });

        mReminderSwitch = findPreference("map_reminder_switch");
        UIUtils.setOnPreferenceChangeListener(mReminderSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean)newValue;
                // Saves the reminder flag before startSchedulerAlarmsIfPossible, so the alarms are
                // set up from the new value. It then enables or disables the vibration switch and
                // both notification time entries with it.
                Settings.get(getContext()).setReminder(checked);
                SchedulerHelper.startSchedulerAlarmsIfPossible(getContext());
                mReminderVibroSwitch.setEnabled(checked);
                mSchedulerNotificationSameDay.setEnabled(checked);
                mSchedulerNotificationBeforeDay.setEnabled(checked);
                return true;
            }
        });

        mReminderVibroSwitch = findPreference("map_reminder_vibro_switch");

        mSchedulerNotificationSameDay = findPreference("map_scheduler_notification_time_same_day");
        // The title shows the stored same-day notification time. Picking a time follows the same
        // steps as the creation time picker above.
        mSchedulerNotificationSameDay.setTitle(Settings.get(getContext()).getSchedulerNotificationTimeSameDayFormatted());
        mSchedulerNotificationSameDay.setEnabled(Settings.get(getContext()).isSchedulerTransactions());
        mSchedulerNotificationSameDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    final Date date = Settings.get(getContext()).getSchedulerNotificationTimeSameDay();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal.set(Calendar.MINUTE, minute);
                            Settings.get(getContext()).setSchedulerNotificationTimeSameDay(cal.getTime());
                            mSchedulerNotificationSameDay.setTitle(Settings.get(getContext()).getSchedulerNotificationTimeSameDayFormatted());
                            SchedulerHelper.startSchedulerAlarmsIfPossible(getContext());
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                }
                catch (Exception ex){
                    Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
                }
                return false;
            }
        });

        mSchedulerNotificationBeforeDay = findPreference("map_scheduler_notification_time_before_day");
        // The title shows the stored notification time for the day before. Picking a time follows
        // the same steps as the other two time pickers.
        mSchedulerNotificationBeforeDay.setTitle(Settings.get(getContext()).getSchedulerNotificationTimeBeforeDayFormatted());
        mSchedulerNotificationBeforeDay.setEnabled(Settings.get(getContext()).isSchedulerTransactions());
        mSchedulerNotificationBeforeDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    final Date date = Settings.get(getContext()).getSchedulerNotificationTimeBeforeDay();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal.set(Calendar.MINUTE, minute);
                            Settings.get(getContext()).setSchedulerNotificationTimeBeforeDay(cal.getTime());
                            mSchedulerNotificationBeforeDay.setTitle(Settings.get(getContext()).getSchedulerNotificationTimeBeforeDayFormatted());
                            SchedulerHelper.startSchedulerAlarmsIfPossible(getContext());
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                }
                catch (Exception ex){
                    Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
                }
                return false;
            }
        });

        // These lines run after the scheduler-based setEnabled calls above. For the two
        // notification time entries, the initial enabled state therefore ends up following the
        // reminder flag.
        mReminderVibroSwitch.setEnabled(Settings.get(getContext()).isReminder());
        mSchedulerNotificationSameDay.setEnabled(Settings.get(getContext()).isReminder());
        mSchedulerNotificationBeforeDay.setEnabled(Settings.get(getContext()).isReminder());

        mSyncCloudTypePref = findPreference("map_sync_cloud_type");
        UIUtils.setOnPreferenceClickListener(mSyncCloudTypePref, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                changeSyncCloudType();
                return false;
            }
        });

        mSyncCloudAttachmentFilesSwitch = findPreference("map_sync_cloud_attachment_files_switch");
        mSyncCloudManuallySwitch = findPreference("map_sync_cloud_manually_switch");
        UIUtils.setOnPreferenceChangeListener(mSyncCloudManuallySwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning manual sync on also clears the do-not-ask option, both in the switch and
                // in Settings. updateSyncCloudTypeUI then keeps that option disabled while manual
                // sync is on.
                Settings.get(getContext()).setSyncCloudManually((boolean)newValue);
                if((boolean)newValue) {
                    mSyncCloudDoNotAskSwitch.setChecked(false);
                    Settings.get(getContext()).setSyncCloudDoNotAsk(false);
                }
                updateSyncCloudTypeUI();
                return true;
            }
        });

        mSyncCloudDoNotAskSwitch = findPreference("map_sync_cloud_do_not_ask_switch");

        GoogleDriveCloud.get(getContext()).getLastSignedInAccountTitle();
        // Sets the cloud entry's title, icon and summary, and enables the three sync switches by
        // the stored cloud type.
        updateSyncCloudTypeUI();


        mMultiPhotoAppsSwitch = findPreference("multi_photo_apps_switch");
        UIUtils.setOnPreferenceChangeListener(mMultiPhotoAppsSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The default camera app entry can only be edited while multiple photo apps are
                // off. mPrefPhotoDefaultApp is assigned below, before any user change can call
                // this.
                mPrefPhotoDefaultApp.setEnabled(!((boolean)newValue));
                return true;
            }
        });
        mPrefPhotoDefaultApp = findPreference("photo_default_app");
        UIUtils.setPreferenceEnabled(mPrefPhotoDefaultApp, !Settings.get(getContext()).isMultiPhotoApps());
        UIUtils.setOnPreferenceClickListener(mPrefPhotoDefaultApp, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The list holds the installed camera apps, built from their resolve
                        // infos. The chosen package comes back as request code 70 under
                        // "APP_PACKAGE_NAME".
                        SelectAppDialogFragment selectAppDialogFragment = new SelectAppDialogFragment(
                                PackageUtils.processResolveInfoList(CameraUtils.getCameraAppsResolveInfo(getContext()), getContext()),
                                false, R.string.camera_app_select, R.mipmap.ic_camera_select);
                        selectAppDialogFragment.setTargetFragment(forCallback, 70);
                        selectAppDialogFragment.show(activity.getSupportFragmentManager(), "APP_PACKAGE_NAME");
                    }
                });
                return false;
            }
        });
        // Shows the current default camera app's icon and name, or the generic camera entry if the
        // stored package cannot be resolved.
        updatePhotoDefaultAppUI();


        mMultiQRScannerAppsSwitch = findPreference("multi_qr_scanner_apps_switch");
        UIUtils.setOnPreferenceChangeListener(mMultiQRScannerAppsSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same rule as for the camera: a default QR scanner is only editable while
                // multiple scanner apps are off.
                mPrefQRScannerDefaultApp.setEnabled(!((boolean)newValue));
                return true;
            }
        });
        mPrefQRScannerDefaultApp = findPreference("qr_scanner_default_app");
        UIUtils.setPreferenceEnabled(mPrefQRScannerDefaultApp, !Settings.get(getContext()).isMultiQRScannerApps());
        UIUtils.setOnPreferenceClickListener(mPrefQRScannerDefaultApp, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Its choice comes back as request code 71 under
                        // "QR_SCANNER_APP_PACKAGE_NAME".
                        SelectQRScannerAppDialogFragment selectAppDialogFragment = new SelectQRScannerAppDialogFragment(false);
                        selectAppDialogFragment.setTargetFragment(forCallback, 71);
                        selectAppDialogFragment.show(activity.getSupportFragmentManager(), "QR_SCANNER_APP_PACKAGE_NAME");
                    }
                });
                return false;
            }
        });
        updateQRScannerDefaultAppUI();


        mPasswordSwitch = findPreference("map_show_password_switch");
        UIUtils.setOnPreferenceChangeListener(mPasswordSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(!ProtectUtils.isProLegalVersion(getContext())){
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }
                boolean checked = (boolean)newValue;
                // Turning protection off returns false at once, so the switch stays on while the
                // confirmation is showing. Only OK clears the PIN and secret answer of the current
                // user, saves that user, redraws the switch as off and asks for a restart. Cancel,
                // or no current user, changes nothing.
                if(!checked){ // clear pin
                    MessageUtils.showMessageBox(R.string.clear_pin_confirm_title, R.string.clear_pin_confirm_message,
                            R.string.clear_pin_ok_title, android.R.string.cancel, getContext(), new MessageUtils.onDialogFinished() {
                                @Override
                                public void onCancelPressed() {
                                }
                                @Override
                                public void onOKPressed(String value) {
                                    User user = UserDbHelper.get(getContext()).getCurrentUser();
                                    if(Utils.isNull(user)){
                                        return;
                                    }
                                    user.setPin(StringUtils.EMPTY_STRING);
                                    user.setSecretAnswer(StringUtils.EMPTY_STRING);
                                    UserDbHelper.get(getContext()).update(user);
                                    updatePasswordPrefUI(false);
                                    setActivityResultOKNeedRestart();
                                }
                            });
                    return false;
                }
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Turning protection on starts PIN entry with request code 110. The switch
                        // is shown as on right away and the change is accepted.
                        activity.startActivityForResult(InputPasswordActivity.newIntent(InputPasswordFragment.Modes.INPUT_PIN, activity), 110);
                    }
                });
                updatePasswordPrefUI(checked);
                return true;
            }
        });
        mStayLoggedInDelayList = findPreference("map_stay_logged_in_delay");
        // The delay list is usable only while the password switch is on.
        UIUtils.setPreferenceEnabled(mStayLoggedInDelayList, mPasswordSwitch.isChecked());
        Integer stayLoggedInDelay = Settings.get(getContext()).getStayLoggedInDelay();
        // Summary example: a stored 0 shows the min_0 text, and a stored 15 is formatted as
        // min_format with 15.
        mStayLoggedInDelayList.setSummary(stayLoggedInDelay.equals(0) ?
                getString(R.string.min_0) : getString(R.string.min_format, stayLoggedInDelay));
        mStayLoggedInDelayList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                // The list's entry values must be numeric strings. Integer.parseInt throws a
                // NumberFormatException for anything else.
                Integer stayLoggedInDelay = Integer.parseInt(value);
                Settings.get(getContext()).setStayLoggedInDelay(stayLoggedInDelay);
                mStayLoggedInDelayList.setSummary(stayLoggedInDelay.equals(0) ?
                        getString(R.string.min_0) : getString(R.string.min_format, stayLoggedInDelay));
                mStayLoggedInDelayList.setValue(value);
                // Returning false makes the framework skip its own update. The value is instead
                // stored through Settings and applied to the list with setValue.
                return false;
            }
        });

        mUseFingerPrintSwitch = findPreference("map_use_finger_print_switch");
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                // The listener is attached only once the activity is available. The permission
                // check decides whether the switch flips, and the requested value itself is
                // ignored.
                UIUtils.setOnPreferenceChangeListener(mUseFingerPrintSwitch, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object ignore) {
                        return PermissionsHelper.checkFingerPrintPermissions(activity);
                    }
                });
            }
        });

        mSecureScreenContentSwitch = findPreference("map_secure_screen_content_switch");
        UIUtils.setOnPreferenceChangeListener(mSecureScreenContentSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Secure screen content is only applied after a restart, so the change signals
                // that a restart is needed.
                setActivityResultOKNeedRestart();
                return true;
            }
        });

        mPrefBaseCurrency = findPreference("map_base_currency");
        // The title shows the current base currency. Choosing another one goes through the dialog
        // and request code 200.
        updateBaseCurrencyUI(FinanceHelper.getBaseCurrency(getContext()));
        mPrefBaseCurrency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showBaseCurrencyDialog();
                return false;
            }
        });

        mPrefFNS = findPreference("map_fns");
        updateFNSUI();
        mPrefFNS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If both the FNS phone and password are already filled in, the user must confirm
                // before the settings dialog reopens. Otherwise it opens straight away.
                if(!StringUtils.isNullOrBlank(Settings.get(getContext()).getFNSPhone()) &&
                        !StringUtils.isNullOrBlank(Settings.get(getContext()).getFNSPassword())){
                    MessageUtils.showMessageBox(R.string.fns_settings_exists_title, R.string.fns_settings_exists_message,
                            R.string.fns_settings_exists_button_ok, android.R.string.cancel, R.mipmap.ic_fns, getContext(),
                            new MessageUtils.onDialogFinished() {
                        @Override
                        public void onCancelPressed() {
                        }
                        @Override
                        public void onOKPressed(String value) {
                            runFNSConfigDialog();
                        }
                    });
                }
                else{
                    runFNSConfigDialog();
                }
                return false;
            }
            // Shows the FNS settings dialog with this fragment as target. Its answer comes back as
            // request code 201 and refreshes the title.
            private void runFNSConfigDialog() {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        FNSSettingsDialogFragment fnsSettingsDialogFragment = new FNSSettingsDialogFragment();
                        fnsSettingsDialogFragment.setTargetFragment(forCallback, 201);
                        fnsSettingsDialogFragment.show(activity.getSupportFragmentManager(), "FNSSettings");
                    }
                });
            }
        });

        // The tutorial switch is assigned inside the call. Turning it on marks all six tutorial
        // keys as to be shown again. Turning it off leaves them as they are.
        UIUtils.setOnPreferenceChangeListener(mTutorSwitch = findPreference("map_show_tutorial_switch"),
                new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean)newValue;
                if(checked){
                    setTutorialShow("map_tutorial_main_menu", true);
                    setTutorialShow("map_tutorial_select_account", true);
                    setTutorialShow("map_tutorial_income", true);
                    setTutorialShow("map_tutorial_outcome", true);
                    setTutorialShow("map_tutorial_transaction_list", true);
                    setTutorialShow("map_tutorial_period_type", true);
                }
                return true;
            }
        });

        UIUtils.setOnPreferenceClickListener(mPrefClearBackupData = findPreference("map_clear_backup_data"),
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearBackupFiles();
                return false;
            }
        });

        UIUtils.setOnPreferenceClickListener(findPreference("map_export_csv"), new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportToCSV();
                return false;
            }
        });

        // Opens a file browser with request code 15. Case 15 in onActivityResult asks about the
        // chosen CSV file and imports it.
        UIUtils.setOnPreferenceClickListener(findPreference("map_import_csv"), new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                importFromCSV();
                return false;
            }
        });

        UIUtils.setOnPreferenceClickListener(findPreference("map_example_csv"), new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exampleCSV();
                return false;
            }
        });

        mPrefSyncAttachments = findPreference("map_sync_attachments");
        UIUtils.setOnPreferenceClickListener(mPrefSyncAttachments, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Attachment sync needs the pro version and a confirmation, both checked inside
                // syncAttachments.
                syncAttachments();
                return false;
            }
        });

        mPrefClearData = findPreference("map_clear_data");
        UIUtils.setOnPreferenceClickListener(mPrefClearData, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearData();
                return false;
            }
        });

        mPrefSendErrorLog = findPreference("map_send_error_log");
        UIUtils.setOnPreferenceClickListener(mPrefSendErrorLog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SystemUtils.sendErrorLog(getContext());
                return false;
            }
        });


        mAutoCompleteTextsEnableSwitch = findPreference("map_auto_complete_texts_enable_switch");
        UIUtils.setOnPreferenceChangeListener(mAutoCompleteTextsEnableSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The edit entry for saved texts follows the enable switch, both on every change
                // and at start.
                updateAutoCompleteTextsPrefUI((boolean)newValue);
                return true;
            }
        });
        mPrefAutoCompleteTexts = findPreference("map_auto_complete_texts_edit");
        UIUtils.setOnPreferenceClickListener(mPrefAutoCompleteTexts, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivity(AutoCompleteTextsListActivity.newIntent(getContext()));
                    }
                });
                return false;
            }
        });
        updateAutoCompleteTextsPrefUI(Settings.get(getContext()).isAutoCompleteTextEnableSwitch());


        mPrefExchangeRateApiKey = findPreference("exchangerate_api_key");
        UIUtils.setOnPreferenceClickListener(mPrefExchangeRateApiKey, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The input dialog is prefilled with the stored API key. OK saves whatever was
                // typed, even an empty string, and updateExchangeRatePrefUI then shows the "none"
                // title for a blank key.
                MessageUtils.showInputTextDialog(R.string.exchangerate_api_key_title_hint, Settings.get(getContext()).getExchangerateAPIKey(),
                        0, getContext(), R.mipmap.ic_edit_gray, new MessageUtils.onDialogFinished() {
                            @Override
                            public void onCancelPressed() {
                            }
                            @Override
                            public void onOKPressed(String value) {
                                Settings.get(getContext()).setExchangerateAPIKey(value);
                                updateExchangeRatePrefUI();
                            }
                        });
                return false;
            }
        });
        updateExchangeRatePrefUI();

    }

    /**
     * The title is two lines: the setting's label, then the theme in use. Nothing happens if the
     * preference or the context is missing.
     */
    private void updateThemeTypeUI() {
        if(Utils.isNull(mPrefThemeType) || Utils.isNull(getContext())){
            return;
        }
        mPrefThemeType.setTitle(getString(R.string.setting_theme_type_settings)
                + "\n" + ThemeHelper.getCurrentDisplayTheme(getContext()));
    }

    private void updateLanguageUI() {
        if(Utils.isNull(mPrefLanguage) || Utils.isNull(getContext())){
            return;
        }
        mPrefLanguage.setTitle(LanguageUtils.getCurrentDisplayLanguage(getContext()));
    }

    /**
     * The title is the label plus a second line with the weekday for the stored index. The picker
     * above stores a number from 1 to 7.
     */
    private void updateFirstDayOfWeekUI() {
        if(Utils.isNull(mPrefFirstDayOfWeek)){
            return;
        }
        mPrefFirstDayOfWeek.setTitle(getString(R.string.setting_first_day_of_week) +
                String.format("\n%s", DateUtils.getWeekdayTitleByIndex(Settings.get(getContext()).getFirstDayOfWeek())));
    }

    private void updateFirstDayOfMonthUI() {
        if(Utils.isNull(mPrefFirstDayOfMonth)){
            return;
        }
        // Formats the stored day with the default locale, so a stored 15 adds "\n15" under the
        // label.
        mPrefFirstDayOfMonth.setTitle(getString(R.string.setting_first_day_of_month) +
                String.format(Locale.getDefault(), "\n%d", Settings.get(getContext()).getFirstDayOfMonth()));
    }

    private void updatePhotoDefaultAppUI() {
        if(Utils.isNull(mPrefPhotoDefaultApp) || Utils.isNull(getContext())){
            return;
        }
        // The icon and the title both come from the stored package resolved against the camera
        // action. The fallbacks are used when that package cannot be resolved.
        mPrefPhotoDefaultApp.setIcon(getDefaultAppDrawable(Settings.get(getContext()).getPhotoDefaultApp(),
                CAMERA_ACTION, R.drawable.ic_camera));
        mPrefPhotoDefaultApp.setTitle(getDefaultAppTitle(Settings.get(getContext()).getPhotoDefaultApp(), CAMERA_ACTION));
    }

    private void updateQRScannerDefaultAppUI() {
        if(Utils.isNull(mPrefQRScannerDefaultApp) || Utils.isNull(getContext())){
            return;
        }
        // Uses the ZXing scan intent action to resolve the stored scanner package, with the
        // default QR icon as the fallback.
        mPrefQRScannerDefaultApp.setIcon(getDefaultAppDrawable(Settings.get(getContext()).getQRScannerDefaultApp(),
                "com.google.zxing.client.android.SCAN", R.mipmap.ic_qr_default));
        mPrefQRScannerDefaultApp.setTitle(getDefaultAppTitle(Settings.get(getContext()).getQRScannerDefaultApp(), "com.google.zxing.client.android.SCAN"));
    }

    /**
     * Looks up the package for the given action. If it is found, it returns that app's launcher
     * icon from the PackageManager; otherwise it returns the fallback drawable. Without a context
     * it returns null.
     */
    private Drawable getDefaultAppDrawable(String appPackageName, String action, int iconNotFoundResId){
        if(Utils.isNull(getContext())){
            return null;
        }
        ResolveInfo resolveInfo = PackageUtils.getResolveInfoByPackageName(appPackageName, action, getContext());
        if(!Utils.isNull(resolveInfo)){
            return resolveInfo.loadIcon(getContext().getPackageManager());
        }
        else {
            return ContextCompat.getDrawable(getContext(), iconNotFoundResId);
        }
    }

    /**
     * Returns "app label\npackage name" when the package resolves for the action. Otherwise it
     * returns the generic default app title, which is also used for the QR scanner. Without a
     * context it returns null.
     */
    private String getDefaultAppTitle(String appPackageName, String action){
        if(Utils.isNull(getContext())){
            return null;
        }
        ResolveInfo resolveInfo = PackageUtils.getResolveInfoByPackageName(appPackageName, action, getContext());
        if(!Utils.isNull(resolveInfo)){
            return resolveInfo.loadLabel(getContext().getPackageManager()).toString()
                    + "\n" + appPackageName;
        }
        else {
            return getContext().getString(R.string.setting_photo_default_app_title);
        }
    }

    private void updateAutoCompleteTextsPrefUI(boolean enable) {
        UIUtils.setEnabled(mPrefAutoCompleteTexts, enable);
    }

    private void updateExchangeRatePrefUI() {
        // Shows the stored API key itself as the title, or the "none" title when the key is null
        // or blank.
        mPrefExchangeRateApiKey.setTitle(!StringUtils.isNullOrBlank(Settings.get(getContext()).getExchangerateAPIKey()) ? Settings.get(getContext()).getExchangerateAPIKey() : getString(R.string.exchangerate_api_key_title_none));
    }

    /**
     * Opens the cloud type dialog. It needs a context and the pro version, then the storage
     * permission inside the activity callback. Without the storage permission the dialog is not
     * shown.
     */
    private void changeSyncCloudType() {
        if(Utils.isNull(getContext())){
            return;
        }
        if(!ProtectUtils.isProLegalVersion(getContext())){
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        final SettingsFragment thisForCallback = this;
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if(!PermissionsHelper.checkStoragePermissions(activity)) {
                    return;
                }
                // The notification permission check does not stop the flow, so the dialog opens
                // whatever it returns.
                PermissionsHelper.checkNotificationPermissions(activity);
                mSyncCloudTypesEnumDialogFragment = new SyncCloudTypesEnumDialogFragment();
                mSyncCloudTypesEnumDialogFragment.setTargetFragment(thisForCallback, 206);
                // The dialog gets the launcher registered in onCreate, so it can start the Yandex
                // sign-in. It is shown through the parent fragment manager.
                mSyncCloudTypesEnumDialogFragment.setYandexAuthResultLauncher(mYandexAuthResultLauncher);
                mSyncCloudTypesEnumDialogFragment.show(getParentFragmentManager(), "SYNC_CLOUD_TYPE");

            }
        });

    }

    private void updateSyncCloudTypeUI() {
        if(Utils.isNull(mSyncCloudTypePref)){
            return;
        }
        // The "no cloud" title, icon and summary are set first, then replaced whenever a cloud
        // type is stored.
        mSyncCloudTypePref.setTitle(R.string.sync_cloud_type_title_none);
        mSyncCloudTypePref.setIcon(R.mipmap.ic_cloud_none);
        mSyncCloudTypePref.setSummary(R.string.sync_cloud_type_title_hint);
        SyncCloudTypesEnum syncCloudType = Settings.get(getContext()).getSyncCloudType();
        if(!Utils.isNull(syncCloudType)){
            mSyncCloudTypePref.setTitle(SyncCloudTypesEnumHelperUI.getCloudTypeTitleResId(syncCloudType));
            mSyncCloudTypePref.setIcon(SyncCloudTypesEnumHelperUI.getCloudTypeImage(syncCloudType));
            mSyncCloudTypePref.setSummary(SyncCloudTypesEnumHelperUI.getCloudTypeSummaryText(syncCloudType, getContext()));
        }
        // A stored NONE counts like no cloud at all. Example: with a cloud chosen and manual sync
        // on, the attachment and manual switches are enabled but do-not-ask stays disabled.
        boolean isAnyCloud = !Utils.isNull(syncCloudType) && !syncCloudType.equals(SyncCloudTypesEnum.NONE);
        UIUtils.setEnabled(mSyncCloudAttachmentFilesSwitch, isAnyCloud);
        UIUtils.setEnabled(mSyncCloudManuallySwitch, isAnyCloud);
        UIUtils.setEnabled(mSyncCloudDoNotAskSwitch,
                !isAnyCloud ? false :
                (!Settings.get(getContext()).isSyncCloudManually()));
    }

    @Deprecated
    private void updateFNSUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if(Utils.isNull(getContext())){
                    return;
                }
                // Shows the stored phone in the title when FNS is configured, and the "not
                // configured" text otherwise.
                mPrefFNS.setTitle(Settings.get(getContext()).isFNSConfigured() ?
                        getString(R.string.setting_fns_title_configured, Settings.get(getContext()).getFNSPhone()) :
                        getString(R.string.setting_fns_title_not_configured));
                // Rebuilds the title as a span coloured across its full length: the configured
                // colour or the not-configured colour, by the same flag.
                Spannable text = new SpannableString(mPrefFNS.getTitle().toString());
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                        Settings.get(getContext()).isFNSConfigured() ? R.color.configured : R.color.not_configured)),
                        0, text.length(), 0);
                mPrefFNS.setTitle(text);
            }
        });
    }

    /**
     * Applies one protection state to the switch and its lock icon, the delay list and the
     * fingerprint switch. The fingerprint switch is enabled only when protection is on and
     * fingerprints are allowed on the device.
     */
    private void updatePasswordPrefUI(boolean checked) {
        if(Utils.isNull(mPasswordSwitch)){
            return;
        }
        mPasswordSwitch.setChecked(checked);
        mPasswordSwitch.setIcon(checked ? R.mipmap.ic_lock_gray : R.mipmap.ic_unlock);
        mStayLoggedInDelayList.setEnabled(checked);
        mUseFingerPrintSwitch.setEnabled(checked && FingerprintHelper.isFingerPrintAllowed(getContext()));
    }

    private void updateBaseCurrencyUI(LocalCurrency localCurrency) {
        if(Utils.isNull(localCurrency)){
            return;
        }
        // Two lines, the currency ID and then its name with a trailing space, for example "USD\nUS
        // Dollar ".
        mPrefBaseCurrency.setTitle(String.format("%s\n%s ", localCurrency.getID(), localCurrency.getName()));
    }

    private void updateAccountsSortModeUI() {
        // The summary is the sort mode's title, a blank line, and the hint. The icon matches the
        // mode stored under the accounts key.
        mPrefSortMode.setSummary(String.format("%s\n\n%s", 
                getString(ListSortHelper.getSortModeTitleRes(Settings.get(getContext()).getSortMode("map_accounts_sort_mode"))),
                getString(R.string.setting_accounts_sort_mode_hint)));
        mPrefSortMode.setIcon(ListSortHelper.getSortModeIconRes(Settings.get(getContext()).getSortMode("map_accounts_sort_mode")));
    }

    private void updateArticlesSortModeUI() {
        // Same layout as the accounts sort mode, but read from the articles key that case 207
        // writes to.
        mPrefArticlesSortMode.setSummary(String.format("%s\n\n%s",
                getString(ListSortHelper.getSortModeTitleRes(Settings.get(getContext()).getSortMode("map_articles_sort_mode"))),
                getString(R.string.setting_articles_sort_mode_hint)));
        mPrefArticlesSortMode.setIcon(ListSortHelper.getSortModeIconRes(Settings.get(getContext()).getSortMode("map_articles_sort_mode")));
    }

    private void setTutorialShow(String keyTag, boolean value) {
        Settings.get(getContext()).setTutorialShow(keyTag, value);
    }

    private void showBaseCurrencyDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The dialog is kept in the field so request code 8 can reach it. Its choice
                // returns as request code 200.
                mBaseCurrencyDialogFragment = new BaseCurrencyDialogFragment();
                mBaseCurrencyDialogFragment.setTargetFragment(forCallback, 200);
                mBaseCurrencyDialogFragment.show(activity.getSupportFragmentManager(), "BaseCurrency");
            }
        });
    }

    private void showSchedulerTransactionsDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The scheduler list is started by the activity with request code 204.
                activity.startActivityForResult(SchedulerListActivity.newIntent(getContext()),
                        204);
            }
        });
    }

    private void showSmsParsingRulesDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Without the SMS permissions the rules list is not opened.
                if(!PermissionsHelper.checkSmsPermissions(activity)){
                    return;
                }
                activity.startActivityForResult(SmsParsingRuleListActivity.newIntent(getContext()),
                        203);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Any result other than OK returns here, before the switch. Even the default branch's call
        // to super only ever sees OK results.
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        switch (requestCode){
            case 8: {
                if(!Utils.isNull(mBaseCurrencyDialogFragment)) {
                    // Makes the open base currency dialog reload its currencies. Nothing happens
                    // if that dialog was never created.
                    mBaseCurrencyDialogFragment.loadCurrencies();
                }
                break;
            }
            case 200: { // base currency selected
                // Acts only when the "BaseCurrency" key is present. The new currency is read back
                // from FinanceHelper, not from the intent.
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras()) && data.getExtras().containsKey("BaseCurrency")) {
                    updateBaseCurrencyUI(FinanceHelper.getBaseCurrency(getContext()));
                    setActivityResultOK();
                }
                break;
            }
            case 201: { // FNS settings
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras()) && data.getExtras().containsKey("FNSSettings")) {
                    updateFNSUI();
                }
                break;
            }
            case 110: { // PIN entered
                // Once a PIN is set, the session is marked unlocked, secure screen content is
                // switched on and stored, and a restart is requested.
                SecuredSingleFragmentActivity.setUnlocked();
                Settings.get(getContext()).setSecureScreenContent(true);
                mSecureScreenContentSwitch.setChecked(true);
                setActivityResultOKNeedRestart();
                break;
            }
            case 70: { // camera app selected
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())) {
                    if (data.getExtras().containsKey("APP_PACKAGE_NAME")) {
                        String appPackageName = data.getExtras().getString("APP_PACKAGE_NAME");
                        // Saving as default also turns multiple photo apps off. Either way the
                        // chosen package is stored and shown.
                        if (data.getExtras().containsKey("SAVE_AS_DEFAULT") &&
                                data.getExtras().getBoolean("SAVE_AS_DEFAULT")) {
                            Settings.get(getContext()).setPhotoDefaultApp(appPackageName);
                            Settings.get(getContext()).setMultiPhotoApps(false);
                        }
                        Settings.get(getContext()).setPhotoDefaultApp(appPackageName);
                        updatePhotoDefaultAppUI();
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                setActivityResultOK();
                            }
                        });
                    }
                }
                break;
            }
            case 71: { // QR scanner app selected
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                        && data.getExtras().containsKey("QR_SCANNER_APP_PACKAGE_NAME")) {
                    // The chosen scanner package is stored as given, the entry is refreshed and a
                    // changed result is signalled.
                    String qrScannerAppPackageName = data.getExtras().getString("QR_SCANNER_APP_PACKAGE_NAME");
                    Settings.get(getContext()).setQRScannerDefaultApp(qrScannerAppPackageName);
                    updateQRScannerDefaultAppUI();
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            setActivityResultOK();
                        }
                    });
                }
                break;
            }
            case 202: { // accounts sort mode
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                        && data.getExtras().containsKey("SortMode")) {
                    // The sort mode is stored only if the serialized value is not null.
                    Settings.ListSortModes listSortMode = (Settings.ListSortModes)data.getExtras().getSerializable("SortMode");
                    if(!Utils.isNull(listSortMode)){
                        Settings.get(getContext()).setSortMode("map_accounts_sort_mode", listSortMode);
                        updateAccountsSortModeUI();
                        setActivityResultOK();
                    }
                }
                break;
            }
            case 207: { // articles sort mode
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                        && data.getExtras().containsKey("SortMode")) {
                    Settings.ListSortModes listSortMode = (Settings.ListSortModes)data.getExtras().getSerializable("SortMode");
                    if(!Utils.isNull(listSortMode)){
                        Settings.get(getContext()).setSortMode("map_articles_sort_mode", listSortMode);
                        updateArticlesSortModeUI();
                        setActivityResultOK();
                    }
                }
                break;
            }
            case 15: { // CSV file to import
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Asks about the chosen file and imports it. A changed result is signalled
                        // only when the import task reports that it has completed.
                        ServiceFunctions.startCSVImportAsk(data, getContext(), activity, new ServiceFunctions.OnCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                setActivityResultOK();
                            }
                        });
                    }
                });
                break;
            }
            case 205: { // widget font size
                // The pro check is repeated here, so a font size chosen without the pro version is
                // not saved.
                if(!ProtectUtils.isProLegalVersion(getContext())){
                    GetProVersionHelper.showDialog(getContext());
                    break;
                }
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())) {
                    if (data.getExtras().containsKey("FontSize")) {
                        // A font size that is present is saved and all widgets are redrawn at
                        // once.
                        Integer fontSize = (Integer) data.getExtras().getSerializable("FontSize");
                        Settings.get(getContext()).setWidgetFontSize(fontSize);
                        WidgetHelper.forceUpdateAllWidgets(getContext());
                    }
                }
                break;
            }
            case 206: { // cloud type selected
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                        && data.getExtras().containsKey("SYNC_CLOUD_TYPE")) {
                    SyncCloudTypesEnum value = (SyncCloudTypesEnum)data.getExtras().getSerializable("SYNC_CLOUD_TYPE");
                    // A missing or null cloud type stops the case. Otherwise the type is stored,
                    // the entry is redrawn and the first sync setup starts.
                    if(Utils.isNull(value)){
                        break;
                    }
                    Settings.get(getContext()).setSyncCloudType(value);
                    updateSyncCloudTypeUI();
                    initCloudAutoSync();
                }
                break;
            }
            case GoogleDriveCloud.REQUEST_CODE_SIGN_IN:
            case YandexDriveCloud.REQUEST_CODE_YANDEX_SIGN_IN:
            case 420: {
                // Sign-in results from the cloud providers are passed on to the cloud type dialog,
                // which finishes the sign-in.
                if(!Utils.isNull(mSyncCloudTypesEnumDialogFragment)) {
                    mSyncCloudTypesEnumDialogFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            case SyncSourceSelectDialogFragment.REQUEST_SYNC_SOURCE_TYPE: { // sync source selected
                if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                        && data.getExtras().containsKey("EXTRA_SYNC_SOURCE_TYPE")) {
                    // The chosen source type and drive info are copied into a new intent, and the
                    // screen closes with it as an OK result.
                    SyncSourceTypes syncSourceType = (SyncSourceTypes)data.getExtras().getSerializable("EXTRA_SYNC_SOURCE_TYPE");
                    SyncDriveInfo syncDriveInfo = (SyncDriveInfo)data.getExtras().getSerializable("EXTRA_DRIVE_INFO");
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EXTRA_SYNC_SOURCE_TYPE", syncSourceType);
                            bundle.putSerializable("EXTRA_DRIVE_INFO", syncDriveInfo);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setActivityResultOKAndClose(intent);
                        }
                    });
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Runs the sync setup for the stored cloud type, once the storage permission is granted.
     */
    private void initCloudAutoSync() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if(!PermissionsHelper.checkStoragePermissions(activity)) {
                    return;
                }
                CloudBase cloudBase = SyncCloudTypesEnumHelper.getSyncCloudRootObject(getContext());
                initSyncCloud(cloudBase);
            }
        });
    }

    /**
     * Shows a wait spinner, then reads the drive info on a new thread. A null cloud object ends
     * the method before any spinner or thread is started.
     */
    private void initSyncCloud(final CloudBase cloudRootObject) {
        if(Utils.isNull(cloudRootObject)){
            return;
        }

        // A one-element array lets the anonymous classes set and read the spinner, which a local
        // variable they capture would not allow.
        final SpinnerProgress[] spinnerProgress = new SpinnerProgress[1];
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                spinnerProgress[0] = SpinnerProgress.newInstanceAndStart(R.string.wait, activity);
            }
        });
        final SettingsFragment thisForCallback = this;
        // Reading drive info runs off the UI thread. Both paths switch back with
        // runOnUiThread before touching dialogs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Both the last upload and the last download time stamps are reset to 0 before the
                // new cloud's drive info is read.
                Settings.get(getContext()).setSyncCloudLastUploadTimeStamp(0L);
                Settings.get(getContext()).setSyncCloudLastDownloadTimeStamp(0L);

                cloudRootObject.readDriveInfo(new CloudBase.OnGetInfoCallback() {
                    @Override
                    public void onFailed(final String errorDescription) {
                        // If the fragment has lost its context by then, the failure is dropped
                        // without touching the UI.
                        if(Utils.isNull(getContext())){
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSpinner();
                                MessageUtils.showMessageBox(getContext().getString(R.string.cloud_sign_in_error), errorDescription, getContext());
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final SyncDriveInfo syncDriveInfo) {
                        // Yandex, Box and Dropbox call back on their own threads: the dialog is
                        // shown on the UI thread, as in onFailed.
                        if(android.os.Looper.myLooper() != android.os.Looper.getMainLooper()){
                            runOnUiThread(() -> onSuccess(syncDriveInfo));
                            return;
                        }
                        try{
                            // Once on the UI thread, the spinner is stopped before any check, so
                            // it also goes away when the drive info is null or the dialog is
                            // already open.
                            stopSpinner();
                            if(Utils.isNull(syncDriveInfo)){
                                return;
                            }
                            // Prevents a second sync source dialog if one is already on screen.
                            if(SyncSourceSelectDialogFragment.isAlreadyShown(getActivity())){
                                return;
                            }
                            // The source dialog's answer comes back through
                            // REQUEST_SYNC_SOURCE_TYPE in onActivityResult.
                            SyncSourceSelectDialogFragment syncSourceSelectDialogFragment = SyncSourceSelectDialogFragment.newInstance(syncDriveInfo);
                            syncSourceSelectDialogFragment.setTargetFragment(thisForCallback, SyncSourceSelectDialogFragment.REQUEST_SYNC_SOURCE_TYPE);
                            syncSourceSelectDialogFragment.show(getParentFragmentManager(), "EXTRA_SYNC_SOURCE_TYPE");
                        }
                        catch (Exception ex){
                            Log.e(TAG, "Init cloud auto sync error: " + ex.getMessage() + "\n" +  org.apache.sanselan.util.Debug.getStackTrace(ex));
                        }
                    }
                });

            }
            // Stops the spinner only if the activity callback has created it.
            private void stopSpinner() {
                if(!Utils.isNull(spinnerProgress[0])) {
                    spinnerProgress[0].stop();
                }
            }
        });
        thread.start();
    }

    private void exportToCSV() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The export runs on its own thread inside CSVHelper.
                CSVHelper.exportToCSVOnSeparateThread(activity);
            }
        });
    }

    private void exampleCSV() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                CSVHelper.exampleCSV(activity);
            }
        });
    }

    private void importFromCSV() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                AttachmentsHelper.browseAllFiles(activity, 15,false);
            }
        });
    }

    private void syncAttachments() {
        if(Utils.isNull(getContext())){
            return;
        }
        if(!ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        // Syncing attachments on disk happens only after the user confirms, and it is followed by
        // a long toast. The context is checked again when OK is pressed.
        MessageUtils.showMessageBox(R.string.sync_attachments_dialog_title, R.string.sync_attachments_dialog_message,
                R.string.sync_attachments_dialog_ok, android.R.string.cancel, R.drawable.ic_restore_recycle_bin, getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }
                    @Override
                    public void onOKPressed(String value) {
                        if(Utils.isNull(getContext())){
                            return;
                        }
                        FinanceHelperUI.syncAttachmentsOnDisk(getContext());
                        ToastUtils.showToastLong(R.string.sync_attachments_completed, getContext());
                    }
                });
    }

    private void clearData() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Clearing data is passed on with a null callback, so this screen gets no notice
                // when it is done.
                ServiceFunctions.clearData(getContext(), activity, null);
            }
        });
    }

    private void clearBackupFiles(){
        ServiceFunctions.clearBackupFiles(getContext());
    }

/////////////////// YANDEX ////
    private ActivityResultLauncher<YandexAuthLoginOptions> mYandexAuthResultLauncher;
    /**
     * Stores the launcher from YandexAuth.registerResultLauncher. It is called first in onCreate,
     * and changeSyncCloudType hands the launcher to the cloud dialog.
     */
    private void yandexSignInInit(){
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                mYandexAuthResultLauncher = YandexAuth.registerResultLauncher(activity);
            }
        });
    }

    /**
     * Factory for a new settings fragment with no arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

}
