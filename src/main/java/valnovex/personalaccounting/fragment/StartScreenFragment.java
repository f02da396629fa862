/*
 * Shows the current account's totals for the period that contains today, and leads to the app's
 * other screens through its options menu. onCreate chooses the current account from the arguments,
 * an explicit account first and otherwise the widget's account, and stores it in Settings.
 * updateUI then reads the account back from Settings, so the choice outlasts this fragment.
 * updateUI runs on every resume and after a menu screen returns OK, unless that screen asked for a
 * restart, in which case the activity is recreated.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.AccountListActivity;
import valnovex.personalaccounting.activity.BackupManagerActivity;
import valnovex.personalaccounting.activity.BudgetListActivity;
import valnovex.personalaccounting.activity.CurrencyListActivity;
import valnovex.personalaccounting.activity.SettingsActivity;
import valnovex.personalaccounting.activity.TagListActivity;
import valnovex.personalaccounting.activity.TransactionListActivity;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.others.TotalsHelper;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * The start screen: the current period's totals of the current account, and the menu that leads
 * to the top-level screens.
 */
public class StartScreenFragment extends SyncCloudFragment {

    private static final String ARG_WIDGET_ID = "WidgetID";
    private static final String ARG_ACCOUNT_ID = "AccountID";
    /**
     * One request code for all menu screens, so every OK return from any of them is handled the
     * same way.
     */
    private static final int REQUEST_MENU_SCREEN = 100;

    private ImageView account_image_view;
    private TextView account_title_text_view;
    private TextView period_text_view;
    private TextView in_stock_text_view;
    private TextView income_text_view;
    private TextView outcome_text_view;
    private TextView balance_text_view;
    private TextView out_stock_text_view;

    /**
     * Both are optional and are put into the Bundle only when non-null, so containsKey in onCreate
     * tells whether each was given.
     */
    public static StartScreenFragment newInstance(Long widgetId, Integer accountId) {
        Bundle args = new Bundle();
        if (!Utils.isNull(widgetId))
            args.putLong(ARG_WIDGET_ID, widgetId);
        if (!Utils.isNull(accountId))
            args.putInt(ARG_ACCOUNT_ID, accountId);
        StartScreenFragment fragment = new StartScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu, and so onCreateOptionsMenu, would not be shown for this
        // fragment.
        setHasOptionsMenu(true);
        Bundle args = requireArguments();
        Integer accountId = null;
        // An explicit account ID wins over the widget's account when both are given.
        if (args.containsKey(ARG_ACCOUNT_ID)) {
            accountId = args.getInt(ARG_ACCOUNT_ID);
        } else if (args.containsKey(ARG_WIDGET_ID)) {
            // A widget that is not found leaves accountId null.
            Widget widget = WidgetDbHelper.get(getContext()).getWidgetById(args.getLong(ARG_WIDGET_ID));
            if (!Utils.isNull(widget))
                accountId = widget.getAccountID();
        }
        // With neither an account ID nor a found widget, the account stored earlier in Settings
        // stays current.
        if (!Utils.isNull(accountId))
            Settings.get(getContext()).setCurrentAccount(accountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_screen, container, false);
        account_image_view = view.findViewById(R.id.account_image_view);
        account_title_text_view = view.findViewById(R.id.account_title_text_view);
        period_text_view = view.findViewById(R.id.period_text_view);
        in_stock_text_view = view.findViewById(R.id.in_stock_amount_text_view);
        income_text_view = view.findViewById(R.id.income_text_view);
        outcome_text_view = view.findViewById(R.id.outcome_text_view);
        balance_text_view = view.findViewById(R.id.balance_text_view);
        out_stock_text_view = view.findViewById(R.id.out_stock_amount_text_view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_start_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each item opens its top-level screen; what it changed shows on return (onActivityResult).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_start_screen_accounts_item:
                startActivityForResult(AccountListActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_transactions_item:
                // Opens the transactions of the period that contains the present moment, for the
                // current account, with the other filters left null.
                startActivityForResult(TransactionListActivity.newIntent(PageItemsHolder.get(getContext()).getPageItemByDate(Calendar.getInstance().getTime()),
                        Settings.get(getContext()).getCurrentAccount(), null, null, null, getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_budgets_item:
                startActivityForResult(BudgetListActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_currencies_item:
                startActivityForResult(CurrencyListActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_tags_item:
                startActivityForResult(TagListActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_backups_item:
                startActivityForResult(BackupManagerActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            case R.id.menu_start_screen_settings_item:
                startActivityForResult(SettingsActivity.newIntent(getContext()), REQUEST_MENU_SCREEN);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, and any result other than OK, leave the screen as it
        // is.
        if (requestCode != REQUEST_MENU_SCREEN || resultCode != Activity.RESULT_OK)
            return;
        // A changed language or theme needs the screen built anew.
        if (!Utils.isNull(data) && data.hasExtra(BaseFragment.EXTRA_NEED_RESTART))
            getActivity().recreate();
        else
            updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume also covers changes made while the fragment was not visible.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Returns when the fragment has no context or when onCreateView has not yet bound the
        // views.
        if (Utils.isNull(getContext()) || Utils.isNull(account_title_text_view))
            return;
        Integer accountId = Settings.get(getContext()).getCurrentAccount();
        // The all-accounts ID has no row of its own, so a template account stands for every
        // account.
        Account account = Account.ALL_ACCOUNTS_ID.equals(accountId)
                ? AccountDbHelper.get(getContext()).getAllAccountsTemplate()
                : AccountDbHelper.get(getContext()).getAccountById(accountId);
        // When the stored account is not found, the setting itself is reset to all accounts, so
        // later calls do not keep looking it up.
        if (Utils.isNull(account)) {
            Settings.get(getContext()).setCurrentAccount(Account.ALL_ACCOUNTS_ID);
            account = AccountDbHelper.get(getContext()).getAllAccountsTemplate();
        }
        Date now = Calendar.getInstance().getTime();
        // The period is chosen by the current date, so the figures move to a new period once the
        // date passes into it.
        PageItemContent period = PageItemsHolder.get(getContext()).getPageItemByDate(now);
        TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(),
                account.getID(), TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, getContext());

        account_image_view.setImageBitmap(EmojiHelper.getBitmapByImageObject(account, getContext()));
        account_title_text_view.setText(account.getName());
        period_text_view.setText(period.getPeriodTitle());
        // The rounding setting picks between the rounded and the exact strings for all five
        // figures at once.
        boolean round = Settings.get(getContext()).isStartScreenTotalsRound();
        // The currency follows each amount after a space; an income of "12.50" in "EUR" shows as
        // "12.50 EUR".
        String currency = " " + totals.getCurrency();
        in_stock_text_view.setText((round ? totals.getInStockRounded() : totals.getInStock()) + currency);
        income_text_view.setText((round ? totals.getIncomeRounded() : totals.getIncome()) + currency);
        outcome_text_view.setText((round ? totals.getOutcomeRounded() : totals.getOutcome()) + currency);
        balance_text_view.setText((round ? totals.getBalanceRounded() : totals.getBalance()) + currency);
        out_stock_text_view.setText((round ? totals.getOutStockRounded() : totals.getOutStock()) + currency);
    }

}
