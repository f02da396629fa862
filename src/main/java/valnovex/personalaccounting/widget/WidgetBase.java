/*
 * Renders an account totals widget: each subclass supplies the layout, view ids, broadcast key,
 * account-title visibility and text colors, and this class fills them in. For every requested
 * widget id, updateAppWidget creates fresh RemoteViews and lets updateWidgetUI load the widget's
 * stored account and fill in its totals. It then wires the click targets and pushes the result to
 * AppWidgetManager. updateWidgetUI starts from clearWidgetUI, so any lookup that fails leaves the
 * stub frame showing instead of numbers. Without a passing pro check, the plus, minus and frame
 * views all lead to GetProVersionActivity, and subclasses can extend the rendering through
 * onAfterUpdateTotalsWidgetUI.
 */
package valnovex.personalaccounting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.Date;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.GetProVersionActivity;
import valnovex.personalaccounting.activity.InputValueIncomeWidgetActivity;
import valnovex.personalaccounting.activity.InputValueOutcomeWidgetActivity;
import valnovex.personalaccounting.activity.SelectAccountActivity;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.others.TotalsHelper;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.StringUIUtils;
import valnovex.personalaccounting.utils.Utils;

public abstract class WidgetBase
    extends AppWidgetProvider {

    /**
     * Color for any negative income, outcome or balance amount; it overrides the colors the
     * subclass supplies.
     */
    protected static final int WIDGET_OUTCOME_TEXT_COLOR = -19526; // 0xffffb3ba

    protected abstract String getWidgetIdKeys();
    protected abstract int getWidgetLayout();

    protected abstract int getAccountFrameResId();
    protected abstract int getStubFrameResId();
    protected abstract int getTopSubFrameResId();
    protected abstract int getBottomSubFrameResId();
    protected abstract int getContentFrameResId();
    protected abstract int getPlusButtonId();
    protected abstract int getMinusButtonId();
    protected abstract int getFrameId();
    protected abstract int getAddButtonResId();

    /**
     * Decides whether the account frame with icon and name is shown once totals load;
     * clearWidgetUI hides it first in every case.
     */
    protected abstract boolean isShowAccountTitle(Context context);

    /**
     * Color for a non-negative income amount; getDefaultTextColor covers non-negative outcome and
     * balance amounts.
     */
    protected abstract int getIncomeTextColor(Context context);
    protected abstract int getDefaultTextColor(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast carrying ids under this provider's key, as WidgetHelper.forceUpdateWidget
        // sends, goes straight to onUpdate with those ids. Anything else, including the system's
        // own widget broadcasts, falls through to the default AppWidgetProvider dispatch.
        if(intent.hasExtra(getWidgetIdKeys())) {
            int[] appWidgetIds =
                    intent.getExtras().getIntArray(getWidgetIdKeys());
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each id is rebuilt on its own; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateAppWidget(Context context,
                                 AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        // A new RemoteViews is built on each update, so nothing from an earlier update carries
        // over; the click intents below are set on it before it is sent.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                getWidgetLayout());

        updateWidgetUI(views, appWidgetId, context);

        // The per-widget data URI makes the intents of different widgets unequal, since Intent
        // comparison ignores extras but not data. Without it, all widgets would share one
        // PendingIntent under request code 0, and FLAG_CANCEL_CURRENT would cancel the earlier
        // widgets' intents in favour of the last one's.
        Uri uri = Uri.withAppendedPath(Uri.parse(getWidgetIdKeys() + "://widget/id/"), String.valueOf(appWidgetId));

        // Open select account activity
        Intent pendingIntent = SelectAccountActivity.newIntent((long) appWidgetId, context);
        pendingIntent.setData(uri);
        // The add button and account frame open account selection for this widget id whether or
        // not the pro check passes.
        PendingIntent pendingIntentTitle = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(getAddButtonResId(), pendingIntentTitle);
        views.setOnClickPendingIntent(getAccountFrameResId(), pendingIntentTitle);

        // Without a passing pro check, the minus, plus and frame targets open the pro offer
        // instead of input screens or the start screen.
        if(!ProtectUtils.isProLegalVersion(context)) {
            Intent pendingIntentGetPro = GetProVersionActivity.newIntent(context);
            pendingIntentGetPro.setData(uri);
            PendingIntent intentGetPro = PendingIntent.getActivity(context, 0, pendingIntentGetPro, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(getMinusButtonId(), intentGetPro);
            views.setOnClickPendingIntent(getPlusButtonId(), intentGetPro);
            views.setOnClickPendingIntent(getFrameId(), intentGetPro);

        } else {
            Intent pendingIntentOutcome = InputValueOutcomeWidgetActivity.newIntent((long) appWidgetId, context);
            pendingIntentOutcome.setData(uri);
            // Each pro action is built as a task stack, with the parent chain declared for
            // StartScreenActivity placed below the target activity, so going back leads through
            // that chain. A new builder is created for each action so one stack does not collect
            // the other actions' intents.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(StartScreenActivity.class);
            taskStackBuilder.addNextIntent(pendingIntentOutcome);
            PendingIntent intentOutcome = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(getMinusButtonId(), intentOutcome);

            Intent pendingIntentIncome = InputValueIncomeWidgetActivity.newIntent((long) appWidgetId, context);
            pendingIntentIncome.setData(uri);
            taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(StartScreenActivity.class);
            taskStackBuilder.addNextIntent(pendingIntentIncome);
            PendingIntent intentIncome = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(getPlusButtonId(), intentIncome);

            Intent pendingIntentStart = StartScreenActivity.newIntent((long) appWidgetId, context);
            pendingIntentStart.setData(uri);
            taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(StartScreenActivity.class);
            taskStackBuilder.addNextIntent(pendingIntentStart);
            PendingIntent intentStart = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(getFrameId(), intentStart);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void updateWidgetUI(RemoteViews views, int appWidgetId, Context context) {
        if(Utils.isNull(views))
            return;

        // Resetting to the stub state first means every early return below leaves the stub frame
        // visible and the content frame hidden.
        clearWidgetUI(views);

        // Both bounds start as the end of today. If PageItemsHolder has a page item containing the
        // current time, its start date replaces the lower bound; otherwise the range is only the
        // end of today.
        final Date dateFrom = DateUtils.resetTimeToDateEnd(Calendar.getInstance().getTime());
        final Date dateTo = DateUtils.resetTimeToDateEnd(Calendar.getInstance().getTime());
        PageItemContent pageItem = PageItemsHolder.get(context).getPageItemByDate(Calendar.getInstance().getTime());
        Date date = dateFrom; // default value
        if(!Utils.isNull(pageItem))
            date = pageItem.getDateFrom();
        // Without a stored record for this id, or with a null account id, the widget keeps the
        // stub.
        Widget widget = WidgetDbHelper.get(context).getWidgetById((long) appWidgetId);
        if(Utils.isNull(widget))
            return;
        if(!Utils.isNull(widget.getAccountID())) {
            Account account;
            // The all-accounts id maps to the template account from AccountDbHelper instead of a
            // stored row; a missing account keeps the stub.
            if(widget.getAccountID().equals(Account.ALL_ACCOUNTS_ID)) {
                account = AccountDbHelper.get(context).getAllAccountsTemplate();
            } else {
                account = AccountDbHelper.get(context).getAccountById(widget.getAccountID());
            }
            if(Utils.isNull(account))
                return;
            // Totals are computed from the chosen start date to the end of today for the account's
            // own id; a null result keeps the stub.
            TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(date, dateTo, account.getID(), TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context);
            if(Utils.isNull(totals)) {
                return;
            }
            // The content frame replaces the stub only once totals exist; both sub frames follow
            // the widget-balances setting.
            views.setViewVisibility(getContentFrameResId(), View.VISIBLE);
            views.setViewVisibility(getStubFrameResId(), View.GONE);
            views.setViewVisibility(getAccountFrameResId(), isShowAccountTitle(context) ? View.VISIBLE : View.GONE);
            views.setViewVisibility(getTopSubFrameResId(), Settings.get(context).isWidgetShowBalances() ? View.VISIBLE : View.GONE);
            views.setViewVisibility(getBottomSubFrameResId(), Settings.get(context).isWidgetShowBalances() ? View.VISIBLE : View.GONE);
            views.setImageViewBitmap(R.id.account_image_view, EmojiHelper.getBitmapByImageObject(account, context));
            views.setTextViewText(R.id.account_title_text_view, account.getName());
            views.setTextViewText(R.id.currency_text_view, totals.getCurrency());
            String sInStock = totals.getInStock();
            String sIncome = totals.getIncome();
            String sOutcome = totals.getOutcome();
            String sBalance = totals.getBalance();
            String sOutStock = totals.getOutStock();
            // With rounding enabled, each amount string is replaced by its rounded variant; colors
            // below are chosen from the numeric amounts, not from these strings.
            if(Settings.get(context).isWidgetRoundToIntegerValues()){
                sInStock = totals.getInStockRounded();
                sIncome = totals.getIncomeRounded();
                sOutcome = totals.getOutcomeRounded();
                sBalance = totals.getBalanceRounded();
                sOutStock = totals.getOutStockRounded();
            }
            views.setTextViewText(R.id.in_stock_amount_text_view, sInStock);
            // A negative income is shown in italics with WIDGET_OUTCOME_TEXT_COLOR; outcome
            // follows the same rule, while balance only changes color.
            if(totals.getIncomeAmount() < 0) {
                views.setTextViewText(R.id.income_text_view, StringUIUtils.getItalicFormattedValue(sIncome));
                views.setTextColor(R.id.income_text_view, WIDGET_OUTCOME_TEXT_COLOR);
            } else {
                views.setTextViewText(R.id.income_text_view, sIncome);
                views.setTextColor(R.id.income_text_view, getIncomeTextColor(context));
            }
            if(totals.getOutcomeAmount() < 0) {
                views.setTextViewText(R.id.outcome_text_view, StringUIUtils.getItalicFormattedValue(sOutcome));
                views.setTextColor(R.id.outcome_text_view, WIDGET_OUTCOME_TEXT_COLOR);
            } else {
                views.setTextViewText(R.id.outcome_text_view, sOutcome);
                views.setTextColor(R.id.outcome_text_view, getDefaultTextColor(context));
            }
            views.setTextViewText(R.id.balance_text_view, sBalance);
            views.setTextViewText(R.id.out_stock_amount_text_view, sOutStock);
            views.setTextColor(R.id.balance_text_view, totals.getBalanceAmount() < 0 ? WIDGET_OUTCOME_TEXT_COLOR : getDefaultTextColor(context));

            int fontSize = Settings.get(context).getWidgetFontSize();
            int fontSizeMin = Settings.get(context).getWidgetFontSizeMin();
            // Secondary texts are smaller than the main font but never below the minimum setting.
            // With font size 14 and minimum 10, stock amounts get 12, and both account title and
            // currency get 10 because 8 and 6 are raised to the minimum.
            int stockFontSize = Math.max(fontSize-2, fontSizeMin);
            int accountFontSize = Math.max(fontSize-6, fontSizeMin);
            int currencyFontSize = Math.max(fontSize-8, fontSizeMin);
            views.setTextViewTextSize(R.id.account_title_text_view, TypedValue.COMPLEX_UNIT_SP, accountFontSize);
            views.setTextViewTextSize(R.id.in_stock_amount_text_view, TypedValue.COMPLEX_UNIT_SP, stockFontSize);
            views.setTextViewTextSize(R.id.income_text_view, TypedValue.COMPLEX_UNIT_SP, fontSize);
            views.setTextViewTextSize(R.id.outcome_text_view, TypedValue.COMPLEX_UNIT_SP, fontSize);
            views.setTextViewTextSize(R.id.balance_text_view, TypedValue.COMPLEX_UNIT_SP, fontSize);
            views.setTextViewTextSize(R.id.currency_text_view, TypedValue.COMPLEX_UNIT_SP, currencyFontSize);
            views.setTextViewTextSize(R.id.out_stock_amount_text_view, TypedValue.COMPLEX_UNIT_SP, stockFontSize);

            // Called last and only on the full success path, so overrides adjust views that
            // already hold totals.
            onAfterUpdateTotalsWidgetUI(views, totals, context);
        }
    }

    /**
     * Empty by default; receives the same views and totals just written.
     */
    protected void onAfterUpdateTotalsWidgetUI(RemoteViews views, TotalsHelper.TotalsDataFormatted totals, Context context) {
    }

    /**
     * Puts the widget into its placeholder state; updateWidgetUI reverses these three visibilities
     * only after totals load.
     */
    private void clearWidgetUI(RemoteViews views) {
        if(Utils.isNull(views))
            return;
        views.setViewVisibility(getContentFrameResId(), View.GONE);
        views.setViewVisibility(getStubFrameResId(), View.VISIBLE);
        views.setViewVisibility(getAccountFrameResId(), View.GONE);
    }

}
