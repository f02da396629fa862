package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.model.ImageEmojiSupporting;

/**
 * Helps in working with emojis.
 */
public class EmojiHelper {

    /**
     * Sizes of emoji bitmaps: the bitmap's side and the text size, in dp.
     */
    public enum EmojiSizeTypes {
        LARGE(80, 64);

        private final int mSizeDp;
        private final int mTextSizeDp;

        EmojiSizeTypes(int sizeDp, int textSizeDp) {
            mSizeDp = sizeDp;
            mTextSizeDp = textSizeDp;
        }
    }

    /**
     * The emoji drawn on a square bitmap of the given size; null for an empty text.
     */
    public static Bitmap getEmojiBitmap(String emoji, EmojiSizeTypes sizeType, Context context) {
        if (StringUtils.isNullOrBlank(emoji) || Utils.isNullVarArgs(sizeType, context)) {
            return null;
        }
        return BitmapUtils.textToBitmap(emoji, DisplayMetricsUtils.convertDpToPixel(sizeType.mSizeDp),
                DisplayMetricsUtils.convertDpToPixel(sizeType.mTextSizeDp));
    }

    /**
     * Returns the object's image (image resource or emoji) as bitmap scaled to required width.
     */
    public static Bitmap getBitmapByImageObjectScaleToFitWidth(ImageEmojiSupporting imageEmojiSupporter, int widthPx, Context context) {
        Bitmap originalBtm = EmojiHelper.getBitmapByImageObject(imageEmojiSupporter, context);
        return BitmapUtils.scaleToFitWidth(originalBtm, widthPx);
    }

    /**
     * Returns an object's image (image resource or emoji) as bitmap.
     */
    public static Bitmap getBitmapByImageObject(ImageEmojiSupporting imageEmojiSupporter, Context context) {
        Bitmap bitmap = null;
        // The emoji branch needs no context, so an emoji bitmap is built even when context is
        // null.
        if (!Utils.isNull(imageEmojiSupporter) && DbSchema.IMAGE_TYPE_EMOJI.equals(imageEmojiSupporter.getImageType())) {
            bitmap = BitmapUtils.textToBitmap(imageEmojiSupporter.getImageEmojiText(), 40, 32);
        }
        else if (!Utils.isNull(context)) {
            // A null object still yields the default image rather than no bitmap.
            int imageResourceId = Utils.isNull(imageEmojiSupporter) ? ImageResourceUtils.getImageDefaultResourceId() : ImageResourceUtils.getImageResourceId(imageEmojiSupporter.getImageResourceId(), context);
            Drawable drawable = ContextCompat.getDrawable(context, imageResourceId);
            // Drawables that are not BitmapDrawable leave the result null, so callers must handle
            // null.
            if (!Utils.isNull(drawable) && (drawable instanceof BitmapDrawable)) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
        }
        return bitmap;
    }

    /**
     * Returns an object's image (image resource or emoji) as drawable.
     */
    public static Drawable getDrawableByImageObject(ImageEmojiSupporting imageEmojiSupporter, int widthDp, Context context) {
        Bitmap bitmap = getBitmapByImageObject(imageEmojiSupporter, context);
        // Context is still checked because the emoji branch can return a bitmap without one.
        if (Utils.isNullVarArgs(bitmap, context)) {
            return null;
        }
        Resources resources = context.getResources();
        // Scaled to a square of widthDp on both sides, whatever the source aspect ratio.
        Bitmap mutableBitmap = Bitmap.createScaledBitmap(
                bitmap, DisplayMetricsUtils.convertDpToPixel(widthDp), DisplayMetricsUtils.convertDpToPixel(widthDp), true);
        return new BitmapDrawable(resources, mutableBitmap);
    }

    /**
     * Set the image object (image resource or emoji) as current image into image view.
     */
    public static void updateImageViewByEmojiSupportObject(ImageView imageView, ImageEmojiSupporting imageEmojiSupporter, int default_img_res_id, Context context) {
        if (Utils.isNull(imageView)) {
            return;
        }
        Bitmap bitmap = EmojiHelper.getBitmapByImageObject(imageEmojiSupporter, context);
        // Null means a non-emoji object with no context, or a resource that is not a bitmap.
        if (Utils.isNull(bitmap)) {
            imageView.setImageResource(default_img_res_id);
        }
        else {
            imageView.setImageBitmap(bitmap);
        }
    }

}
