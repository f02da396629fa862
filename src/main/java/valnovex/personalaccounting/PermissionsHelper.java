package valnovex.personalaccounting;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * The app's runtime permission checks. Each returns true when the permissions are granted;
 * otherwise it asks for them (the answer arrives in the activity) and returns false.
 */
public class PermissionsHelper {

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SMS_PERMISSIONS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    private static boolean checkPermissions(Activity activity, String[] permissionNames) {
        Permissions permissions = new Permissions(activity);
        if (permissions.hasPermissions(permissionNames))
            return true;
        permissions.requestPermissions(permissionNames);
        return false;
    }

    /**
     * From Android 13 on, shared storage needs no such permission and this is always true.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;
        return checkPermissions(activity, STORAGE_PERMISSIONS);
    }

    /**
     * The permissions of the app's file jobs (export and import): those of the storage.
     */
    public static boolean checkAppPermissions(Activity activity) {
        return checkStoragePermissions(activity);
    }

    public static boolean checkFingerPrintPermissions(Activity activity) {
        return checkPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT});
    }

    public static boolean checkSmsPermissions(Activity activity) {
        return checkPermissions(activity, SMS_PERMISSIONS);
    }

    /**
     * Before Android 13 notifications need no permission and this is always true.
     */
    public static boolean checkNotificationPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;
        return checkPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
    }

}
