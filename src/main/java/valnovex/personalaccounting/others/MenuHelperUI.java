package valnovex.personalaccounting.others;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.contextmenu.OnMenuItemClickListener;
import valnovex.personalaccounting.utils.DisplayMetricsUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The popup menus shared by the lists.
 */
public class MenuHelperUI {

    /**
     * The sort modes as a popup at the anchor, moved by the offsets (dp). The listener gets the
     * picked mode's value (Settings.ListSortModes) as the position. The manual drag-and-drop mode
     * is offered only with showManualDragAndDrop.
     */
    public static void showSortModeMenu(View anchor, int xOffsetDp, int yOffsetDp, FragmentActivity activity,
                                        boolean showManualDragAndDrop, OnMenuItemClickListener listener) {
        if (Utils.isNullVarArgs(anchor, activity))
            return;
        showSortModeMenu(anchor, Gravity.START, DisplayMetricsUtils.convertDpToPixel(xOffsetDp),
                DisplayMetricsUtils.convertDpToPixel(yOffsetDp), activity, showManualDragAndDrop, listener);
    }

    /**
     * As above, for a screen without a sort button: the popup opens at the top right corner of
     * the window, moved by the offsets (pixels).
     */
    public static void showSortModeMenu(int xOffsetPx, int yOffsetPx, FragmentActivity activity,
                                        boolean showManualDragAndDrop, OnMenuItemClickListener listener) {
        if (Utils.isNull(activity))
            return;
        showSortModeMenu(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, -xOffsetPx, yOffsetPx,
                activity, showManualDragAndDrop, listener);
    }

    private static void showSortModeMenu(final View anchor, int gravity, int xOffsetPx, int yOffsetPx, FragmentActivity activity,
                                         boolean showManualDragAndDrop, final OnMenuItemClickListener listener) {
        MenuBuilder menuBuilder = new MenuBuilder(activity);
        for (Settings.ListSortModes sortMode : Settings.ListSortModes.values()) {
            if (Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP.equals(sortMode) && !showManualDragAndDrop)
                continue;
            menuBuilder.add(Menu.NONE, sortMode.getValue(), sortMode.getValue(), ListSortHelper.getSortModeTitleRes(sortMode))
                    .setIcon(ListSortHelper.getSortModeIconRes(sortMode));
        }
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!Utils.isNull(listener))
                    listener.onMenuItemClick(anchor, item.getItemId(), false);
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        MenuPopupHelper popup = new MenuPopupHelper(activity, menuBuilder, anchor);
        popup.setForceShowIcon(true);
        popup.setGravity(gravity);
        popup.show(xOffsetPx, yOffsetPx);
    }

}
