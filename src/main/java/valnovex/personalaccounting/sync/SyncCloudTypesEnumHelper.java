package valnovex.personalaccounting.sync;

import android.content.Context;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.googledrive.GoogleDriveCloud;

public class SyncCloudTypesEnumHelper {

    /**
     * The client of the cloud chosen in Settings, or null for none.
     */
    public static CloudBase getSyncCloudRootObject(Context context) {
        SyncCloudTypesEnum type = Settings.get(context).getSyncCloudType();
        if (type == SyncCloudTypesEnum.GOOGLE_DRIVE)
            return GoogleDriveCloud.get(context);
        return null;
    }

}
