package valnovex.personalaccounting.simpletooltip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.StringRes;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.utils.Utils;

/**
 * A short text in a bubble under a view.
 */
public class SimpleTooltipUtils {

    /**
     * How long the tooltip stays before it hides by itself.
     */
    private static final long AUTO_HIDE_DELAY_MILLIS = 3000;

    public interface OnTooltipCallback {
        void onClickedInside();
    }

    /**
     * Shows the text under the anchor; it hides after AUTO_HIDE_DELAY_MILLIS, on a tap outside,
     * or on a tap inside, which also reaches the callback (may be null).
     */
    public static void showAutoHide(@StringRes int textResId, View anchor, Context context, final OnTooltipCallback callback) {
        if (Utils.isNullVarArgs(anchor, context))
            return;
        showAutoHide(context.getString(textResId), anchor, context, callback);
    }

    public static void showAutoHide(String text, View anchor, Context context, final OnTooltipCallback callback) {
        if (Utils.isNullVarArgs(anchor, context))
            return;
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.simple_tooltip, null);
        textView.setText(text);
        final PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        textView.setOnClickListener(view -> {
            popupWindow.dismiss();
            if (!Utils.isNull(callback))
                callback.onClickedInside();
        });
        popupWindow.showAsDropDown(anchor);
        textView.postDelayed(() -> {
            if (popupWindow.isShowing())
                popupWindow.dismiss();
        }, AUTO_HIDE_DELAY_MILLIS);
    }
}
