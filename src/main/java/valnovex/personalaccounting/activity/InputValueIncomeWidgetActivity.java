/*
 * Starts the income input from a widget, either by the widget's id or by an account id. The base
 * class turns either one into the account of the input fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import valnovex.personalaccounting.fragment.InputValueFragment;

/**
 * The income input of a widget's plus button or of a list widget row's plus.
 */
public class InputValueIncomeWidgetActivity extends InputValueWidgetActivityBase {

    public static Intent newIntent(Long widgetId, Context context) {
        // The widget id is a Long; the base class looks it up in the Widgets table to find the
        // account.
        return new Intent(context, InputValueIncomeWidgetActivity.class).putExtra(EXTRA_WIDGET_ID, widgetId);
    }

    public static Intent newIntentByAccountId(int accountId, Context context) {
        return new Intent(context, InputValueIncomeWidgetActivity.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    protected InputValueFragment.InputType getInputType() {
        // Fixes the input type to income for both entry points.
        return InputValueFragment.InputType.INCOME;
    }

}
