package valnovex.personalaccounting.others;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Files picked by the user: transaction attachments, backups to restore, CSV files to import.
 */
public class AttachmentsHelper {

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
     * their count and the camera icon; the loading frame stays hidden.
     */
    public static void updatePhotoUI(Transaction transaction, ImageView photoImageView, TextView photoCounterTextView,
                                     ViewGroup photoFrameView, ViewGroup photoLoadingFrame, Context context) {
        int count = Utils.isNull(transaction) ? 0 : ListUtils.size(transaction.getAttachments());
        UIUtils.setVisibility(photoFrameView, count > 0);
        UIUtils.setVisibility(photoLoadingFrame, false);
        UIUtils.setText(photoCounterTextView, String.valueOf(count));
        UIUtils.setImageResource(photoImageView, R.drawable.ic_camera);
    }
}
