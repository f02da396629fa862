/*
 * Turns the current row of a Rates cursor into a Rate with its date, currency pair and amount.
 */
package valnovex.personalaccounting.database.rates;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.RatesTable.Cols;
import valnovex.personalaccounting.model.Rate;

public class RateCursorWrapper extends DbCursorWrapper {

    public RateCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Rate getRate() {
        Rate rate = new Rate();
        rate.setPostingDate(getDate(Cols.POSTING_DATE));
        rate.setCurrIDFrom(getStringValue(Cols.CURR_ID_FROM));
        rate.setCurrIDTo(getStringValue(Cols.CURR_ID_TO));
        int index = getColumnIndex(Cols.AMOUNT);
        // A missing column (index -1) or a NULL amount gives null, so an absent rate is not read
        // as 0.
        rate.setAmount(index < 0 || isNull(index) ? null : getDouble(index));
        return rate;
    }
}
