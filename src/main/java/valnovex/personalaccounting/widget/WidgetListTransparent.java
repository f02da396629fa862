/*
 * Binds the list widget base to the transparent list layout, its list view and
 * WidgetServiceTransparent, which supplies the rows.
 */
package valnovex.personalaccounting.widget;

import valnovex.personalaccounting.R;

public class WidgetListTransparent
    extends WidgetListBase {

    /**
     * Key that WidgetHelper uses for forced updates and that serves as this widget's click URI
     * scheme.
     */
    static public final String WIDGET_IDS_KEY = "WidgetListTransparent";

    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    @Override
    protected Class getWidgetServiceClass() {
        return WidgetServiceTransparent.class;
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_list_transparent;
    }

    @Override
    protected int getListViewResId() {
        return R.id.list_view_transparent;
    }

}
