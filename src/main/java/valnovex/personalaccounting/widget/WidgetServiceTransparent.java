/*
 * Supplies the transparent list widget's rows by creating ItemsViewsFactoryTransparent with the
 * application context and the adapter intent.
 */
package valnovex.personalaccounting.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceTransparent
    extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ItemsViewsFactoryTransparent(getApplicationContext(), intent));
    }
}
