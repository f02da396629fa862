package valnovex.personalaccounting.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.GetProVersionActivity;
import valnovex.personalaccounting.activity.InputValueIncomeWidgetActivity;
import valnovex.personalaccounting.activity.InputValueOutcomeWidgetActivity;
import valnovex.personalaccounting.activity.SelectAccountActivity;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.PageItemsHolder;

/**
 * Totals widgets, list widgets and their refresh, placed on a home screen as the launcher does.
 */
public class WidgetTest extends AppTestBase {

    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        mWidgets = shadowOf(AppWidgetManager.getInstance(context()));
        // account 2: 100.00 before the current period, 1,000.50 income in it
        Date periodStart = PageItemsHolder.get(context()).getPageItemByDate(new Date()).getDateFrom();
        addTransaction(DbSchema.INCOME, 10000, new Date(periodStart.getTime() - 24 * 3600_000L));
        addTransaction(DbSchema.INCOME, 100050, new Date());
    }

    private void addTransaction(Integer direction, long amount, Date date) {
        Transaction transaction = new Transaction();
        transaction.setDirection(direction);
        transaction.setAccountID(2);
        transaction.setArticleID(DbSchema.INCOME.equals(direction) ? 36 : 14);
        transaction.setPostingDate(date);
        transaction.setAmount(amount);
        transaction.setAmountOriginal(amount);
        TransactionDbHelper.get(context()).insert(transaction);
    }

    /** Binds the widget to the account as the account choice does, and refreshes the widgets. */
    private void bind(int widgetId, int accountId) {
        DbSchemaHelper.get(context()).getOperationDatabase().execSQL("insert or replace into Widgets(id, account_id) values (?, ?)",
                new Object[]{widgetId, accountId});
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return mWidgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    /** The intent of the activity the tap started, or null. */
    private Intent tap(View view) {
        view.performClick();
        idle();
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The account the transaction input opened by the intent has chosen. */
    private static Integer inputAccountId(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(className(intent)).asSubclass(Activity.class);
        Activity input = Robolectric.buildActivity(type, intent).setup().get();
        return ((Account) ((Spinner) input.findViewById(R.id.account_spinner)).getSelectedItem()).getID();
    }

    @Test
    public void standardWidgetShowsEmptyStateThenAccountTotalsAndFollowsNewTransaction() {
        int id = mWidgets.createWidget(WidgetStandardBlack.class, R.layout.widget_standard_black);
        assertEquals(View.VISIBLE, visibility(id, R.id.underground_inner_stub_frame_black));
        assertEquals(View.GONE, visibility(id, R.id.underground_inner_content_frame_black));
        assertEquals(SelectAccountActivity.class.getName(), className(tap(mWidgets.getViewFor(id).findViewById(R.id.add_button_black))));

        bind(id, 2);
        assertEquals(View.GONE, visibility(id, R.id.underground_inner_stub_frame_black));
        assertEquals(View.VISIBLE, visibility(id, R.id.underground_inner_content_frame_black));
        assertEquals("100.00", text(id, R.id.in_stock_amount_text_view));
        assertEquals("1,000.50", text(id, R.id.income_text_view));
        assertEquals("0.00", text(id, R.id.outcome_text_view));
        assertEquals("1,000.50", text(id, R.id.balance_text_view));
        assertEquals("1,100.50", text(id, R.id.out_stock_amount_text_view));

        // a new expense shows after the refresh the app sends, without placing the widget again
        addTransaction(DbSchema.OUTCOME, 25000, new Date());
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
        assertEquals("250.00", text(id, R.id.outcome_text_view));
        assertEquals("750.50", text(id, R.id.balance_text_view));
        assertEquals("850.50", text(id, R.id.out_stock_amount_text_view));
    }

    @Test
    public void smallWidgetShowsOutStockInPlaceOfBalanceWhenSet() {
        int id = mWidgets.createWidget(WidgetSmallWhite.class, R.layout.widget_small_white);
        bind(id, 2);
        assertEquals("1,000.50", text(id, R.id.income_text_view));
        assertEquals("1,000.50", text(id, R.id.balance_text_view));

        Settings.get(context()).setKeyMapSmallWidgetShowTotalBalance(true);
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
        assertEquals("1,100.50", text(id, R.id.balance_text_view));

        // an expense past the stock: the figure shown is negative, so it is red
        addTransaction(DbSchema.OUTCOME, 200000, new Date());
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
        assertEquals("-899.50", text(id, R.id.balance_text_view));
        assertEquals(0xFFFFB3BA, ((TextView) mWidgets.getViewFor(id).findViewById(R.id.balance_text_view)).getCurrentTextColor());
    }

    @Test
    public void listWidgetRowsShowBalancesAndTapsOpenStartAndInputs() throws Exception {
        int id = mWidgets.createWidget(WidgetListBlack.class, R.layout.widget_list_black);
        // A launcher shows the widget inside its host view (list adapters need one) and then asks
        // the provider to draw it.
        new AppWidgetHostView(context()).addView(mWidgets.getViewFor(id));
        mWidgets.getAppWidgetProviderFor(id).onUpdate(context(), AppWidgetManager.getInstance(context()), new int[]{id});
        idle();
        ListView list = mWidgets.getViewFor(id).findViewById(R.id.list_view_black);
        layOut(list, 2000);
        // the all-accounts row, then accounts 1 and 2
        assertEquals(3, list.getChildCount());
        assertEquals(context().getString(R.string.all_accounts), ((TextView) list.getChildAt(0).findViewById(R.id.account_title_text_view)).getText().toString());
        View row = list.getChildAt(2);
        assertEquals("1,100.50 " + AccountDbHelper.get(context()).getAccountById(2).getCurrID(),
                ((TextView) row.findViewById(R.id.balance_text_view)).getText().toString());

        // A host marks the factory's rows as collection items before it applies them, which their
        // taps need; Robolectric's list adapter does not, so the row is marked and applied again.
        ItemsViewsFactoryBlack factory = new ItemsViewsFactoryBlack(context(), new Intent());
        factory.onCreate();
        RemoteViews item = factory.getViewAt(2);
        ReflectionHelpers.callInstanceMethod(item, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                (int) ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
        item.reapply(context(), row);

        Intent income = tap(row.findViewById(R.id.list_item_plus_button));
        assertEquals(InputValueIncomeWidgetActivity.class.getName(), className(income));
        assertEquals(Integer.valueOf(2), inputAccountId(income));
        Intent outcome = tap(row.findViewById(R.id.list_item_minus_button));
        assertEquals(InputValueOutcomeWidgetActivity.class.getName(), className(outcome));
        assertEquals(Integer.valueOf(2), inputAccountId(outcome));

        Settings.get(context()).setWelcomeFinished(true);
        list.performItemClick(row, 2, list.getItemIdAtPosition(2));
        idle();
        Intent start = shadowOf((Application) context()).getNextStartedActivity();
        Activity startScreen = Robolectric.buildActivity(StartScreenActivity.class, start).setup().get();
        assertEquals(AccountDbHelper.get(context()).getAccountById(2).getName(),
                ((TextView) startScreen.findViewById(R.id.account_title_text_view)).getText().toString());
    }

    @Test
    public void plusAndMinusOpenGetProUnpaidAndTheWidgetInputsPaid() throws Exception {
        int id = mWidgets.createWidget(WidgetStandardWhite.class, R.layout.widget_standard_white);
        bind(id, 2);
        assertEquals(GetProVersionActivity.class.getName(), className(tap(mWidgets.getViewFor(id).findViewById(R.id.plus_button_white))));
        assertEquals(GetProVersionActivity.class.getName(), className(tap(mWidgets.getViewFor(id).findViewById(R.id.minus_button_white))));

        setPaid(true);
        WidgetHelper.forceUpdateAllWidgets(context());
        idle();
        Intent income = tap(mWidgets.getViewFor(id).findViewById(R.id.plus_button_white));
        assertEquals(InputValueIncomeWidgetActivity.class.getName(), className(income));
        assertEquals(Integer.valueOf(2), inputAccountId(income));
        assertEquals(InputValueOutcomeWidgetActivity.class.getName(), className(tap(mWidgets.getViewFor(id).findViewById(R.id.minus_button_white))));
    }
}
