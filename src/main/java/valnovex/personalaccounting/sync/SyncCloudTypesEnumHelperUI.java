/*
 * Turns a cloud type into its display title, its icon and a one-line account summary, with the
 * choice dialog and the settings UI as callers. Each switch needs a non-null type, since switching
 * on a null enum throws NullPointerException.
 */
package valnovex.personalaccounting.sync;

import android.content.Context;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.googledrive.GoogleDriveCloud;
import valnovex.personalaccounting.utils.StringUtils;

public class SyncCloudTypesEnumHelperUI {

    public static int getCloudTypeTitleResId(SyncCloudTypesEnum type) {
        switch (type) {
            case GOOGLE_DRIVE:
                return R.string.sync_cloud_google_drive;
            case YANDEX_DISK:
                return R.string.sync_cloud_yandex_disk;
            case DROPBOX:
                return R.string.sync_cloud_dropbox;
            case BOX:
                return R.string.sync_cloud_box;
            // NONE, and any type without its own case, gets the no-cloud title. The icon switch
            // below falls back the same way.
            default:
                return R.string.sync_cloud_type_title_none;
        }
    }

    public static int getCloudTypeImage(SyncCloudTypesEnum type) {
        switch (type) {
            case GOOGLE_DRIVE:
                return R.mipmap.ic_google_drive;
            case YANDEX_DISK:
                return R.mipmap.ic_yandex_disk;
            case DROPBOX:
                return R.mipmap.ic_dropbox;
            case BOX:
                return R.mipmap.ic_box;
            default:
                return R.mipmap.ic_cloud_none;
        }
    }

    /**
     * The account signed in to the cloud, "not signed in", or the hint for no cloud.
     */
    public static String getCloudTypeSummaryText(SyncCloudTypesEnum type, Context context) {
        String accountTitle;
        switch (type) {
            case GOOGLE_DRIVE:
                accountTitle = GoogleDriveCloud.get(context).getLastSignedInAccountTitle();
                break;
            case YANDEX_DISK:
                // No account title is read for Yandex Disk. A non-blank saved token counts as
                // signed in, and the cloud's own title stands in for the account.
                accountTitle = StringUtils.isNullOrBlank(Settings.get(context).getYandexAuthToken()) ? null
                        : context.getString(R.string.sync_cloud_yandex_disk);
                break;
            case DROPBOX:
                accountTitle = Settings.get(context).getDropBoxAccountTitle();
                break;
            case BOX:
                accountTitle = Settings.get(context).getBoxAccountTitle();
                break;
            default:
                // Returns at once, so NONE never reaches the signed-in check below.
                return context.getString(R.string.sync_cloud_type_title_hint);
        }
        // For example, a blank or null Box account title gives the not-signed-in text. A title
        // gives sync_cloud_signed_in with that title formatted in.
        return StringUtils.isNullOrBlank(accountTitle) ? context.getString(R.string.sync_cloud_not_signed_in)
                : context.getString(R.string.sync_cloud_signed_in, accountTitle);
    }

}
