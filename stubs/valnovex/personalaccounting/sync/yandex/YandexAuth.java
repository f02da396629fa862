package valnovex.personalaccounting.sync.yandex;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import com.yandex.authsdk.YandexAuthLoginOptions;

import valnovex.personalaccounting.utils.MessageUtils;

/**
 * STAND-IN for the Yandex Disk sign-in, which needs the Yandex auth SDK (not served here). The
 * launcher it gives opens no sign-in: every launch fails with a plain message and no token is
 * saved.
 */
public class YandexAuth {

    public static final String SIGN_IN_NOT_AVAILABLE = "Yandex sign-in is not available in this build.";

    public static ActivityResultLauncher<YandexAuthLoginOptions> registerResultLauncher(FragmentActivity activity) {
        Context context = activity;
        return new ActivityResultLauncher<YandexAuthLoginOptions>() {
            @Override
            public void launch(YandexAuthLoginOptions input, ActivityOptionsCompat options) {
                MessageUtils.showMessageBox("Yandex Disk", SIGN_IN_NOT_AVAILABLE, context);
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<YandexAuthLoginOptions, ?> getContract() {
                return null;
            }
        };
    }

}
