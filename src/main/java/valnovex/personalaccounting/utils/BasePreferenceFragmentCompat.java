package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import valnovex.personalaccounting.R;

/**
 * Base of the preference screens: a toolbar (settings_toolbar) above the preference list, work
 * run once an activity is attached, and the results handed back to the caller.
 */
public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {

    private final PendingActivityListener mPendingActivityListener = new PendingActivityListener();
    private boolean mNeedRestart;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPendingActivityListener.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ViewGroup listFrame = view.findViewById(R.id.settings_list_frame);
        listFrame.addView(super.onCreateView(inflater, listFrame, savedInstanceState));
        return view;
    }

    /**
     * Runs the listener now if an activity is attached, else as soon as one is.
     */
    public void getAvailableActivity(ActivityEnabledListener listener) {
        mPendingActivityListener.run(getActivity(), listener);
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sets OK as the host's result without closing it; a restart asked for earlier is kept.
     */
    public void setActivityResultOK() {
        Activity activity = getActivity();
        if (Utils.isNull(activity))
            return;
        Intent data = new Intent();
        if (mNeedRestart)
            data.putExtra(BaseFragment.EXTRA_NEED_RESTART, true);
        activity.setResult(Activity.RESULT_OK, data);
    }

    /**
     * Sets OK and asks the caller to restart once this screen is closed.
     */
    public void setActivityResultOKNeedRestart() {
        mNeedRestart = true;
        setActivityResultOK();
    }

    public void setActivityResultOKAndCloseNeedRestart() {
        setActivityResultOKAndClose(new Intent().putExtra(BaseFragment.EXTRA_NEED_RESTART, true));
    }

    public void setActivityResultOKAndClose(Intent data) {
        Activity activity = getActivity();
        if (Utils.isNull(activity))
            return;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

}
