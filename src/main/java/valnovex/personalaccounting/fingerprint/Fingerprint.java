/*
 * Starts one fingerprint scan with the system FingerprintManager and reports its outcome to an
 * OnFingerprintCallback. A match calls onTaskCompleted, a finger that does not match calls
 * onTaskFailed with null, and an error calls onTaskFailed with the system's message.
 */
package valnovex.personalaccounting.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * One fingerprint authentication through Android's fingerprint service.
 */
public class Fingerprint {

    private final Context mContext;

    public Fingerprint(Context context) {
        mContext = context;
    }

    public void auth(OnFingerprintCallback callback) {
        // No crypto object, flags 0 and a null handler, so the callbacks run on the main looper;
        // the CancellationSignal is not kept, so this class never cancels the scan.
        FingerprintHelper.getManager(mContext).authenticate(null, new CancellationSignal(), 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onTaskCompleted();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The null message lets the callback tell a finger that did not match
                        // apart from an error.
                        callback.onTaskFailed(null);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onTaskFailed(String.valueOf(errString));
                    }
                }, null);
    }

}
