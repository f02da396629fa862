package valnovex.personalaccounting.contextmenu;

import android.view.View;

/**
 * A pick in one of the app's popup menus: the view clicked, the item's position and whether the
 * click was a long one.
 */
public interface OnMenuItemClickListener {
    void onMenuItemClick(View view, int position, boolean isLongClick);
}
