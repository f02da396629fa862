/*
 * Provides an @Deprecated dialog that edits a stored phone and password pair. On open it fills
 * both fields from Settings, and tapping the finish frame checks connectivity, shows a spinner and
 * runs FNSLoginCheckTask in the background with the typed values. After a success, or when the
 * user presses OK in the error dialog after a failure, both values are saved, the target fragment
 * gets RESULT_OK, and the dialog closes.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.fns.FNSLoginCheckTask;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ConnectivityStatus;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.SpinnerProgress;
import valnovex.personalaccounting.utils.Utils;

@Deprecated
public class FNSSettingsDialogFragment extends BaseDialogFragment {

    private EditText mFNSPhoneEditText;
    private EditText mFNSPasswordEditText;

    private ViewGroup finish_register_frame;
    /**
     * Used as both the key and the value of the extra sent with RESULT_OK, so the receiving
     * fragment can tell where the result came from.
     */
    public static final String FNS_SETTINGS = "FNSSettings";

    private void initValues() {
        mFNSPhoneEditText.setText(Settings.get(getContext()).getFNSPhone());
        mFNSPasswordEditText.setText(Settings.get(getContext()).getFNSPassword());
    }

    /**
     * The field values are read before the background check starts, so edits made while it runs
     * are not used. Nothing is saved here; saving happens only in the task's callbacks.
     */
    private void saveAndDismiss () {
        if (Utils.isNull(getContext())) return;

        String phone = mFNSPhoneEditText.getText().toString();
        String password = mFNSPasswordEditText.getText().toString();

        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity currentActivity) {
                final SpinnerProgress spinnerProgress =
                        SpinnerProgress.newInstanceAndStart(R.string.fns_login_progress_message, currentActivity);
                final FNSLoginCheckTask task = new FNSLoginCheckTask(currentActivity, phone, password,
                    new FNSLoginCheckTask.OnCompleted() {

                        // Settings are written before the target fragment is notified, so a target
                        // that reads Settings when handling the result sees the new phone and
                        // password.
                        private void okAndClose() {
                            Settings.get(getContext()).setFNSPhone(phone);
                            Settings.get(getContext()).setFNSPassword(password);

                            setActivityResultOK();

                            dismiss();
                        }

                        // Calls the target fragment's onActivityResult directly with the target
                        // request code and the marker extra. It does nothing when no target
                        // fragment is set.
                        private void setActivityResultOK() {
                            if (Utils.isNull(getTargetFragment())) return;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(FNS_SETTINGS, FNS_SETTINGS);
                            Intent intent = new Intent().putExtras(bundle);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }

                        // Both task callbacks stop the spinner first, so it does not stay on
                        // screen behind the dialog or the error message.
                        private void stopSpinner() {
                            if (!Utils.isNull(spinnerProgress)) {
                                spinnerProgress.stop();
                            }
                        }

                        @Override
                        public void onTaskCompleted() {
                            stopSpinner();
                            okAndClose();
                        }

                        @Override
                        public void onTaskFailed(String errorDescription) {
                            stopSpinner();

                            // On failure the user chooses: OK saves the unverified values and
                            // closes the dialog, while Cancel only sends RESULT_OK to the target,
                            // saves nothing and leaves this dialog open.
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity currentActivity) {
                                    MessageUtils.showMessageBox(
                                            getString(R.string.fns_login_error_title),
                                            getString(R.string.fns_login_error_message, errorDescription),
                                            getString(R.string.fns_ok),
                                            getString(R.string.dialog_button_cancel),
                                            R.mipmap.ic_error,
                                            currentActivity,
                                            new MessageUtils.onDialogFinished() {
                                                @Override
                                                public void onCancelPressed() {
                                                    setActivityResultOK();
                                                }
                                                @Override
                                                public void onOKPressed(String value) {
                                                    okAndClose();
                                                }
                                            });
                                }
                            });
                        }

                    });
                // executeAsync returns at once, and the dialog stays open until one of the
                // callbacks closes it.
                task.executeAsync();

            }
        });



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fns_settings, container, false);

        mFNSPhoneEditText = v.findViewById(R.id.fns_phone_text);
        mFNSPasswordEditText = v.findViewById(R.id.fns_password_text);

        finish_register_frame = v.findViewById(R.id.finish_register_frame);
        finish_register_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndDismiss();
            }
        });

        // Runs after both EditTexts are looked up, because it writes the stored values into them.
        initValues();

        return v;
    }

}
