/*
 * Supplies the white list widget's rows by creating ItemsViewsFactoryWhite with the application
 * context and the adapter intent.
 */
package valnovex.personalaccounting.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceWhite
    extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ItemsViewsFactoryWhite(getApplicationContext(), intent));
    }
}
