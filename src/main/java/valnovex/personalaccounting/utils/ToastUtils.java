/*
 * Shows short or long toasts from a string resource or a text; with a null context nothing is
 * shown and no error is raised, so a fragment's possibly-null context can be passed straight in.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastShort(int resId, Context context) {
        if (!Utils.isNull(context))
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(int resId, Context context) {
        if (!Utils.isNull(context))
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showToastLong(String text, Context context) {
        if (!Utils.isNull(context))
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

}
