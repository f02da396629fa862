/*
 * Runs CurrencyConverter.searchRate in doInBackground and reports the outcome to an OnCompleted
 * callback. A non-null rate is kept in mRateAmount, and onPostExecute then calls onTaskCompleted
 * with it. Otherwise it calls onTaskFailed with the converter's error description, or an empty
 * string when no converter was created. searchAndStoreRate builds on this: on success it inserts a
 * Rate row, on failure it shows a toast, and in both cases it runs onDone afterwards.
 */
package valnovex.personalaccounting.currencyconverterapi;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;

import valnovex.personalaccounting.database.rates.RateDbHelper;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.utils.AsyncTaskBase;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Async + callback
 */
public class CurrencyConverterSearchTask extends AsyncTaskBase<Void, Void, Void> {

    public interface OnCompleted {
        void onTaskCompleted(BigDecimal rateAmount);
        void onTaskFailed(String errorDescription);
    }

    private final Context mContext;
    private CurrencyConverter mCurrencyConverter;
    private Date mDate;
    private String mCurrIdFrom;
    private String mCurrIdTo;
    private BigDecimal mRateAmount;

    private OnCompleted mCallback;

    public CurrencyConverterSearchTask(Context context, Date date, String currIdFrom, String currIdTo, OnCompleted callback) {
        // Keeps only the application context, so the task holds no reference to a shorter-lived
        // context such as an Activity.
        mContext = context.getApplicationContext();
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

        // Stored in a field because onPostExecute reads its error description after a failure.
        mCurrencyConverter = new CurrencyConverter(mContext);
        BigDecimal result = mCurrencyConverter.searchRate(mDate, mCurrIdFrom, mCurrIdTo);
        // A null result leaves mRateAmount null, which onPostExecute treats as failure.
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

        // With no callback the outcome is dropped.
        if (!Utils.isNull(mCallback)) {
            if (!Utils.isNull(mRateAmount)) {
                mCallback.onTaskCompleted(mRateAmount);
            } else {
                // A null converter means doInBackground did not get to create one, so an empty
                // message is passed.
                mCallback.onTaskFailed((!Utils.isNull(mCurrencyConverter) ? mCurrencyConverter.getErrorDescription() : StringUtils.EMPTY_STRING));
            }
        }
    }

    /**
     * Fetches the rate of the pair on the day of the date, stores it as that day's Rates row and
     * then runs onDone; a failure shows the task's message and runs onDone all the same, so that
     * the caller goes on with its fallback.
     */
    public static void searchAndStoreRate(Context context, Date date, String currIdFrom, String currIdTo, Runnable onDone) {
        Context appContext = context.getApplicationContext();
        new CurrencyConverterSearchTask(appContext, date, currIdFrom, currIdTo, new OnCompleted() {
            @Override
            public void onTaskCompleted(BigDecimal rateAmount) {
                Rate rate = new Rate();
                // The posting date comes from PageItemsHolder.getDayStart(date), not from the raw
                // date with its time.
                rate.setPostingDate(PageItemsHolder.getDayStart(date).getTime());
                rate.setCurrIDFrom(currIdFrom);
                rate.setCurrIDTo(currIdTo);
                // Stored as a double, so any precision beyond a double's is lost.
                rate.setAmount(rateAmount.doubleValue());
                RateDbHelper.get(appContext).insert(rate);
                onDone.run();
            }

            @Override
            public void onTaskFailed(String errorDescription) {
                ToastUtils.showToastLong(errorDescription, appContext);
                // onDone runs on both paths; on success it runs only after the insert.
                onDone.run();
            }
        }).executeAsync();
    }

}
