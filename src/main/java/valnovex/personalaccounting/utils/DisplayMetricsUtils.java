/*
 * Converts between pixels and dp using the system screen density, scaled against the 160 dpi
 * baseline and rounded to whole numbers.
 */
package valnovex.personalaccounting.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayMetricsUtils {

    public static int convertPixelsToDp(int px) {

        // At 480 dpi the factor is 3, so 30 px gives 10 dp.
        float scaleFactor = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        float dp = px / scaleFactor;

        return Math.round(dp);
    }

    public static int convertDpToPixel(int dp) {

        float scaleFactor = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        float pixels = dp * scaleFactor;

        return Math.round(pixels);
    }

}
