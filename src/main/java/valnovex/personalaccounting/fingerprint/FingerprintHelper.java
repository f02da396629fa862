/*
 * Gives this package the system FingerprintManager and decides whether fingerprint unlock can be
 * offered, checking the permission first and then the manager, the sensor and the enrolled
 * fingers.
 */
package valnovex.personalaccounting.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.utils.Utils;

public class FingerprintHelper {

    /**
     * Package-private. getSystemService can return null where the service is absent, which
     * isFingerPrintAllowed checks for.
     */
    static FingerprintManager getManager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * True when the device has a sensor with an enrolled finger and the app may use it.
     */
    public static boolean isFingerPrintAllowed(Context context) {
        // The permission is checked before any FingerprintManager call, since those calls need
        // USE_FINGERPRINT.
        if (Utils.isNull(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return false;
        FingerprintManager manager = getManager(context);
        return !Utils.isNull(manager) && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

}
