package valnovex.personalaccounting.utils;

import android.view.View;

public class ControlsUIUtils {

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

}
