/*
 * Handles clicks from list widget rows, whose template intent from WidgetListBase targets this
 * receiver. The first matching extra wins, in the order OPEN_ACCOUNT_ID, OUTCOME_ACCOUNT_ID,
 * INCOME_ACCOUNT_ID. These open the start screen, outcome input or income input for that account
 * id, and an intent with none of them opens the plain start screen.
 */
package valnovex.personalaccounting.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnovex.personalaccounting.activity.InputValueIncomeWidgetActivity;
import valnovex.personalaccounting.activity.InputValueOutcomeWidgetActivity;
import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.utils.Utils;

public class WidgetReceiverList
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        if (intent.hasExtra("OPEN_ACCOUNT_ID") &&
            !Utils.isNull(intent.getExtras())) {
            Intent intentOpen = StartScreenActivity.newIntentByAccountId(intent.getExtras().getInt("OPEN_ACCOUNT_ID"), context);
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // clears the task the screen opens into; every branch uses the same flags.
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentOpen);
        } else if (intent.hasExtra("OUTCOME_ACCOUNT_ID") &&
                   !Utils.isNull(intent.getExtras())) {
            Intent intentOpen = InputValueOutcomeWidgetActivity.newIntentByAccountId(intent.getExtras().getInt("OUTCOME_ACCOUNT_ID"), context);
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentOpen);
        } else if (intent.hasExtra("INCOME_ACCOUNT_ID") &&
                   !Utils.isNull(intent.getExtras())) {
            Intent intentOpen = InputValueIncomeWidgetActivity.newIntentByAccountId(intent.getExtras().getInt("INCOME_ACCOUNT_ID"), context);
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentOpen);
        } else {
            Intent intentOpen = StartScreenActivity.newIntent(context);
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentOpen);
        }
    }
}
