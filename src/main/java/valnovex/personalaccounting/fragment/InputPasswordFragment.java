/*
 * Drives the PIN screen in one of two modes chosen through newInstance. In CHECK_PIN, the four
 * digits typed on the keypad are hashed and compared with the current user's stored PIN. Each miss
 * lowers a persisted attempt counter, and at zero the screen switches to a blocked frame whose
 * recovery path is a secret-question answer. In INPUT_PIN, a new PIN is entered twice, and then
 * the user picks a secret question and types an answer, and both hashes are saved together. The
 * typed digits (mPin), the stage flag and the loaded user record are shared by all handlers, and
 * every change to counters or hashes is written back through UserDbHelper.update.
 */
package valnovex.personalaccounting.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.users.UserDbHelper;
import valnovex.personalaccounting.fingerprint.Fingerprint;
import valnovex.personalaccounting.fingerprint.FingerprintHelper;
import valnovex.personalaccounting.fingerprint.OnFingerprintCallback;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.Md5Utils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

/**
 * Fragment that owns the keypad, the four PIN dots, the error and blocked frames, and the dialogs
 * for secret-question setup and recovery.
 */
public class InputPasswordFragment extends BaseFragment {

    /**
     * Number of digits that triggers a check; updatePinUI has exactly four dot views wired in, so
     * changing this also needs layout and dot changes.
     */
    private final static Integer PIN_LENGTH = 4;
    /**
     * Milliseconds the red failed dots stay visible, with the keypad disabled, before pinFailed
     * clears the entry.
     */
    private final static int PIN_FAILED_WAIT_INTERVAL = 500;

    private static final String TAG = "InputPasswordFragment";

    /**
     * Bundle key shared by newInstance, which writes the mode, and onCreate, which reads it back.
     */
    private static final String EXTRA_MODE = "InputPasswordActivity";

    private ViewGroup mBlockedFrame;
    private ViewGroup mInputPinFrame;
    private ImageButton mUnBlockedButton;

    private ViewGroup mInputPasswordFrame;
    private TextView mPasswordTitleText;
    private ImageButton mFingerPrintButton;
    private ViewGroup mAurhErrorFrame;
    private TextView mWrongPasswordText;
    private TextView mWrongPasswordAttemptsText;
    private TextView mAddErrorDescriptionText;
    private ImageButton mPin1Button;
    private ImageButton mPin2Button;
    private ImageButton mPin3Button;
    private ImageButton mPin4Button;

    private ScrollView mCalcButtonsFrame;
    private Button button_1;
    private Button button_2;
    private Button button_3;
    private Button button_4;
    private Button button_5;
    private Button button_6;
    private Button button_7;
    private Button button_8;
    private Button button_9;
    private Button button_0;
    private Button mClearButton;
    private ImageButton mBackspaceButton;
    /**
     * CHECK_PIN verifies the stored PIN and refuses the back action; INPUT_PIN records a new PIN
     * plus a secret question and answer.
     */
    public enum Modes {
        INPUT_PIN,
        CHECK_PIN
    }

    /**
     * Mode read from arguments in onCreate; it decides which branch onInputDigit, pinFailed and
     * the fingerprint code take.
     */
    Modes mMode;

    public InputPasswordFragment() {

    }

    /**
     * Plain digits typed so far, from 0 to PIN_LENGTH characters; cleared after each stage, each
     * failure and each clear press.
     */
    private String mPin = StringUtils.EMPTY_STRING;
    /**
     * Only used in INPUT_PIN; true once the first entry's hash has been put on mCurrentUser, so
     * the next full entry is treated as the confirmation.
     */
    private boolean mSecondStage; // Is repeat password

    /**
     * Loaded at the end of onCreateView; its attempt counters, timestamps and hashes are changed
     * in place and then persisted.
     */
    private User mCurrentUser;
    /**
     * Question texts indexed by the user's secret question id, so the order they are added in
     * defines each id.
     */
    List<String> mSecretQuestions;

    /**
     * Vibrates even when there is nothing to delete; with "123" the last character is dropped,
     * giving "12", and the dots are redrawn.
     */
    private void backspacePin() {
        VibroUtils.vibroMedium(getContext());
        if( StringUtils.isNullOrBlank(mPin) )
            return;
        StringBuilder stringBuilder = new StringBuilder(mPin);
        stringBuilder.deleteCharAt(mPin.length() - 1);
        mPin = stringBuilder.toString();
        updatePinUI();
    }

    /**
     * An empty entry counts as a failure; otherwise the hash of, say, "1234" must equal the stored
     * PIN hash for pinSuccessed to run.
     */
    private void checkPin() {
        boolean isFailed = true;
        if( !StringUtils.isNullOrBlank(mPin) ) {
            String hashPin = Md5Utils.convertPassMd5(mPin);
            if (hashPin.equals(mCurrentUser.getPin())) {
                isFailed = false;
            }
        }
        if( isFailed ) {
            pinFailed();
        } else {
            pinSuccessed();
        }
    }

    /**
     * Compares the repeated entry with the hash stored by the first stage. On a mismatch it shows
     * the failure, which costs no attempt in this mode, and restarts at the first stage with the
     * "enter" title. On a match it goes on to secret-question selection.
     */
    private void checkPinWhenEnter() {
        boolean isFailed = true;
        if( !StringUtils.isNullOrBlank(mPin) ) {
            String hashPin = Md5Utils.convertPassMd5(mPin);
            if (hashPin.equals(mCurrentUser.getPin())) {
                isFailed = false;
            }
        }
        if( isFailed ) {
            pinFailed();
            mPasswordTitleText.setText(R.string.enter_password);
            mPin = StringUtils.EMPTY_STRING;
            updatePinUI();
            mSecondStage = false;
        } else {
            showSelectSecretQuestionDialog();
        }
    }

    /**
     * Resets the entry in one step, unlike backspacePin, and redraws all four dots blank.
     */
    private void clearPin() {
        mPin = StringUtils.EMPTY_STRING;
        updatePinUI();
        VibroUtils.vibroMedium(getContext());
    }

    /**
     * Every exit path of this screen closes with an OK result through here, including cancelled
     * setup dialogs.
     */
    private void finishAndShowStartScreen() {
        setActivityResultOKAndClose();
    }

    /**
     * Must run before any dialog indexes the list by getSecretQuestionID; onCreateView calls it
     * first for that reason.
     */
    private void initQuestions() {
        mSecretQuestions = new ArrayList<>();
        mSecretQuestions.add(getContext().getString(R.string.secret_question_1));
        mSecretQuestions.add(getContext().getString(R.string.secret_question_2));
        mSecretQuestions.add(getContext().getString(R.string.secret_question_3));
        mSecretQuestions.add(getContext().getString(R.string.secret_question_4));
        mSecretQuestions.add(getContext().getString(R.string.secret_question_5));
    }

    /**
     * Blocked only when secret attempts are used up and the last wrong answer is under one hour
     * old. For example, at 0 attempts a failure 30 minutes ago gives 1,800,000 ms, which is below
     * 3,600,000, so it is blocked; after exactly 60 minutes it is not.
     */
    private boolean isSecretBlocked() {
        // User is null (error) - treat as blocked
        if( Utils.isNull(mCurrentUser) )
            return true;
        // If never failed then for sure not blocked
        if( Utils.isNull(mCurrentUser.getSecretLastFailedTimeStamp()) )
            return false;
        // If some attempts exist then for sure not blocked
        if( mCurrentUser.getSecretAttempts() > 0 )
            return false;
        // Check timestamp, last wrong - time to check
        long now = Calendar.getInstance().getTime().getTime();
        if( (now - mCurrentUser.getSecretLastFailedTimeStamp().getTime()) >= (1000 * 60 * 60 ) ) // 1 hour
        {
            return false; // attempts = 0 but 1 hour is passed, secret not blocked
        } else {
            return true; // Secret blocked
        }
    }

    /**
     * In CHECK_PIN it returns false instead of deferring to BaseFragment, so the check screen
     * handles back differently from the setup screen.
     */
    @Override
    public boolean onBackPressed() {
        if( mMode == Modes.CHECK_PIN )
            return false;
        return super.onBackPressed();
    }

    /**
     * Use this to create the fragment: onCreate reads the mode from these arguments, and a
     * fragment built without them has no arguments to read.
     */
    public static InputPasswordFragment newInstance(Modes mode) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MODE, mode);
        InputPasswordFragment fragment = new InputPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = (Modes)getArguments().getSerializable(EXTRA_MODE); // Note: must pass Modes as serializable
    }

    /**
     * Ignores input while pinFailed has the keypad disabled, and hides any old error on the first
     * new digit. On the fourth digit it dispatches by mode. For example, typing 1, 2, 3, 4 in
     * INPUT_PIN's first stage stores the hash of "1234", clears the dots and asks for the repeat.
     */
    private void onInputDigit(String digit) {
        if( !mCalcButtonsFrame.isEnabled() ) // a failed PIN is still shown
            return;
        mAurhErrorFrame.setVisibility(View.GONE);
        mPin += digit;
        updatePinUI();
        VibroUtils.vibroMedium(getContext());
        // PIN_LENGTH is an Integer and is unboxed for this comparison with the int length.
        if( mPin.length() == PIN_LENGTH) {
            if (mMode == Modes.CHECK_PIN) {
                checkPin();
            } else { // Modes.INPUT_PIN
                if (!mSecondStage) {
                    mCurrentUser.setPin(Md5Utils.convertPassMd5(mPin));
                    mPasswordTitleText.setText(R.string.repeat_password);
                    mPin = StringUtils.EMPTY_STRING;
                    updatePinUI();
                    mSecondStage = true;
                } else {
                    checkPinWhenEnter();
                }
            }
        }
    }

    private void pinFailed() {
        pinFailed(null);
    }

    /**
     * Runs its body through getAvailableActivity, so the UI work waits until an activity is
     * available. It is shared by wrong PINs, mismatched repeats and fingerprint failures; the
     * latter pass their error text, which is shown under the attempts line.
     */
    private void pinFailed(String addErrorDescription) {
        getAvailableActivity(new ActivityEnabledListener() {
                                 @Override
                                 public void onActivityEnabled(FragmentActivity activity) {
                                     // Disabling this frame is the flag onInputDigit checks, so
                                     // digits pressed during the failure pause are dropped.
                                     mCalcButtonsFrame.setEnabled(false);
                                     mAurhErrorFrame.setVisibility(View.VISIBLE);
                                     mPin1Button.setImageResource(R.mipmap.ic_pin_failed);
                                     mPin2Button.setImageResource(R.mipmap.ic_pin_failed);
                                     mPin3Button.setImageResource(R.mipmap.ic_pin_failed);
                                     mPin4Button.setImageResource(R.mipmap.ic_pin_failed);
                                     VibroUtils.vibroVeryLong(getContext());
                                     // A repeated new PIN that differs costs no attempt and stores nothing
                                     if( mMode == Modes.CHECK_PIN ) {
                                         mCurrentUser.setPinAttempts(mCurrentUser.getPinAttempts() -1);
                                         UserDbHelper.get(getContext()).update(mCurrentUser); // for blocked display
                                     }
                                     // After PIN_FAILED_WAIT_INTERVAL the entry is cleared and the
                                     // keypad is re-enabled; the attempt text below is set right
                                     // away and does not wait for this.
                                     new Handler().postDelayed(new Runnable() {
                                         public void run() {
                                             mPin = StringUtils.EMPTY_STRING;
                                             updatePinUI();
                                             mCalcButtonsFrame.setEnabled(true);
                                         }
                                     }, PIN_FAILED_WAIT_INTERVAL);
                                     // In CHECK_PIN this shows the already lowered count, so with
                                     // 1 attempt left a wrong PIN displays 0.
                                     mWrongPasswordAttemptsText.setText(getString(R.string.wrong_password_attempts, mCurrentUser.getPinAttempts()));
                                     mAddErrorDescriptionText.setText(addErrorDescription);
                                     // Reaching exactly 0 swaps the keypad for the blocked frame
                                     // and opens secret-answer recovery at once.
                                     if( mCurrentUser.getPinAttempts() == 0 ) {
                                         mBlockedFrame.setVisibility(View.VISIBLE);
                                         mInputPinFrame.setVisibility(View.GONE);
                                         showCheckSecretAnswerDialog();
                                     }
                                 }
                             }
        );
    }

    /**
     * Returns early if the fragment is detached. Otherwise it restores both the PIN and the secret
     * counters to DbSchema.PIN_ATTEMPTS_COUNT and persists them before closing; fingerprint
     * success also lands here.
     */
    private void pinSuccessed() {
        if( Utils.isNull(getContext()) )
            return;
        mCurrentUser.setPinAttempts(DbSchema.PIN_ATTEMPTS_COUNT); // RELOAD ATTEMPTS
        mCurrentUser.setSecretAttempts(DbSchema.PIN_ATTEMPTS_COUNT);
        UserDbHelper.get(getContext()).update(mCurrentUser);
        finishAndShowStartScreen();
    }

    /**
     * Shown when PIN attempts run out or the lock button is pressed. While isSecretBlocked holds,
     * only a message box appears. A wrong answer lowers secret attempts, stamps the failure time,
     * persists and recolours the lock, so the last miss starts the one-hour block. A right answer
     * restores both counters and closes.
     */
    private void showCheckSecretAnswerDialog() {
        if(isSecretBlocked()) {
            MessageUtils.showMessageBox(R.string.blocked_title, R.string.blocked_retry_message, Integer.valueOf(R.mipmap.ic_error), getContext());
            return;
        }
        MessageUtils.showInputTextDialog(mSecretQuestions.get(mCurrentUser.getSecretQuestionID()), StringUtils.EMPTY_STRING, StringUtils.EMPTY_STRING, R.mipmap.ic_question_2, null, getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String answer) {
                        if( Utils.isNull(mCurrentUser) || Utils.isNull(mCurrentUser.getSecretAnswer())) // Must never be null
                            return;
                            // The stored answer is a hash, so the typed answer is hashed with the
                            // same Md5Utils call before comparing; the case and spacing typed must
                            // therefore match exactly.
                            if (!mCurrentUser.getSecretAnswer().equals(Md5Utils.convertPassMd5(answer))) {
                                mCurrentUser.setSecretAttempts(mCurrentUser.getSecretAttempts() - 1);
                                mCurrentUser.setSecretLastFailedTimeStamp(Calendar.getInstance().getTime());
                                UserDbHelper.get(getContext()).update(mCurrentUser); // for blocked display
                                updateLockUI();
                                MessageUtils.showMessageBox(getString(R.string.wrong_secret_answer_title), getString(R.string.check_wrong_secret_answer_message, mCurrentUser.getSecretAttempts()), Integer.valueOf(R.mipmap.ic_error), getContext());
                            } else {
                                mCurrentUser.setPinAttempts(DbSchema.PIN_ATTEMPTS_COUNT); // RELOAD ATTEMPTS
                                mCurrentUser.setSecretAttempts(DbSchema.PIN_ATTEMPTS_COUNT);
                                UserDbHelper.get(getContext()).update(mCurrentUser);
                                finishAndShowStartScreen();
                            }

                    }
                });
    }

    /**
     * Last step of INPUT_PIN. A blank answer or one under 3 characters, such as "ab", opens a
     * message box: OK returns here to ask again, cancel closes without saving. An accepted answer
     * is hashed and saved in one update, together with the PIN hash and question id already set on
     * mCurrentUser, with both counters reset.
     */
    private void showEnterSecretAnswerDialog() {
        MessageUtils.showInputTextDialog(mSecretQuestions.get(mCurrentUser.getSecretQuestionID()), StringUtils.EMPTY_STRING, StringUtils.EMPTY_STRING, R.mipmap.ic_question_2, null, getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() { // User pressed cancel. Can't change question just close and leave the same.
                        // Closing here skips the update below, so none of the values set on
                        // mCurrentUser during setup are written by this path.
                        finishAndShowStartScreen();
                    }

                    @Override
                    public void onOKPressed(String answer) {
                        if( StringUtils.isNullOrBlank(answer) || answer.length() < 3 ) {
                            MessageUtils.showMessageBox(R.string.wrong_secret_answer_title, R.string.wrong_secret_answer_message, getContext(), new MessageUtils.onDialogFinished() {
                                @Override
                                public void onCancelPressed() {
                                    finishAndShowStartScreen();
                                }

                                @Override
                                public void onOKPressed(String answer) {
                                    showEnterSecretAnswerDialog(); // Wrong small secret answer enter again...
                                }
                            });
                            return;
                        }
                        mCurrentUser.setSecretAnswer(Md5Utils.convertPassMd5(answer));
                        mCurrentUser.setPinAttempts(DbSchema.PIN_ATTEMPTS_COUNT); // RELOAD ATTEMPTS
                        mCurrentUser.setSecretAttempts(DbSchema.PIN_ATTEMPTS_COUNT);
                        UserDbHelper.get(getContext()).update(mCurrentUser); // AND PIN
                        finishAndShowStartScreen();
                    }
                });
    }

    /**
     * Lists all questions with none preselected (-1). Picking one stores its index as the question
     * id and moves to the answer dialog; cancelling closes the screen without saving.
     */
    private void showSelectSecretQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_question_2);
        builder.setTitle(R.string.select_secret_question);
        builder.setSingleChoiceItems(mSecretQuestions.toArray(new String[]{}), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//which is the index of the selected item
                mCurrentUser.setSecretQuestionID(which);
                dialog.dismiss();
                showEnterSecretAnswerDialog();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            finishAndShowStartScreen();
                                        }
                                    }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only in CHECK_PIN, and only when the device allows fingerprint use and the user's setting
     * enables it. Success counts as a correct PIN and failure as a wrong one, so in this mode a
     * fingerprint failure also costs a PIN attempt.
     */
    private void startFingerprintAuth() {
        if( mMode != Modes.CHECK_PIN )
            return;
        if( FingerprintHelper.isFingerPrintAllowed(getContext()) && Settings.get(getContext()).isUseFingerPrint() ) {
            Fingerprint fingerprint = new Fingerprint(getContext());
            fingerprint.auth(new OnFingerprintCallback() {
                                 @Override
                                 public void onTaskCompleted() {
                                     pinSuccessed();
                                 }

                                 @Override
                                 public void onTaskFailed(String errorDescription) {
                                     pinFailed( errorDescription );
                                 }
                             }
            );
        }
    }

    /**
     * Uses the same three conditions as startFingerprintAuth, so the icon shows exactly when
     * fingerprint auth is started.
     */
    private void updateFingerPrintUI() {
        mFingerPrintButton.setVisibility( mMode==Modes.CHECK_PIN && FingerprintHelper.isFingerPrintAllowed(getContext()) && Settings.get(getContext()).isUseFingerPrint() ? View.VISIBLE : View.GONE );
    }

    /**
     * Red lock while secret recovery is time-blocked, normal lock otherwise; it does nothing
     * before the user is loaded.
     */
    private void updateLockUI() {
        if( Utils.isNull(mCurrentUser) )
            return;
        if(isSecretBlocked())
            mUnBlockedButton.setImageResource(R.mipmap.ic_lock_red_round);
        else
            mUnBlockedButton.setImageResource(R.mipmap.ic_lock_round);
    }

    /**
     * Labels a key with DecimalUtils.formatInteger output for its digit and skips any button that
     * is missing from the layout.
     */
    private void updateNumberUI(Button button, Integer number) {
        if( Utils.isNull(button) )
            return;
        button.setText(String.format("%s", DecimalUtils.formatInteger(number)));
    }

    private void updateNumbersUI() {
        updateNumberUI(button_1, 1);
        updateNumberUI(button_2, 2);
        updateNumberUI(button_3, 3);
        updateNumberUI(button_4, 4);
        updateNumberUI(button_5, 5);
        updateNumberUI(button_6, 6);
        updateNumberUI(button_7, 7);
        updateNumberUI(button_8, 8);
        updateNumberUI(button_9, 9);
        updateNumberUI(button_0, 0);
    }

    /**
     * Blanks all dots and then fills one per typed digit; for "12" the first two are filled. The
     * fourth fills only at exactly four characters.
     */
    private void updatePinUI() {
        mPin1Button.setImageResource(R.mipmap.ic_pin_blank);
        mPin2Button.setImageResource(R.mipmap.ic_pin_blank);
        mPin3Button.setImageResource(R.mipmap.ic_pin_blank);
        mPin4Button.setImageResource(R.mipmap.ic_pin_blank);
        if(mPin.length()>=1)
            mPin1Button.setImageResource(R.mipmap.ic_pin_filled);
        if(mPin.length()>=2)
            mPin2Button.setImageResource(R.mipmap.ic_pin_filled);
        if(mPin.length()>=3)
            mPin3Button.setImageResource(R.mipmap.ic_pin_filled);
        if(mPin.length()==4)
            mPin4Button.setImageResource(R.mipmap.ic_pin_filled);
    }

    /**
     * Order matters: the questions are built before any dialog can open, the views are bound
     * before fingerprint auth and the listeners use them, and the user is loaded last to choose
     * between the keypad and the blocked frame.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.initQuestions();
        View root = inflater.inflate( R.layout.fragment_input_password, container, false);

        mBlockedFrame = root.findViewById(R.id.blocked_frame);
        mUnBlockedButton = root.findViewById(R.id.unblock_button);
        mUnBlockedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCheckSecretAnswerDialog(); // Show dialog and ask for secret answer
            }
        }
        );

        mInputPinFrame = root.findViewById(R.id.input_pin_frame);
        mInputPasswordFrame = root.findViewById(R.id.input_password_frame);
        mPasswordTitleText = root.findViewById(R.id.password_title_text_view);
        mPasswordTitleText.setText(R.string.enter_password);
        mFingerPrintButton = root.findViewById(R.id.finger_print_image_view);
        mAurhErrorFrame = root.findViewById(R.id.auth_error_frame);
        mAurhErrorFrame.setVisibility(View.GONE);
        mWrongPasswordText = root.findViewById(R.id.wrong_password_text_view);
        mWrongPasswordAttemptsText = root.findViewById(R.id.wrong_password_attempts_text_view);
        mAddErrorDescriptionText = root.findViewById(R.id.add_error_description_text_view);
        mPin1Button = root.findViewById(R.id.pin_1_button);
        mPin2Button = root.findViewById(R.id.pin_2_button);
        mPin3Button = root.findViewById(R.id.pin_3_button);
        mPin4Button = root.findViewById(R.id.pin_4_button);

        mCalcButtonsFrame = root.findViewById(R.id.calc_buttons_scroll_frame);
        button_1 = root.findViewById(R.id.button_1);
        button_2 = root.findViewById(R.id.button_2);
        button_3 = root.findViewById(R.id.button_3);
        button_4 = root.findViewById(R.id.button_4);
        button_5 = root.findViewById(R.id.button_5);
        button_6 = root.findViewById(R.id.button_6);
        button_7 = root.findViewById(R.id.button_7);
        button_8 = root.findViewById(R.id.button_8);
        button_9 = root.findViewById(R.id.button_9);
        button_0 = root.findViewById(R.id.button_0);
        updateNumbersUI();

        mClearButton = root.findViewById(R.id.clear_button);
        mClearButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearPin();
            }
        });
        mBackspaceButton = root.findViewById(R.id.backspace_button);
        mBackspaceButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backspacePin();
            }
        });


        // Starts listening as soon as the views exist; its callbacks go into pinSuccessed or
        // pinFailed like typed input.
        startFingerprintAuth();

        button_1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("1");
            }
        } );
        button_2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("2");
            }
        } );
        button_3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("3");
            }
        } );
        button_4.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("4");
            }
        } );
        button_5.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("5");
            }
        } );
        button_6.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("6");
            }
        } );
        button_7.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("7");
            }
        } );
        button_8.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("8");
            }
        } );
        button_9.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("9");
            }
        } );
        button_0.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInputDigit("0");
            }
        } );

        // The keypad is shown by default, and only CHECK_PIN with attempts at or below 0 opens
        // straight onto the blocked frame. INPUT_PIN ignores the counter.
        mCurrentUser = UserDbHelper.get(getContext()).getCurrentUser();
        mBlockedFrame.setVisibility(View.GONE);
        mInputPinFrame.setVisibility(View.VISIBLE);
        if( mCurrentUser.getPinAttempts() <= 0 ) {
            if( mMode == Modes.CHECK_PIN ) {
                mBlockedFrame.setVisibility(View.VISIBLE);
                mInputPinFrame.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLockUI();
        updateFingerPrintUI();
        if( !Utils.isNull(mCurrentUser) ) { // Ensure that blocked (secret) is resolved after 1 hour
            if (mCurrentUser.getSecretAttempts() <= 0 && !isSecretBlocked()) {
                mCurrentUser.setSecretAttempts(DbSchema.PIN_ATTEMPTS_COUNT);
                UserDbHelper.get(getContext()).update(mCurrentUser);
            }
        }

    }
}
