/*
 * Shows a dialog telling the user the pro version is needed, from which they can open the screen
 * that presents it.
 */
package valnovex.personalaccounting.others;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.GetProVersionActivity;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The get-pro dialog shown where a job needs the pro version.
 */
public class GetProVersionHelper {

    public static void showDialog(Context context) {
        // A dialog can't be built without a context, so nothing is shown.
        if (Utils.isNull(context))
            return;
        // OK has no listener and only closes the dialog; the neutral button starts
        // GetProVersionActivity with the same context.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.get_pro_title)
                .setMessage(R.string.get_pro_message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.get_pro_version_more, (dialogInterface, which) -> context.startActivity(GetProVersionActivity.newIntent(context)))
                .create();
        UIUtils.showDialog(dialog);
    }

}
