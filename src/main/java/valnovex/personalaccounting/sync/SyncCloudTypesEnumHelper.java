/*
 * Looks up the client of the cloud type stored in Settings, which the sync screens use to read,
 * upload and download. The setting is read again on every call, so a cloud chosen later is picked
 * up at the next call.
 */
package valnovex.personalaccounting.sync;

import android.content.Context;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.base.CloudBase;
import valnovex.personalaccounting.sync.box.BoxCloud;
import valnovex.personalaccounting.sync.dropbox.DropboxCloud;
import valnovex.personalaccounting.sync.googledrive.GoogleDriveCloud;
import valnovex.personalaccounting.sync.yandex.YandexDriveCloud;

public class SyncCloudTypesEnumHelper {

    /**
     * The client of the cloud chosen in Settings, or null for none.
     */
    public static CloudBase getSyncCloudRootObject(Context context) {
        SyncCloudTypesEnum type = Settings.get(context).getSyncCloudType();
        if (type == SyncCloudTypesEnum.GOOGLE_DRIVE)
            return GoogleDriveCloud.get(context);
        if (type == SyncCloudTypesEnum.YANDEX_DISK)
            return YandexDriveCloud.get(context);
        if (type == SyncCloudTypesEnum.DROPBOX)
            return DropboxCloud.get(context);
        if (type == SyncCloudTypesEnum.BOX)
            return BoxCloud.get(context);
        // NONE, and any other type not tested above, gives null, and the sync screens then start
        // nothing.
        return null;
    }

}
