/*
 * Gives haptic feedback of three fixed lengths, 15, 30 and 400 ms, through the system Vibrator.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibroUtils {

    private static void vibro(Context context, long millis) {
        if (Utils.isNull(context))
            return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Nothing happens when the context is null, the service is missing or the hardware has no
        // vibrator.
        if (!Utils.isNull(vibrator) && vibrator.hasVibrator())
            vibrator.vibrate(millis);
    }

    public static void vibroShort(Context context) {
        vibro(context, 15);
    }

    public static void vibroMedium(Context context) {
        vibro(context, 30);
    }

    public static void vibroVeryLong(Context context) {
        vibro(context, 400);
    }

}
