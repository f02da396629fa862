/*
 * Binds the list widget base to the black list layout, its list view and WidgetServiceBlack, which
 * supplies the rows.
 */
package valnovex.personalaccounting.widget;

import valnovex.personalaccounting.R;

public class WidgetListBlack
    extends WidgetListBase {

    /**
     * Key that WidgetHelper uses for forced updates and that serves as this widget's click URI
     * scheme.
     */
    static public final String WIDGET_IDS_KEY = "WidgetListBlack";

    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    @Override
    protected Class getWidgetServiceClass() {
        return WidgetServiceBlack.class;
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_list_black;
    }

    @Override
    protected int getListViewResId() {
        return R.id.list_view_black;
    }

}
