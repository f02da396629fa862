/*
 * The launcher. It updates the theme, starts the welcome until Settings marks it finished, starts
 * the scheduler alarms, and shows the start screen fragment for an optional widget id or account
 * id. onActivityResult starts the welcome again while it is still unfinished, and recreates the
 * activity when the welcome asks for a restart.
 */
package valnovex.personalaccounting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.StartScreenFragment;
import valnovex.personalaccounting.scheduler.SchedulerHelper;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ThemeHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * The launcher: runs the first-run welcome, then shows the current period's totals of an account.
 */
public class StartScreenActivity extends SecuredSingleFragmentActivity {

    /**
     * Widget and account ids are optional extras; the plain newIntent sends neither of them.
     */
    private static final String EXTRA_WIDGET_ID = "WidgetID";
    private static final String EXTRA_ACCOUNT_ID = "AccountID";
    /**
     * Request code that identifies the welcome's result in onActivityResult.
     */
    private static final int REQUEST_WELCOME = 1;

    public static Intent newIntent(Context context) {
        return new Intent(context, StartScreenActivity.class);
    }

    public static Intent newIntent(Long widgetId, Context context) {
        return newIntent(context).putExtra(EXTRA_WIDGET_ID, widgetId);
    }

    public static Intent newIntentByAccountId(int accountId, Context context) {
        return newIntent(context).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place before the activity's
        // content is created.
        ThemeHelper.updateApplicationTheme(this);
        super.onCreate(savedInstanceState);
        // The welcome starts only on a fresh launch, not when the activity is recreated from saved
        // state, so recreation does not open it a second time.
        if (Utils.isNull(savedInstanceState) && !Settings.get(this).isWelcomeFinished())
            startActivityForResult(WelcomeActivity.newIntent(this), REQUEST_WELCOME);
        // This runs on every creation of the activity, recreations included.
        SchedulerHelper.startSchedulerAlarmsIfPossible(this);
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // hasExtra separates an absent id, which becomes null, from a stored 0; the widget id is
        // read as a long and the account id as an int.
        Long widgetId = intent.hasExtra(EXTRA_WIDGET_ID) ? intent.getLongExtra(EXTRA_WIDGET_ID, 0) : null;
        Integer accountId = intent.hasExtra(EXTRA_ACCOUNT_ID) ? intent.getIntExtra(EXTRA_ACCOUNT_ID, 0) : null;
        return StartScreenFragment.newInstance(widgetId, accountId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the welcome is handled; a cancelled welcome leaves the start
        // screen as it is.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_WELCOME)
            return;
        // While the welcome is still unfinished it starts again, so an OK alone does not end it.
        // Once it is finished, a true EXTRA_NEED_RESTART in the result recreates this activity.
        if (!Settings.get(this).isWelcomeFinished())
            startActivityForResult(WelcomeActivity.newIntent(this), REQUEST_WELCOME);
        else if (!Utils.isNull(data) && data.getBooleanExtra(BaseFragment.EXTRA_NEED_RESTART, false))
            recreate();
    }

}
