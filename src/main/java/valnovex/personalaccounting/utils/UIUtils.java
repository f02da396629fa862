package valnovex.personalaccounting.utils;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class UIUtils {

    public static final float ALPHA_LEVEL_ENABLED_DEFAULT = 1.0f;
    public static final float ALPHA_LEVEL_DISABLED_DEFAULT = 0.4f;

    public static void setVisibility(View view, boolean visible) {
        if (Utils.isNull(view))
            return;
        // Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
        view.setVisibility( (visible ? View.VISIBLE : View.GONE) );
    }

    public static void setEnabled(View view, boolean enabled) {
        setEnabled(view, enabled, ALPHA_LEVEL_ENABLED_DEFAULT, ALPHA_LEVEL_DISABLED_DEFAULT);
    }

    public static void setEnabled(View view, boolean enabled, float alphaLevelEnabled, float alphaLevelDisabled) {
        if (Utils.isNull(view))
            return;
        view.setEnabled(enabled);
        // Alpha makes the disabled state visible: by default 1.0 when enabled, 0.4 when disabled.
        view.setAlpha( (enabled? alphaLevelEnabled : alphaLevelDisabled) );
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (Utils.isNull(view))
            return;
        view.setOnClickListener(listener);
    }

    public static void setOnLongClickListener(View view, View.OnLongClickListener listener) {
        if (Utils.isNull(view))
            return;
        view.setOnLongClickListener(listener);
    }

    /**
     * Shows the dialog; a dialog whose window is already gone is left alone.
     */
    public static void showDialog(Dialog dialog) {
        if (Utils.isNull(dialog))
            return;
        try {
            dialog.show();
        } catch (Exception ignored) {
            // the activity behind the dialog has finished
        }
    }

    public static void setDialogBackground(Dialog dialog, int colorResId) {
        if (Utils.isNull(dialog) || Utils.isNull(dialog.getWindow()))
            return;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(dialog.getContext(), colorResId)));
    }

    public static void setTextIsSelectable(TextView textView, boolean selectable) {
        if (Utils.isNull(textView))
            return;
        textView.setTextIsSelectable(selectable);
    }

    public static void setMovementMethod(TextView textView, MovementMethod movementMethod) {
        if (Utils.isNull(textView))
            return;
        textView.setMovementMethod(movementMethod);
    }

    /**
     * Gives the view the focus once it is laid out.
     */
    public static void requestFocusDelayed(View view) {
        if (Utils.isNull(view))
            return;
        view.postDelayed(view::requestFocus, 200);
    }

    /**
     * The view's top on the screen, in pixels.
     */
    public static int getViewYPos(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

}
