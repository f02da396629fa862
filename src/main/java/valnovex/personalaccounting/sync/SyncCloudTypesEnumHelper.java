package valnovex.personalaccounting.sync;

import android.content.Context;

import valnovex.personalaccounting.sync.base.CloudBase;

public class SyncCloudTypesEnumHelper {

    /**
     * The client of the cloud chosen in Settings, or null for none and for a cloud whose client is
     * not in this build (no cloud client is in it yet).
     */
    public static CloudBase getSyncCloudRootObject(Context context) {
        return null;
    }

}
