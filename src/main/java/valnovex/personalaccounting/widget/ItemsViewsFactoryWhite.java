/*
 * Gives the rows of the white list widget the text color that UIUtils.getDefaultTextColor returns
 * for the context, rather than a fixed color resource.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;
import android.content.Intent;

import valnovex.personalaccounting.utils.UIUtils;

/**
 * Rows of WidgetListWhite.
 */
public class ItemsViewsFactoryWhite extends ItemsViewsFactoryBase {

    public ItemsViewsFactoryWhite(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getTextColor(Context context) {
        return UIUtils.getDefaultTextColor(context);
    }
}
