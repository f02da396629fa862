package valnovex.personalaccounting.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.others.TotalsHelper;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * Rows of a list widget: the all-accounts row first when Settings asks for it, then one row per
 * account with its balance up to the end of today. A row tap opens the start screen for the
 * account, its minus and plus buttons the expense and income input; WidgetReceiverList reads the
 * int extras the rows fill in.
 */
public abstract class ItemsViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    private final List<Account> mAccounts = new ArrayList<>();

    protected abstract int getTextColor(Context context);

    public ItemsViewsFactoryBase(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    /**
     * Called on every widget refresh (notifyAppWidgetViewDataChanged): the rows are read again.
     */
    @Override
    public void onDataSetChanged() {
        mAccounts.clear();
        if (Settings.get(mContext).isWidgetListAllAccountsBalance())
            mAccounts.add(AccountDbHelper.get(mContext).getAllAccountsTemplate());
        List<Account> accounts = AccountDbHelper.get(mContext).getRegularAccounts();
        if (!Utils.isNull(accounts))
            mAccounts.addAll(accounts);
    }

    @Override
    public void onDestroy() {
        mAccounts.clear();
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_item);
        Account account = mAccounts.get(position);
        int textColor = getTextColor(mContext);
        row.setImageViewBitmap(R.id.account_image_view, EmojiHelper.getBitmapByImageObject(account, mContext));
        row.setTextViewText(R.id.account_title_text_view, account.getName());
        row.setTextColor(R.id.account_title_text_view, textColor);
        // From and to at the end of today: the out-stock is the balance of everything up to now.
        Date dateEnd = DateUtils.resetTimeToDateEnd(Calendar.getInstance().getTime());
        TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(dateEnd, dateEnd, account.getID(), TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, mContext);
        if (!Utils.isNull(totals)) {
            String balance = Settings.get(mContext).isWidgetRoundToIntegerValues() ? totals.getOutStockRounded() : totals.getOutStock();
            row.setTextViewText(R.id.balance_text_view, balance + " " + totals.getCurrency());
        }
        row.setTextColor(R.id.balance_text_view, textColor);

        int accountId = account.getID();
        row.setOnClickFillInIntent(R.id.list_item_frame, new Intent().putExtra("OPEN_ACCOUNT_ID", accountId));
        row.setOnClickFillInIntent(R.id.list_item_minus_button, new Intent().putExtra("OUTCOME_ACCOUNT_ID", accountId));
        row.setOnClickFillInIntent(R.id.list_item_plus_button, new Intent().putExtra("INCOME_ACCOUNT_ID", accountId));
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
