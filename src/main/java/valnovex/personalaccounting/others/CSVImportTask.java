/*
 * Runs a CSV import, or a verify-only pass, from a URI on a background thread through
 * CSVHelper.importFromCSV, then reports the outcome to a callback. doInBackground stores either
 * the result descriptor or an error description in fields, and onPostExecute reads those fields
 * once the work is done. A non-blank error description selects onTaskFailed; otherwise
 * onTaskCompleted receives the descriptor.
 */
package valnovex.personalaccounting.others;

import android.content.Context;
import android.net.Uri;

import valnovex.personalaccounting.csv.CSVHelper;
import valnovex.personalaccounting.utils.AsyncTaskBase;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class CSVImportTask extends AsyncTaskBase<Void, Void, Void> {
    private static final String TAG = CSVImportTask.class.getSimpleName();

    private boolean mVerifyOnly;

    private String mErrorDescription;
    private Uri mUri;
    private Context mContext;
    /**
     * Stays null when importFromCSV throws, because the assignment never completes.
     */
    private CSVHelper.ImportResultDescriptor mImportResultDescriptor;

    private CSVImportTask.OnCompleted mCallback;

    public interface OnCompleted {
        void onTaskCompleted(CSVHelper.ImportResultDescriptor result);
        void onTaskFailed(String errorDescription);
    }

    public CSVImportTask(Uri uri, boolean verifyOnly, Context context, final CSVImportTask.OnCompleted callback) {
        this.mUri = uri;
        this.mVerifyOnly =verifyOnly;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        try {
            mImportResultDescriptor = CSVHelper.importFromCSV(mUri, mVerifyOnly,  mContext);
        }
        catch (Exception ex) {
            // An exception without a message is described by its class name, so every failure
            // is routed to onTaskFailed.
            setErrorDescription(StringUtils.isNullOrBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
        }
        // The result travels through fields, not this return value.
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!Utils.isNull(mCallback)) {
            // Checking the error first means a failed import never reaches onTaskCompleted with
            // the null descriptor it leaves behind.
            if (!StringUtils.isNullOrBlank(getErrorDescription()))
                mCallback.onTaskFailed(getErrorDescription());
            else
                mCallback.onTaskCompleted(mImportResultDescriptor);
        }
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Any non-blank value set before onPostExecute runs turns the report into a failure.
     */
    public void setErrorDescription(String errorDescription) {
        this.mErrorDescription = errorDescription;
    }
}
