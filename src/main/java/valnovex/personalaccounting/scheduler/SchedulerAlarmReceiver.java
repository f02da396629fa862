/*
 * Turns the scheduler's alarm broadcasts into work according to their action. The create action
 * posts due transactions, the same-day action sends a reminder with 0 days ahead, and the
 * before-day action sends one with 1 day ahead. Any other action is ignored.
 */
package valnovex.personalaccounting.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the scheduler's daily alarms: posts the due transactions, or reminds of the ones due
 * today or tomorrow.
 */
public class SchedulerAlarmReceiver extends BroadcastReceiver {

    /**
     * These strings are the actions SchedulerHelper puts on its alarm intents, and the action is
     * what keeps the three alarms apart.
     */
    public static final String ACTION_CREATE_TRANSACTIONS = "valnovex.personalaccounting.scheduler.CREATE_TRANSACTIONS";
    public static final String ACTION_NOTIFY_SAME_DAY = "valnovex.personalaccounting.scheduler.NOTIFY_SAME_DAY";
    public static final String ACTION_NOTIFY_BEFORE_DAY = "valnovex.personalaccounting.scheduler.NOTIFY_BEFORE_DAY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CREATE_TRANSACTIONS.equals(action))
            SchedulerHelper.postDueSchedulerTransactions(context);
        else if (ACTION_NOTIFY_SAME_DAY.equals(action))
            SchedulerHelper.notifyDueSchedulerTransactions(context, 0);
        else if (ACTION_NOTIFY_BEFORE_DAY.equals(action))
            SchedulerHelper.notifyDueSchedulerTransactions(context, 1);
    }

}
