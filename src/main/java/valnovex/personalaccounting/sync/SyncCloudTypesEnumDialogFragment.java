package valnovex.personalaccounting.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import com.yandex.authsdk.YandexAuthLoginOptions;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.box.BoxCloud;
import valnovex.personalaccounting.sync.dropbox.DropboxCloud;
import valnovex.personalaccounting.sync.googledrive.GoogleDriveCloud;
import valnovex.personalaccounting.sync.yandex.YandexDriveCloud;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Lets the user choose the cloud to sync with. "No cloud" goes back at once under SYNC_CLOUD_TYPE;
 * a cloud starts its sign-in and goes back once signed in. Shown without a target to report to
 * (or, for Yandex Disk, without the sign-in launcher), a cloud is refused with a message.
 */
public class SyncCloudTypesEnumDialogFragment extends BaseDialogFragment {

    public static final String SYNC_CLOUD_TYPE = "SYNC_CLOUD_TYPE";

    private ActivityResultLauncher<YandexAuthLoginOptions> mYandexAuthResultLauncher;
    private Fragment mTarget;
    private int mTargetRequestCode;
    private boolean mDropboxSignInStarted;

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
        // Kept for the sign-in result, which comes back after this dialog has closed.
        mTarget = getTargetFragment();
        mTargetRequestCode = getTargetRequestCode();
        if (type == SyncCloudTypesEnum.NONE) {
            reportCloudType(type);
        } else if (type == SyncCloudTypesEnum.GOOGLE_DRIVE && !Utils.isNull(mTarget)) {
            GoogleDriveCloud.get(requireContext()).googleSignIn(mTarget);
        } else if (type == SyncCloudTypesEnum.YANDEX_DISK && !Utils.isNull(mYandexAuthResultLauncher)) {
            mYandexAuthResultLauncher.launch(new YandexAuthLoginOptions());
        } else if (type == SyncCloudTypesEnum.DROPBOX && !Utils.isNull(mTarget)) {
            // Dropbox's sign-in screen comes back to the target, whose onResume hands on here.
            mDropboxSignInStarted = true;
            DropboxCloud.get(requireContext()).signIn();
        } else if (type == SyncCloudTypesEnum.BOX && !Utils.isNull(mTarget)) {
            Context context = requireContext();
            BoxCloud box = BoxCloud.get(context);
            box.signIn(() -> {
                Settings.get(context).setBoxAccountTitle(box.getLastSignedInAccountTitle());
                reportCloudType(SyncCloudTypesEnum.BOX);
            });
        } else {
            MessageUtils.showMessageBox(getString(R.string.cloud_sign_in_error),
                    getString(R.string.sync_cloud_not_available, getString(SyncCloudTypesEnumHelperUI.getCloudTypeTitleResId(type))),
                    R.mipmap.ic_error, requireContext());
        }
    }

    /**
     * The sign-in results, which the target (Settings) started and hands on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GoogleDriveCloud.REQUEST_CODE_SIGN_IN && !Utils.isNull(mTarget)) {
            GoogleDriveCloud googleDriveCloud = GoogleDriveCloud.get(mTarget.requireContext());
            googleDriveCloud.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            if (!Utils.isNull(googleDriveCloud.getLastSignedInAccountTitle()))
                reportCloudType(SyncCloudTypesEnum.GOOGLE_DRIVE);
        } else if (requestCode == YandexDriveCloud.REQUEST_CODE_YANDEX_SIGN_IN && resultCode == Activity.RESULT_OK && !Utils.isNull(mTarget)) {
            YandexDriveCloud.get(mTarget.requireContext()).onActivityResult(resultCode, data);
            if (!StringUtils.isNullOrBlank(Settings.get(mTarget.requireContext()).getYandexAuthToken()))
                reportCloudType(SyncCloudTypesEnum.YANDEX_DISK);
        }
    }

    /**
     * The target resumed: a Dropbox sign-in started here is back, and once its account is read
     * (on Dropbox's thread) the type goes to the target on the screen's thread.
     */
    public void onTargetResumed() {
        if (!mDropboxSignInStarted)
            return;
        mDropboxSignInStarted = false;
        Activity activity = mTarget.requireActivity();
        DropboxCloud.get(activity).retrieveOAuth2Token(account -> activity.runOnUiThread(() -> reportCloudType(SyncCloudTypesEnum.DROPBOX)));
    }

    private void reportCloudType(SyncCloudTypesEnum type) {
        if (!Utils.isNull(mTarget)) {
            Intent intent = new Intent().putExtra(SYNC_CLOUD_TYPE, type);
            mTarget.onActivityResult(mTargetRequestCode, Activity.RESULT_OK, intent);
        }
    }

}
