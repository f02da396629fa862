package valnovex.personalaccounting.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.yandex.authsdk.YandexAuthLoginOptions;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Lets the user choose the cloud to sync with. "No cloud" goes back at once under SYNC_CLOUD_TYPE;
 * Yandex Disk starts its sign-in; a cloud whose client is not in this build is refused with a
 * message.
 */
public class SyncCloudTypesEnumDialogFragment extends BaseDialogFragment {

    public static final String SYNC_CLOUD_TYPE = "SYNC_CLOUD_TYPE";

    private ActivityResultLauncher<YandexAuthLoginOptions> mYandexAuthResultLauncher;

    public void setYandexAuthResultLauncher(ActivityResultLauncher<YandexAuthLoginOptions> yandexAuthResultLauncher) {
        mYandexAuthResultLauncher = yandexAuthResultLauncher;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SyncCloudTypesEnum[] types = SyncCloudTypesEnum.values();
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++)
            titles[i] = getString(SyncCloudTypesEnumHelperUI.getCloudTypeTitleResId(types[i]));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sync_cloud_select_title)
                .setItems(titles, (dialog, which) -> selectCloudType(types[which]))
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
    }

    private void selectCloudType(SyncCloudTypesEnum type) {
        if (type == SyncCloudTypesEnum.NONE) {
            if (!Utils.isNull(getTargetFragment())) {
                Intent intent = new Intent().putExtra(SYNC_CLOUD_TYPE, type);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        } else if (type == SyncCloudTypesEnum.YANDEX_DISK && !Utils.isNull(mYandexAuthResultLauncher)) {
            mYandexAuthResultLauncher.launch(new YandexAuthLoginOptions());
        } else {
            MessageUtils.showMessageBox(getString(R.string.cloud_sign_in_error),
                    getString(R.string.sync_cloud_not_available, getString(SyncCloudTypesEnumHelperUI.getCloudTypeTitleResId(type))),
                    R.mipmap.ic_error, requireContext());
        }
    }

}
