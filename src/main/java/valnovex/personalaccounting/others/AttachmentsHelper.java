package valnovex.personalaccounting.others;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Files picked by the user: transaction attachments, backups to restore, CSV files to import.
 */
public class AttachmentsHelper {

    private static final int THUMBNAIL_SIZE_PX = 128;

    /**
     * Lets the user pick any file; the activity gets its uri back under requestCode. localOnly
     * keeps to files on the device.
     */
    public static void browseAllFiles(FragmentActivity activity, int requestCode, boolean localOnly) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A transaction row's photo frame: shown only when the transaction has attachments, with
     * their count and the first one's picture (the camera icon when it is no readable image);
     * the loading frame stays hidden.
     */
    public static void updatePhotoUI(Transaction transaction, ImageView photoImageView, TextView photoCounterTextView,
                                     ViewGroup photoFrameView, ViewGroup photoLoadingFrame, Context context) {
        int count = Utils.isNull(transaction) ? 0 : ListUtils.size(transaction.getAttachments());
        UIUtils.setVisibility(photoFrameView, count > 0);
        UIUtils.setVisibility(photoLoadingFrame, false);
        UIUtils.setText(photoCounterTextView, String.valueOf(count));
        Bitmap photo = count == 0 ? null : decodeThumbnail(new File(BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context),
                transaction.getAttachments().get(0)));
        if (Utils.isNullVarArgs(photo, photoImageView))
            UIUtils.setImageResource(photoImageView, R.drawable.ic_camera);
        else
            photoImageView.setImageBitmap(photo);
    }

    /**
     * The image of the file scaled down to about the size of a row's frame; null when it can't
     * be read.
     */
    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE_PX);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
