package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's dialogs: runs work once an activity is attached.
 */
public class BaseDialogFragment extends DialogFragment {

    private ActivityEnabledListener mPendingActivityListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!Utils.isNull(mPendingActivityListener) && context instanceof FragmentActivity) {
            ActivityEnabledListener listener = mPendingActivityListener;
            mPendingActivityListener = null;
            listener.onActivityEnabled((FragmentActivity) context);
        }
    }

    public void getAvailableActivity(ActivityEnabledListener listener) {
        if (Utils.isNull(getActivity())) {
            mPendingActivityListener = listener;
        } else {
            listener.onActivityEnabled(getActivity());
        }
    }

    /**
     * Sets OK as the host's result, so its caller refreshes.
     */
    public void setActivityResultOK() {
        if (!Utils.isNull(getActivity()))
            getActivity().setResult(Activity.RESULT_OK);
    }

}
