package valnovex.personalaccounting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.others.TotalsHelper;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * The start screen: the current period's totals of the current account, and the menu that leads
 * to the top-level screens.
 */
public class StartScreenFragment extends SyncCloudFragment {

    private static final String ARG_WIDGET_ID = "WidgetID";
    private static final String ARG_ACCOUNT_ID = "AccountID";

    private ImageView account_image_view;
    private TextView account_title_text_view;
    private TextView period_text_view;
    private TextView in_stock_text_view;
    private TextView income_text_view;
    private TextView outcome_text_view;
    private TextView balance_text_view;
    private TextView out_stock_text_view;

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
        Bundle args = requireArguments();
        Integer accountId = null;
        if (args.containsKey(ARG_ACCOUNT_ID)) {
            accountId = args.getInt(ARG_ACCOUNT_ID);
        } else if (args.containsKey(ARG_WIDGET_ID)) {
            Widget widget = WidgetDbHelper.get(getContext()).getWidgetById(args.getLong(ARG_WIDGET_ID));
            if (!Utils.isNull(widget))
                accountId = widget.getAccountID();
        }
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
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (Utils.isNull(getContext()) || Utils.isNull(account_title_text_view))
            return;
        Integer accountId = Settings.get(getContext()).getCurrentAccount();
        Account account = Account.ALL_ACCOUNTS_ID.equals(accountId)
                ? AccountDbHelper.get(getContext()).getAllAccountsTemplate()
                : AccountDbHelper.get(getContext()).getAccountById(accountId);
        if (Utils.isNull(account)) {
            Settings.get(getContext()).setCurrentAccount(Account.ALL_ACCOUNTS_ID);
            account = AccountDbHelper.get(getContext()).getAllAccountsTemplate();
        }
        Date now = Calendar.getInstance().getTime();
        PageItemContent period = PageItemsHolder.get(getContext()).getPageItemByDate(now);
        TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(),
                account.getID(), TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, getContext());

        account_image_view.setImageBitmap(EmojiHelper.getBitmapByImageObject(account, getContext()));
        account_title_text_view.setText(account.getName());
        period_text_view.setText(period.getPeriodTitle());
        boolean round = Settings.get(getContext()).isStartScreenTotalsRound();
        String currency = " " + totals.getCurrency();
        in_stock_text_view.setText((round ? totals.getInStockRounded() : totals.getInStock()) + currency);
        income_text_view.setText((round ? totals.getIncomeRounded() : totals.getIncome()) + currency);
        outcome_text_view.setText((round ? totals.getOutcomeRounded() : totals.getOutcome()) + currency);
        balance_text_view.setText((round ? totals.getBalanceRounded() : totals.getBalance()) + currency);
        out_stock_text_view.setText((round ? totals.getOutStockRounded() : totals.getOutStock()) + currency);
    }

}
