/*
 * Checks and requests Android runtime permissions for one activity: hasPermissions stops at the
 * first permission not granted, and requestPermissions asks the system for the whole array only
 * when some are missing.
 */
package valnovex.personalaccounting;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    /**
     * Request code passed with every request, so the activity's permission result callback can
     * match it.
     */
    public static final int PERMISSIONS_REQUEST = 1;

    Activity mActivity;

    public Permissions(Activity activity) {
        mActivity = activity;
    }

    private boolean hasPermisson(String permission) {
        return (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * An empty array yields true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermisson(permission))
                return false;
        }

        return true;
    }

    public void requestPermissions(String[] permissions) {
        if (!hasPermissions(permissions))
            ActivityCompat.requestPermissions(mActivity, permissions, PERMISSIONS_REQUEST);
    }

}
