/*
 * Provides a list-style widget whose rows come from a RemoteViewsService chosen by the subclass.
 * Each update binds a fresh adapter intent to the list and tells AppWidgetManager that the list
 * data changed. It also installs one broadcast template so that row clicks reach
 * WidgetReceiverList. Forced updates arrive as in WidgetBase, as id arrays under the subclass key,
 * but null intents, extras or arrays are ignored here.
 */
package valnovex.personalaccounting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import valnovex.personalaccounting.utils.Utils;

public abstract class WidgetListBase
    extends AppWidgetProvider {

    /**
     * Counter mixed into each adapter intent; it increases on every updateWidgetUI call of this
     * instance.
     */
    private int mRandomNumber = 0;

    protected abstract String getWidgetIdKeys();
    protected abstract Class getWidgetServiceClass();

    protected abstract int getWidgetLayout();
    protected abstract int getListViewResId();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!Utils.isNull(intent) && !Utils.isNull(intent.getExtras()) && intent.hasExtra(getWidgetIdKeys())) {
            int[] appWidgetIds =
                    intent.getExtras().getIntArray(getWidgetIdKeys());
            if(!Utils.isNull(appWidgetIds))
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateAppWidget(Context context,
                                 AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                getWidgetLayout());

        updateWidgetUI(views, appWidgetId, context);

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, getListViewResId()); // need for refresh list items

        Uri uri = Uri.withAppendedPath(Uri.parse(getWidgetIdKeys() + "://widget/id/"), String.valueOf(appWidgetId));
        // The template targets WidgetReceiverList, and both its request code and its data carry
        // the widget id, so each widget keeps its own template. FLAG_MUTABLE lets fill-in intents
        // from list rows merge their extras into it.
        Intent pendingIntent = new Intent(context, WidgetReceiverList.class);
        pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pendingIntent.setData(uri);
        // matching intents will be updated
        PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(context, appWidgetId, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(getListViewResId(), pendingIntentTemplate);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void updateWidgetUI(RemoteViews views, int appWidgetId, Context context) {
        if(Utils.isNull(views))
            return;

        Intent service = new Intent(context, getWidgetServiceClass());
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        service.putExtra("random", mRandomNumber);
        // With the counter in the data URI, consecutive updates of the same widget give unequal
        // intents: widget 7 gets random 0 first, then random 1.
        mRandomNumber++;
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(getListViewResId(), service);
    }
}
