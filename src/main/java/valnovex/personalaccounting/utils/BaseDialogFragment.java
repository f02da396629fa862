package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: runs work once an activity is attached.
 */
public class BaseDialogFragment extends DialogFragment {

    private final PendingActivityListener mPendingActivityListener = new PendingActivityListener();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPendingActivityListener.onAttach(context);
    }

    public void getAvailableActivity(ActivityEnabledListener listener) {
        mPendingActivityListener.run(getActivity(), listener);
    }

    /**
     * Sets OK as the host's result, so its caller refreshes.
     */
    public void setActivityResultOK() {
        if (!Utils.isNull(getActivity()))
            getActivity().setResult(Activity.RESULT_OK);
    }

}
