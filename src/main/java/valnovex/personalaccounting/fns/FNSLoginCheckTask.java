package valnovex.personalaccounting.fns;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import valnovex.personalaccounting.utils.AsyncTaskBase;
import valnovex.personalaccounting.utils.Utils;

/**
 * Checks a phone and password with the tax service (POST /login, see FNSHelper). The callback runs
 * on the main thread: completed when the service accepts them, else failed with its message.
 */
public class FNSLoginCheckTask extends AsyncTaskBase<Void, Void, String> {

    public interface OnCompleted {
        void onTaskCompleted();
        void onTaskFailed(String errorDescription);
    }

    private final Context mContext;
    private final String mPhone;
    private final String mPassword;
    private final OnCompleted mCallback;

    public FNSLoginCheckTask(Context context, String phone, String password, OnCompleted callback) {
        mContext = context.getApplicationContext();
        mPhone = phone;
        mPassword = password;
        mCallback = callback;
    }

    /**
     * Null when the service accepted the login, else the error's text.
     */
    @Override
    protected String doInBackground(Void... params) {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("phone", mPhone);
        request.put("password", mPassword);
        try {
            FNSHelper.post(mContext, "/login", request);
            return null;
        } catch (Exception e) {
            return Utils.coalesce(e.getMessage(), e.toString());
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (Utils.isNull(mCallback))
            return;
        if (Utils.isNull(error))
            mCallback.onTaskCompleted();
        else
            mCallback.onTaskFailed(error);
    }

}
