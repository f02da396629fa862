/*
 * Maps each Settings.ListSortModes value to its title string and icon drawable, and puts a list's
 * stored mode onto that list's sort button. The two switches list the same modes and send the rest
 * to manual, so a mode's title and icon stay paired.
 */
package valnovex.personalaccounting.others;

import android.content.Context;
import android.widget.ImageButton;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.utils.Utils;

/**
 * Titles and icons of the list sort modes.
 */
public class ListSortHelper {

    /**
     * Any mode not listed, such as SORT_MANUAL_DRAG_AND_DROP, gets the manual title.
     */
    public static int getSortModeTitleRes(Settings.ListSortModes sortMode) {
        switch (sortMode) {
            case SORT_TIMESTAMP:
                return R.string.sort_mode_timestamp;
            case SORT_TIMESTAMP_DESC:
                return R.string.sort_mode_timestamp_desc;
            case SORT_TITLE:
                return R.string.sort_mode_title_asc;
            case SORT_TITLE_DESC:
                return R.string.sort_mode_title_desc;
            case SORT_AMOUNT:
                return R.string.sort_mode_amount;
            case SORT_AMOUNT_DESC:
                return R.string.sort_mode_amount_desc;
            default:
                return R.string.sort_mode_manual;
        }
    }

    /**
     * Same cases as getSortModeTitleRes; any unlisted mode gets the drag-and-drop icon, matching
     * its manual title.
     */
    public static int getSortModeIconRes(Settings.ListSortModes sortMode) {
        switch (sortMode) {
            case SORT_TIMESTAMP:
                return R.drawable.ic_sort_timestamp;
            case SORT_TIMESTAMP_DESC:
                return R.drawable.ic_sort_timestamp_desc;
            case SORT_TITLE:
                return R.drawable.ic_sort_title;
            case SORT_TITLE_DESC:
                return R.drawable.ic_sort_title_desc;
            case SORT_AMOUNT:
                return R.drawable.ic_sort_amount;
            case SORT_AMOUNT_DESC:
                return R.drawable.ic_sort_amount_desc;
            default:
                return R.drawable.ic_sort_manual_drag_and_drop;
        }
    }

    /**
     * Shows the icon of the sort mode stored under the key on the list's sort button.
     */
    public static void updateSortModeUI(ImageButton sortModeButton, String key, Context context) {
        // Without the button or a context there is nothing to update.
        if (Utils.isNullVarArgs(sortModeButton, context))
            return;
        // The mode is read from Settings under the key, so lists that use different keys can show
        // different modes.
        Settings.ListSortModes sortMode = Settings.get(context).getSortMode(key);
        sortModeButton.setImageResource(getSortModeIconRes(sortMode));
        // The title becomes the content description, so accessibility services read out the mode
        // the icon shows.
        sortModeButton.setContentDescription(context.getString(getSortModeTitleRes(sortMode)));
    }

}
