/*
 * Supplies the black list widget's rows by creating ItemsViewsFactoryBlack with the application
 * context and the adapter intent.
 */
package valnovex.personalaccounting.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceBlack
    extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ItemsViewsFactoryBlack(getApplicationContext(), intent));
    }
}
