/*
 * Tests setting a PIN, the PIN check in front of secured screens, the attempt counter and
 * unblocking by the secret answer. The tests type digits by clicking keypad buttons and read the
 * result from the current user in UserDbHelper and from Settings. setPin stores MD5 forms of a PIN
 * and the answer "blue", the same way the screen saves them, so typed values compare equal. Some
 * steps idle the main looper for a second before typing again so that delayed screen work has run.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.users.UserDbHelper;
import valnovex.personalaccounting.fragment.InputPasswordFragment;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.utils.Md5Utils;
import valnovex.personalaccounting.utils.MessageUtils;

/**
 * Setting a PIN and the PIN check of the secured screens.
 */
public class InputPasswordActivityTest extends AppTestBase {

    /**
     * Keypad button ids indexed by digit value, so DIGITS[7] is the id of the 7 button.
     */
    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    /**
     * Subtracting '0' turns each character into its index, for example '5' - '0' = 5; only digit
     * characters map to a button.
     */
    static void type(Activity activity, String pin) {
        for (char digit : pin.toCharArray())
            activity.findViewById(DIGITS[digit - '0']).performClick();
        idle();
    }

    /**
     * Builds a host activity only to create the intent, then starts the password screen with the
     * given mode.
     */
    private Activity passwordScreen(InputPasswordFragment.Modes mode) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = InputPasswordActivity.newIntent(mode, host);
        return Robolectric.buildActivity(InputPasswordActivity.class, intent).setup().get();
    }

    private void setPin(String pin) {
        User user = UserDbHelper.get(context()).getCurrentUser();
        user.setPin(Md5Utils.convertPassMd5(pin));
        user.setSecretAnswer(Md5Utils.convertPassMd5("blue"));
        UserDbHelper.get(context()).update(user);
    }

    @Test
    public void newPinTwiceWithSecretAnswerIsSaved() {
        Activity activity = passwordScreen(InputPasswordFragment.Modes.INPUT_PIN);
        type(activity, "5678");
        // The second entry is the repeat of 5678, so the mismatch resets the entry without
        // spending an attempt or saving a PIN.
        type(activity, "5670"); // a repeat that differs starts over, costing nothing and storing nothing
        assertFalse(Settings.get(context()).isPasswordProtect());
        assertEquals(DbSchema.PIN_ATTEMPTS_COUNT.intValue(), UserDbHelper.get(context()).getCurrentUser().getPinAttempts());
        // Runs delayed main-looper work for one second, so the screen is ready for a fresh first
        // entry.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        type(activity, "1234");
        assertEquals(context().getString(R.string.repeat_password),
                ((TextView) activity.findViewById(R.id.password_title_text_view)).getText().toString());
        type(activity, "1234");

        AlertDialog questions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third question in the list, which is stored as question ID 2.
        shadowOf(questions.getListView()).performItemClick(2);
        idle();
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) answer.findViewById(R.id.input_text)).setText("blue");
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The PIN and the answer are both stored as MD5, protection is switched on and the screen
        // returns OK.
        User user = UserDbHelper.get(context()).getCurrentUser();
        assertEquals(Md5Utils.convertPassMd5("1234"), user.getPin());
        assertEquals(Md5Utils.convertPassMd5("blue"), user.getSecretAnswer());
        assertEquals(2, user.getSecretQuestionID());
        assertTrue(Settings.get(context()).isPasswordProtect());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void securedScreenAsksForPinAndWrongPinCountsDown() throws Exception {
        Settings.get(context()).setWelcomeFinished(true);
        setPin("1234");
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // The start screen asks for the PIN at once through a started-for-result intent to
        // InputPasswordActivity.
        Intent asked = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(InputPasswordActivity.class.getName(), asked.getComponent().getClassName());

        Activity check = Robolectric.buildActivity(InputPasswordActivity.class, asked).setup().get();
        // Back is ignored, so the check cannot be skipped by leaving the screen.
        check.onBackPressed();
        assertFalse("back does not pass the check", check.isFinishing());

        type(check, "1111");
        // A wrong PIN costs one attempt and shows the error frame, while the screen stays open.
        assertEquals(DbSchema.PIN_ATTEMPTS_COUNT - 1, UserDbHelper.get(context()).getCurrentUser().getPinAttempts());
        assertEquals(View.VISIBLE, check.findViewById(R.id.auth_error_frame).getVisibility());
        assertFalse(check.isFinishing());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        type(check, "1234");
        assertTrue(check.isFinishing());
        // The correct PIN finishes the screen and resets the attempts to the full count.
        assertEquals(DbSchema.PIN_ATTEMPTS_COUNT.intValue(), UserDbHelper.get(context()).getCurrentUser().getPinAttempts());

        shadowOf(start).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertFalse(start.isFinishing());
        Activity next = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // After an OK result, a new start screen asks for no PIN for the rest of the session.
        assertNull("unlocked for the session", shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void noAttemptsLeftBlocksUntilTheSecretAnswer() {
        setPin("1234");
        User user = UserDbHelper.get(context()).getCurrentUser();
        // With one attempt left, one wrong PIN brings the count to zero and blocks the screen.
        user.setPinAttempts(1);
        UserDbHelper.get(context()).update(user);
        Activity check = passwordScreen(InputPasswordFragment.Modes.CHECK_PIN);
        type(check, "9999");
        assertEquals(View.VISIBLE, check.findViewById(R.id.blocked_frame).getVisibility());

        // Once blocked, the screen asks for the secret answer; "blue" matches, finishes the check
        // and restores every attempt.
        AlertDialog secret = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) secret.findViewById(R.id.input_text)).setText("blue");
        secret.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(check.isFinishing());
        assertEquals(DbSchema.PIN_ATTEMPTS_COUNT.intValue(), UserDbHelper.get(context()).getCurrentUser().getPinAttempts());
    }

    @Test
    public void cancelOfAnInputDialogIsReportedOnce() {
        Activity activity = passwordScreen(InputPasswordFragment.Modes.INPUT_PIN);
        // A one-element array lets the anonymous listener count calls, since it cannot assign to a
        // local variable.
        int[] cancels = {0};
        AlertDialog input = MessageUtils.showInputTextDialog(R.string.select_secret_question, "", activity, new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String text) {
            }

            @Override
            public void onCancelPressed() {
                cancels[0]++;
            }
        });
        input.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Pressing the negative button must call onCancelPressed exactly once, not also through
        // the dialog's cancel path.
        assertEquals(1, cancels[0]);
    }

    @Test
    public void refusedCheckClosesTheSecuredScreen() {
        Settings.get(context()).setWelcomeFinished(true);
        setPin("1234");
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        Intent asked = shadowOf(start).getNextStartedActivityForResult().intent;
        // A cancelled check makes the start screen finish, so the secured screen cannot be used
        // without the PIN.
        shadowOf(start).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }
}
