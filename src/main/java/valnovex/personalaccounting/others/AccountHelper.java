package valnovex.personalaccounting.others;

import android.content.Context;

import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class AccountHelper {

    /**
     * Makes the placed widget show the account (Account.ALL_ACCOUNTS_ID for all accounts) and
     * redraws the widgets. Nothing happens without a widget id.
     */
    public static void assignAccountToWidget(Integer accountId, Long widgetId, Context context) {
        if (Utils.isNullVarArgs(widgetId, context))
            return;
        Widget widget = WidgetDbHelper.get(context).getWidgetById(widgetId);
        if (Utils.isNull(widget)) {
            widget = new Widget(widgetId);
            widget.setAccountID(accountId);
            WidgetDbHelper.get(context).insert(widget);
        } else {
            widget.setAccountID(accountId);
            WidgetDbHelper.get(context).update(widget);
        }
        WidgetHelper.forceUpdateAllWidgets(context);
    }

}
