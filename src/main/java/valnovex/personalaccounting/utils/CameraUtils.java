/*
 * Finds the installed activities that answer an image-capture intent, so callers can tell whether
 * a camera app exists before launching one.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.List;

public class CameraUtils {

    /**
     * The activities that can take a photo.
     */
    public static List<ResolveInfo> getCameraAppsResolveInfo(Context context) {
        return context.getPackageManager().queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
    }

}
