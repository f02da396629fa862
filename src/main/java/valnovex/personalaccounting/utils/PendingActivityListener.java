package valnovex.personalaccounting.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * Runs a listener with the fragment's activity: at once when it has one, else when it is
 * attached. Shared by the app's fragment bases.
 */
class PendingActivityListener {

    private ActivityEnabledListener mListener;

    void run(FragmentActivity activity, ActivityEnabledListener listener) {
        if (Utils.isNull(activity)) {
            mListener = listener;
        } else {
            listener.onActivityEnabled(activity);
        }
    }

    void onAttach(Context context) {
        if (!Utils.isNull(mListener) && context instanceof FragmentActivity) {
            ActivityEnabledListener listener = mListener;
            mListener = null;
            listener.onActivityEnabled((FragmentActivity) context);
        }
    }
}
