/*
 * Refreshes and lists this app's home-screen widgets through AppWidgetManager.
 * forceUpdateAllWidgets asks each of nine provider classes for its current ids and broadcasts them
 * to that provider under its key, which the provider's onReceive turns into onUpdate.
 * getAllWidgets gathers ids from the six standard and small providers, attaches each stored
 * account and sorts by id. toStringList then turns such a list into display labels.
 */
package valnovex.personalaccounting.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.utils.Utils;

public class WidgetHelper {

    /**
     * The key strings for the six standard and small providers must equal what those providers
     * return from getWidgetIdKeys. Otherwise their onReceive does not recognize the broadcast and
     * passes it to the default handling.
     */
    public static void forceUpdateAllWidgets(Context context) {

        forceUpdateWidget("PersonalAccountingAppWidgetTransparent", WidgetStandardTransparent.class, context);
        forceUpdateWidget("PersonalAccountingAppWidgetBlack", WidgetStandardBlack.class, context);
        forceUpdateWidget("PersonalAccountingAppWidgetWhite", WidgetStandardWhite.class, context);

        forceUpdateWidget("PersonalAccountingAppWidgetTransparentSmall", WidgetSmallTransparent.class, context);
        forceUpdateWidget("PersonalAccountingAppWidgetBlackSmall", WidgetSmallBlack.class, context);
        forceUpdateWidget("PersonalAccountingAppWidgetWhiteSmall", WidgetSmallWhite.class, context);

        forceUpdateWidget(WidgetListTransparent.WIDGET_IDS_KEY, WidgetListTransparent.class, context);
        forceUpdateWidget(WidgetListBlack.WIDGET_IDS_KEY, WidgetListBlack.class, context);
        forceUpdateWidget(WidgetListWhite.WIDGET_IDS_KEY, WidgetListWhite.class, context);
    }

    /**
     * The broadcast is explicit, aimed at the provider class, and carries the ids under
     * widgetIdKeys rather than the standard ids extra. With no placed instances the array is empty
     * and the provider's update loop runs zero times.
     */
    private static void forceUpdateWidget(String widgetIdKeys, Class<?> clazz, Context context) {
        if(Utils.isNull(context))
            return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
        Intent updateIntent = new Intent();
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.setComponent(new ComponentName(context, clazz));
        updateIntent.putExtra(widgetIdKeys, ids);
        context.sendBroadcast(updateIntent);
    }

    public static List<Widget> getAllWidgets(Context context) {
        // Only the six standard and small providers contribute ids; list widgets are not included.
        int ids[] = ArrayUtils.addAll(
                        ArrayUtils.addAll(
                            ArrayUtils.addAll(
                                ArrayUtils.addAll(
                                    ArrayUtils.addAll(
                                            getWidgetIds(WidgetStandardTransparent.class, context),
                                            getWidgetIds(WidgetStandardBlack.class, context)),
                                    getWidgetIds(WidgetStandardWhite.class, context)),
                                getWidgetIds(WidgetSmallTransparent.class, context)),
                            getWidgetIds(WidgetSmallBlack.class, context)),
                        getWidgetIds(WidgetSmallWhite.class, context));
        if(Utils.isNull(ids)) {
            return null;
        }
        List<Widget> list = new ArrayList<>();
        for(int id : ids) {
            // A widget with no stored record or a null account id stays a bare id-only Widget,
            // which toStringList labels with widget_empty.
            Widget widget = new Widget((long) id);
            Widget widgetFromDB = WidgetDbHelper.get(context).getWidgetById(widget.getID());
            if(!Utils.isNull(widgetFromDB) && !Utils.isNull(widgetFromDB.getAccountID())) {
                // As in WidgetBase, the all-accounts id resolves to the template account rather
                // than a stored row.
                if(widgetFromDB.getAccountID().equals(Account.ALL_ACCOUNTS_ID)) {
                    widgetFromDB.setAccount(AccountDbHelper.get(context).getAllAccountsTemplate());
                } else {
                    widgetFromDB.setAccount(AccountDbHelper.get(context).getAccountById(widgetFromDB.getAccountID()));
                }
                widget = widgetFromDB;
            }
            list.add(widget);
        }
        // Sorts ascending by id, so ids 12 and 5 come out as 5 then 12; a null widget or id
        // compares as equal to anything.
        Collections.sort(list, new Comparator<Widget>() {
            @Override
            public int compare(Widget w1, Widget w2) {
                if(Utils.isNull(w1) || Utils.isNull(w2) ||
                   Utils.isNull(w1.getID()) || Utils.isNull(w2.getID())) {
                    return 0;
                }
                return w1.getID().compareTo(w2.getID());
            }
        });
        return list;
    }

    public static int[] getWidgetIds(Class<?> clazz, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
    }

    public static List<String> toStringList(List<Widget> widgets, Context context) {
        List<String> list = new ArrayList<>();
        if(Utils.isNull(widgets)) {
            return list;
        }
        for(Widget widget : widgets) {
            // Each label is the id, a space, then the account name or the widget_empty string, so
            // widget 5 gives 5 followed by its account's name.
            list.add(String.format(Locale.getDefault(),"%d %s", widget.getID(),
                                   !Utils.isNull(widget.getAccount()) ? widget.getAccount().getName() : context.getString(R.string.widget_empty)));
        }
        return list;
    }
}
