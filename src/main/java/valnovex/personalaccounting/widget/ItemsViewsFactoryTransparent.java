/*
 * Gives the rows of the transparent list widget white text by overriding getTextColor of
 * ItemsViewsFactoryBase. This is the same color resource the black variant uses, and the
 * constructor only forwards its arguments.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;

/**
 * Rows of WidgetListTransparent.
 */
public class ItemsViewsFactoryTransparent extends ItemsViewsFactoryBase {

    public ItemsViewsFactoryTransparent(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.md_white_1000);
    }
}
