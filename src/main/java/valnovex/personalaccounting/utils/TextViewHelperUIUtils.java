package valnovex.personalaccounting.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

public class TextViewHelperUIUtils {

    private static final long BLINK_MILLIS = 400;

    /**
     * Marks a field that needs input: its background turns red for a moment, then is restored.
     */
    public static void blinkRedColor(final View view, Context context) {
        if (Utils.isNullVarArgs(view, context))
            return;
        final Drawable background = view.getBackground();
        view.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_light));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackground(background);
            }
        }, BLINK_MILLIS);
    }

}
