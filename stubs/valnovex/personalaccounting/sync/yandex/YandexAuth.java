package valnovex.personalaccounting.sync.yandex;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import com.yandex.authsdk.YandexAuthLoginOptions;

/**
 * STAND-IN for the Yandex auth SDK 3.x launcher (the SDK is not served). A launch starts the 2.x sign-in that
 * YandexDriveCloud holds: the local sign-in screen, whose answer comes back under request 410.
 */
public class YandexAuth {

    public static ActivityResultLauncher<YandexAuthLoginOptions> registerResultLauncher(FragmentActivity activity) {
        return new ActivityResultLauncher<YandexAuthLoginOptions>() {
            @Override
            public void launch(YandexAuthLoginOptions input, ActivityOptionsCompat options) {
                YandexDriveCloud.get(activity.getApplicationContext()).signIn(activity);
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
