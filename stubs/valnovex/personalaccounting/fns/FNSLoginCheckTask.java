package valnovex.personalaccounting.fns;

import valnovex.personalaccounting.utils.AsyncTaskBase;

/**
 * STAND-IN for the login check against the Russian tax service (FNS), which cannot be reached
 * here. Every check fails with a plain message; nothing is sent anywhere.
 */
public class FNSLoginCheckTask extends AsyncTaskBase<Void, Void, Void> {

    public static final String NOT_AVAILABLE = "The tax service cannot be reached from this build.";

    public interface OnCompleted {
        void onTaskCompleted();
        void onTaskFailed(String errorDescription);
    }

    private final OnCompleted mCallback;

    public FNSLoginCheckTask(String phone, String password, OnCompleted callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCallback != null)
            mCallback.onTaskFailed(NOT_AVAILABLE);
    }

}
