package valnovex.personalaccounting.utils;

import android.content.Context;

import java.io.File;

public class EnvironmentUtils {

    /**
     * The app's folder of that name on the shared storage (the internal files folder when there
     * is none); null without a context.
     */
    public static File getExternalStorageDirectory(String objectName, Context context) {
        if (Utils.isNull(context))
            return null;
        File root = context.getExternalFilesDir(null);
        if (Utils.isNull(root))
            root = context.getFilesDir();
        return StringUtils.isNullOrBlank(objectName) ? root : new File(root, objectName);
    }

}
