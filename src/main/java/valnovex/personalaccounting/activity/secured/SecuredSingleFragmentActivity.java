/*
 * Keeps the lock state in static fields shared by every secured screen of the process. onStart and
 * onStop count the started secured screens to tell when the whole app has left the foreground, and
 * they stamp that moment. The next first start relocks when the gap exceeds the delay. onResume
 * then launches the PIN screen, and its result either unlocks the process or finishes this screen.
 */
package valnovex.personalaccounting.activity.secured;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.InputPasswordActivity;
import valnovex.personalaccounting.fragment.InputPasswordFragment;
import valnovex.personalaccounting.utils.SingleFragmentActivity;

/**
 * A screen behind the PIN: when a PIN is set, it is asked for on the first secured screen of the
 * process, and again once the app has been away longer than the stay-logged-in delay.
 */
public abstract class SecuredSingleFragmentActivity extends SingleFragmentActivity {

    /**
     * Tells the PIN result apart in onActivityResult; every other request code is passed on to
     * super.
     */
    private static final int REQUEST_CHECK_PIN = 0xF1;

    private static boolean sUnlocked;
    private static int sStartedCount;
    private static long sBackgroundTimeStamp;

    /**
     * Per instance, unlike the static state: set while this screen's PIN check is out, so a
     * further onResume before the result arrives starts no second PIN screen.
     */
    private boolean mCheckingPin;

    /** A PIN set just now counts as being logged in. */
    public static void setUnlocked() {
        sUnlocked = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Settings.get(this).isSecureScreenContent())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The setting is in minutes: a delay of 5 gives 300000 ms. The long literal keeps the
        // product in long.
        long delayMillis = Settings.get(this).getStayLoggedInDelay() * 60_000L;
        // Relocks only when the first secured screen starts after all were stopped, and a
        // background stamp exists (0 before any stop in this process). With a 5-minute delay, 6
        // minutes away relocks and 4 minutes do not.
        if (sStartedCount == 0 && sBackgroundTimeStamp > 0 && System.currentTimeMillis() - sBackgroundTimeStamp > delayMillis)
            sUnlocked = false;
        sStartedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving between two secured screens starts the new one before the old one stops, so the
        // count reaches 0, and the stamp is taken, only when none of them is visible.
        sStartedCount--;
        if (sStartedCount == 0)
            sBackgroundTimeStamp = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!sUnlocked && !mCheckingPin && Settings.get(this).isPasswordProtect()) {
            mCheckingPin = true;
            startActivityForResult(InputPasswordActivity.newIntent(InputPasswordFragment.Modes.CHECK_PIN, this), REQUEST_CHECK_PIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHECK_PIN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        mCheckingPin = false;
        // Any other result, including leaving the PIN screen with back, closes this screen and
        // keeps the process locked.
        if (resultCode == Activity.RESULT_OK)
            sUnlocked = true;
        else
            finish();
    }

}
