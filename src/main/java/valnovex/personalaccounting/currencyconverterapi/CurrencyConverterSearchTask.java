package valnovex.personalaccounting.currencyconverterapi;

import java.math.BigDecimal;
import java.util.Date;

import valnovex.personalaccounting.utils.AsyncTaskBase;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Async + callback
 */
public class CurrencyConverterSearchTask extends AsyncTaskBase<Void, Void, Void> {

    /**
     * At most one of these runs per completed task, and only when a callback was given.
     */
    public interface OnCompleted {
        void onTaskCompleted(BigDecimal rateAmount);
        void onTaskFailed(String errorDescription);
    }

    private CurrencyConverter mCurrencyConverter;
    private Date mDate;
    private String mCurrIdFrom;
    private String mCurrIdTo;
    private BigDecimal mRateAmount;

    private OnCompleted mCallback;

    public CurrencyConverterSearchTask(Date date, String currIdFrom, String currIdTo, OnCompleted callback) {
        mDate = date;
        mCurrIdFrom = currIdFrom;
        mCurrIdTo = currIdTo;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Created here, so the converter stays null until the background step runs; onPostExecute
        // then reports an empty description.
        mCurrencyConverter = new CurrencyConverter();
        BigDecimal result = mCurrencyConverter.searchRate(mDate, mCurrIdFrom, mCurrIdTo);
        if (!Utils.isNull(result)) {
            mRateAmount = result;
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {

        if (!Utils.isNull(mCallback)) {
            // mRateAmount is set only when searchRate returned a value; a null rate always means
            // failure.
            if (!Utils.isNull(mRateAmount)) {
                mCallback.onTaskCompleted(mRateAmount);
            } else {
                mCallback.onTaskFailed((!Utils.isNull(mCurrencyConverter) ? mCurrencyConverter.getErrorDescription() : StringUtils.EMPTY_STRING));
            }
        }
    }

}
