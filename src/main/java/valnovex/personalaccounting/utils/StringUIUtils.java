package valnovex.personalaccounting.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Texts with a style, for views that take a CharSequence (RemoteViews included).
 */
public class StringUIUtils {

    /**
     * The value in italics; null stays null.
     */
    public static CharSequence getItalicFormattedValue(String value) {
        if (Utils.isNull(value))
            return null;
        SpannableString text = new SpannableString(value);
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

}
