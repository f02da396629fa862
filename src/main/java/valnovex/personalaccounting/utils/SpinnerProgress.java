/*
 * Shows a non-cancellable dialog with a message and an indeterminate spinner; newInstanceAndStart
 * builds and shows it at once and returns the handle whose stop() closes it.
 */
package valnovex.personalaccounting.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

/**
 * A modal progress dialog with a message, shown until stop() (which may be called from any
 * thread).
 */
public class SpinnerProgress {

    private final AlertDialog mDialog;

    private SpinnerProgress(AlertDialog dialog) {
        mDialog = dialog;
    }

    public static SpinnerProgress newInstanceAndStart(int messageResId, FragmentActivity activity) {
        ProgressBar progressBar = new ProgressBar(activity);
        // Indeterminate, since the bar shows no amount; setCancelable(false) below keeps Back and
        // outside taps from closing the dialog, so only stop() does.
        progressBar.setIndeterminate(true);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        UIUtils.showDialog(dialog);
        return new SpinnerProgress(dialog);
    }

    public void stop() {
        // Dismissing is posted to the main looper, so stop() may run on a worker thread; the
        // isShowing check makes a second stop() do nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDialog.isShowing())
                mDialog.dismiss();
        });
    }

}
