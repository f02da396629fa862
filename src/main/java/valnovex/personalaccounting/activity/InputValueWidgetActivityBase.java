package valnovex.personalaccounting.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.utils.Utils;

/**
 * The transaction input opened from a widget: for the account of the widget's Widgets row, or for
 * the given account. An unknown account (all accounts) leaves the choice to the input.
 */
public abstract class InputValueWidgetActivityBase extends SecuredSingleFragmentActivity {

    protected static final String EXTRA_WIDGET_ID = "WidgetID";
    protected static final String EXTRA_ACCOUNT_ID = "AccountID";

    protected abstract InputValueFragment.InputType getInputType();

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        Integer accountId = intent.hasExtra(EXTRA_ACCOUNT_ID) ? intent.getIntExtra(EXTRA_ACCOUNT_ID, 0) : null;
        if (intent.hasExtra(EXTRA_WIDGET_ID)) {
            Widget widget = WidgetDbHelper.get(this).getWidgetById(intent.getLongExtra(EXTRA_WIDGET_ID, 0));
            if (!Utils.isNull(widget))
                accountId = widget.getAccountID();
        }
        return InputValueFragment.newInstance(getInputType(), accountId, Calendar.getInstance().getTime(), null, null, null, null);
    }

}
