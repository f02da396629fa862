/*
 * Draws the personal-accounting home-screen widget and sets up its tap targets. Subclasses supply
 * only the layout, the view ids, a key string and a few per-variant settings. A redraw comes
 * either from the platform through onUpdate or from an app broadcast that carries widget ids under
 * the subclass key; onReceive routes that broadcast to onUpdate. For each id, updateAppWidget
 * fills fresh RemoteViews through updateWidgetUI, attaches click intents that depend on the pro
 * check, and pushes the views once. Subclasses may then rewrite the filled views in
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
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Implementation of App Widget functionality.
 */
public abstract class PersonalAccountingAppWidgetBase extends AppWidgetProvider {

    /**
     * Each id is rebuilt on its own, so an empty array changes nothing. onReceive also calls this
     * method for app-triggered refreshes.
     */
    @Override // AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Content is filled before the click targets are attached. Nothing reaches the screen until
     * the final updateAppWidget call.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayout());
        updateWidgetUI(views, appWidgetId, context);

        Uri widgetUri = Uri.withAppendedPath(Uri.parse(getWidgetIdKeys()+"://widget/id/"), String.valueOf(appWidgetId));

        // If the pro check fails, all four tap targets open the same upgrade screen. The account
        // frame gets no handler in that case.
        if (!ProtectUtils.isProLegalVersion(context)) {
            Intent notifyIntent = GetProVersionActivity.newIntent(context);
            notifyIntent.setData(widgetUri);

            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so a tap always
            // carries the extras from this latest update.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                    context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(getMinusButtonId(), notifyPendingIntent);
            views.setOnClickPendingIntent(getPlusButtonId(), notifyPendingIntent);
            views.setOnClickPendingIntent(getFrameId(), notifyPendingIntent);
            views.setOnClickPendingIntent(getAddButtonResId(), notifyPendingIntent);
        } else {
            // add button
            Intent selectAccountActivityIntent = SelectAccountActivity.newIntent((long) appWidgetId, context);
            // The add button and the account frame both open SelectAccountActivity with this
            // widget's id.
            selectAccountActivityIntent.setData(widgetUri);

            PendingIntent selectAccountActivityPendingIntent = PendingIntent.getActivity(
                    context, 0, selectAccountActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(getAddButtonResId(), selectAccountActivityPendingIntent);
            views.setOnClickPendingIntent(getAccountFrameResId(), selectAccountActivityPendingIntent);

            // minus button
            Intent inputValueOutcomeWidgetActivityIntent = InputValueOutcomeWidgetActivity.newIntent((long) appWidgetId, context);
            inputValueOutcomeWidgetActivityIntent.setData(widgetUri);

            // The parent chain declared for StartScreenActivity is placed beneath the outcome
            // entry screen, so back navigation from it follows that chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(StartScreenActivity.class);
            stackBuilder.addNextIntent(inputValueOutcomeWidgetActivityIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(getMinusButtonId(), pendingIntent);

            // plus button
            Intent inputValueIncomeWidgetActivityIntent = InputValueIncomeWidgetActivity.newIntent((long) appWidgetId, context);
            inputValueIncomeWidgetActivityIntent.setData(widgetUri);

            // A fresh builder is needed here; reusing the previous one would stack the outcome
            // screen beneath the income screen.
            stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(StartScreenActivity.class);
            stackBuilder.addNextIntent(inputValueIncomeWidgetActivityIntent);
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(getPlusButtonId(), pendingIntent);

            // start activity
            Intent startScreenActivityIntent = StartScreenActivity.newIntent(Long.valueOf(appWidgetId), context);
            // Tapping the whole frame opens the start screen for this widget id, on the same kind
            // of back stack.
            startScreenActivityIntent.setData(widgetUri);

            stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(StartScreenActivity.class);
            stackBuilder.addNextIntent(startScreenActivityIntent);
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(getFrameId(), pendingIntent);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * App code can force a refresh by sending an int array of widget ids under getWidgetIdKeys().
     * Each variant checks only its own key. All other intents, including the platform's update
     * broadcasts, go to the default dispatch.
     */
    @Override // AppWidgetProvider
    public void onReceive(Context context, Intent intent) {
        // explicit refresh request carrying the widget ids under this widget's key
        if(intent.hasExtra(getWidgetIdKeys())) {
            int[] appWidgetIds = intent.getExtras().getIntArray(getWidgetIdKeys());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Lookups run in dependency order: today's page item, the widget row, its account, then the
     * totals for that page and account. A null at any step returns early.
     */
    private void updateWidgetUI(RemoteViews views, int widgetId, Context context) {
        if( Utils.isNull(views) ) {
            return;
        }

        // Resetting to the stub state first means every early return below leaves a consistent
        // placeholder instead of half-filled content.
        clearWidgetUI(views);

        PageItemsHolder pageItemsHolder = new PageItemsHolder(context);
        PageItemContent pageItem = pageItemsHolder.getPageItemByDate(Calendar.getInstance().getTime());
        if( Utils.isNull(pageItem) ) {
            return;
        }

        Widget widget = WidgetDbHelper.get(context).getWidgetById((long)widgetId);
        if( (Utils.isNull(widget)) || (Utils.isNull(widget.getAccountID())) ) {
            return;
        }

        Account account = null;
        // The all-accounts id maps to a template account, not a stored row, so combined totals go
        // through the same path as a single account.
        if(widget.getAccountID().equals(Account.ALL_ACCOUNTS_ID)) {
            account = AccountDbHelper.get(context).getAllAccountsTemplate();
        } else {
            account = AccountDbHelper.get(context).getAccountById(widget.getAccountID());
        }
        if( Utils.isNull(account) ) {
            return;
        }

        TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(pageItem,
                account.getID(),
                TotalsHelper.ARTICLE_AMOUNTS_NEED_RECALC,
                context);
        if( Utils.isNull(totals) ) {
            return;
        }

        // This point is reached only with complete data. The stub is swapped for the content
        // frame, and the optional frames then follow the settings.
        views.setViewVisibility(getContentFrameResId(),View.VISIBLE);
        views.setViewVisibility(getStubFrameResId(), View.GONE);

        views.setViewVisibility(getAccountFrameResId(), isShowAccountTitle(context)? View.VISIBLE: View.GONE);
        views.setViewVisibility(getTopSubFrameResId(), Settings.get(context).isWidgetShowBalances() ? View.VISIBLE : View.GONE);
        views.setViewVisibility(getBottomSubFrameResId(), Settings.get(context).isWidgetShowBalances() ? View.VISIBLE : View.GONE);

        views.setImageViewResource(R.id.account_image_view, ImageResourceUtils.getImageResourceId(account.getImageResourceId(), context));
        views.setTextViewText(R.id.account_title_text_view, account.getName());

        views.setTextViewText(R.id.in_stock_amount_text_view,  totals.getInStockAmountRounded());
        views.setTextViewText(R.id.income_text_view,  totals.getIncome());
        views.setTextViewText(R.id.outcome_text_view,  totals.getOutcome());
        views.setTextViewText(R.id.balance_text_view,  totals.getBalance());
        views.setTextViewText(R.id.currency_text_view,  totals.getCurrency());
        views.setTextViewText(R.id.out_stock_amount_text_view,  totals.getOutStockAmountRounded());

        // The derived sizes shrink from the chosen size but never go below the minimum. For
        // example, size 14 with minimum 10 gives medium 12, small 8 raised to 10, and currency 6
        // raised to 10.
        int fontSize = Settings.get(context).getWidgetFontSize();
        int minFontSize = Settings.get(context).getWidgetFontSizeMin();
        int fontSizeMed = fontSize-2 >= minFontSize ? fontSize-2 : minFontSize;
        int fontSizeSmall = fontSize-6 >= minFontSize ? fontSize-6 : minFontSize;
        int currencyFontSize = fontSize-8 >= minFontSize ? fontSize-8 : minFontSize;
        views.setTextViewTextSize(R.id.account_title_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSizeSmall);
        views.setTextViewTextSize(R.id.in_stock_amount_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSizeMed);
        views.setTextViewTextSize(R.id.income_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSize);
        views.setTextViewTextSize(R.id.outcome_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSize);
        views.setTextViewTextSize(R.id.balance_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSize);
        views.setTextViewTextSize(R.id.currency_text_view,  TypedValue.COMPLEX_UNIT_SP, currencyFontSize);
        views.setTextViewTextSize(R.id.out_stock_amount_text_view,  TypedValue.COMPLEX_UNIT_SP, fontSizeMed);

        // This runs last, so a subclass override can overwrite anything set above.
        onAfterUpdateTotalsWidgetUI(views, totals, context);
    }

    private void clearWidgetUI(RemoteViews views) {
        if( Utils.isNull(views) ) {
            return;
        }

        views.setViewVisibility(getContentFrameResId(),View.GONE);
        views.setViewVisibility(getStubFrameResId(), View.VISIBLE);

        views.setViewVisibility(getAccountFrameResId(), View.GONE);
    }

    /**
     * This hook is empty by default and is called only after a complete fill.
     */
    protected void onAfterUpdateTotalsWidgetUI(RemoteViews views, TotalsHelper.TotalsDataFormatted totals, Context context) {
    }

    /**
     * This key serves as both the refresh extra's name and the URI scheme of the click intents, so
     * it must differ between variants.
     */
    protected abstract String getWidgetIdKeys();

    protected abstract int getFrameId();

    protected abstract int getTopSubFrameResId();

    protected abstract int getStubFrameResId();

    protected abstract int getPlusButtonId();

    protected abstract int getMinusButtonId();

    protected abstract int getContentFrameResId();

    protected abstract int getBottomSubFrameResId();

    protected abstract int getAddButtonResId();

    protected abstract int getAccountFrameResId();

    /**
     * The value is read on every update, so a settings change shows on the next refresh.
     */
    protected abstract boolean isShowAccountTitle(Context context);

    /**
     * Every id returned by the other getters is applied to views built from this layout.
     */
    protected abstract int getWidgetLayout();

}
