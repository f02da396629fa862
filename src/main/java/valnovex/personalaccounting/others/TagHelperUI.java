package valnovex.personalaccounting.others;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Shows a tag as a coloured chip.
 */
public class TagHelperUI {

    /**
     * The chip shows the tag's name in its colours. A colour that is null or 0 means the default:
     * the one saved in Settings when there is one, else tag_background_default for the background
     * and defaultTextColor for the text.
     */
    public static void updateTagUI(Tag tag, ViewGroup frameView, TextView textView, int defaultTextColor, Context context) {
        if (Utils.isNullVarArgs(tag, frameView, textView, context)) {
            return;
        }
        textView.setText(tag.getName());
        frameView.setBackgroundColor(getColor(tag.getColor(), Settings.get(context).getTagBackgroundColorDefault(),
                ContextCompat.getColor(context, R.color.tag_background_default)));
        textView.setTextColor(getColor(tag.getTextColor(), Settings.get(context).getTagTextColorDefault(), defaultTextColor));
    }

    /**
     * The chip of the tag with that id, in the default text colour; hidden when the slot is
     * empty or the tag is not found.
     */
    public static void updateTagUI(Long tagId, ViewGroup frameView, TextView textView, Context context) {
        Tag tag = Utils.isNull(tagId) ? null : TagDbHelper.get(context).getTagById(tagId);
        UIUtils.setVisibility(frameView, !Utils.isNull(tag));
        updateTagUI(tag, frameView, textView, UIUtils.getDefaultTextColor(context), context);
    }

    /**
     * The names of the tags with those ids, joined by commas; missing tags are left out.
     */
    public static String getTagNames(List<Long> tagIds, Context context) {
        List<String> tagNames = new ArrayList<>();
        if (!Utils.isNull(tagIds)) {
            for (Long tagId : tagIds) {
                Tag tag = TagDbHelper.get(context).getTagById(tagId);
                if (!Utils.isNull(tag))
                    tagNames.add(tag.getName());
            }
        }
        return TextUtils.join(", ", tagNames);
    }

    private static int getColor(Integer color, Integer savedDefaultColor, int defaultColor) {
        if (!Utils.isNull(color) && color != 0) {
            return color;
        }
        if (!Utils.isNull(savedDefaultColor) && savedDefaultColor != 0) {
            return savedDefaultColor;
        }
        return defaultColor;
    }
}
