/*
 * Makes bitmaps: text drawn centered on a transparent square, and a bitmap scaled to a given
 * width.
 */
package valnovex.personalaccounting.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {

    /**
     * Draws the text (an emoji) on a transparent square bitmap of the given size.
     */
    public static Bitmap textToBitmap(String text, int sizePx, int textSizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        // Baseline that centers the glyphs vertically: size 100, ascent -40 and descent 10 give 50
        // + 15 = 65.
        float y = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(StringUtils.toString(text), sizePx / 2f, y, paint);
        return bitmap;
    }

    public static Bitmap scaleToFitWidth(Bitmap bitmap, int widthPx) {
        // A zero width returns the input unchanged, avoiding a division by zero.
        if (Utils.isNull(bitmap) || bitmap.getWidth() == 0)
            return bitmap;
        // Keeps the aspect ratio: 200x100 scaled to width 50 gives height 25, and never less than
        // 1.
        int height = Math.round(bitmap.getHeight() * (widthPx / (float) bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, widthPx, Math.max(height, 1), true);
    }

}
