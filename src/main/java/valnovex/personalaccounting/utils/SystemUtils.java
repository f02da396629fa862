/*
 * Collects up to the last 500 logcat lines of this process and hands them to a share chooser as
 * plain text, with a subject that starts with the app name.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import valnovex.personalaccounting.R;

public class SystemUtils {

    private static final int ERROR_LOG_LINES = 500;

    /**
     * Offers the app's recent log (or why it could not be read) to a mail or messaging app.
     */
    public static void sendErrorLog(Context context) {
        if (Utils.isNull(context))
            return;
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps what is buffered and exits, -t keeps only the last lines and --pid limits
            // output to this process; reading blocks the calling thread until logcat closes the
            // stream.
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(ERROR_LOG_LINES),
                    "--pid", String.valueOf(Process.myPid())});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null)
                    log.append(line).append('\n');
            }
        } catch (Exception ex) {
            // Any failure is appended to whatever was read so far, so the share still goes out,
            // carrying the error text.
            log.append(ex.toString());
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": " + context.getString(R.string.error_log_subject))
                .putExtra(Intent.EXTRA_TEXT, log.toString());
        // NEW_TASK lets the chooser start from a context that is not an activity.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.setting_send_error_log))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
