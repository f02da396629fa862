/*
 * Turns the current row of a LocalCurrencies cursor into a LocalCurrency, reading each column
 * through the typed getters of DbCursorWrapper.
 */
package valnovex.personalaccounting.database.localcurrencies;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.LocalCurrenciesTable.Cols;
import valnovex.personalaccounting.model.LocalCurrency;

public class LocalCurrencyCursorWrapper extends DbCursorWrapper {

    public LocalCurrencyCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public LocalCurrency getLocalCurrency() {
        LocalCurrency currency = new LocalCurrency(getStringValue(Cols.ID));
        currency.setName(getStringValue(Cols.NAME));
        currency.setImageResourceId(getStringValue(Cols.IMAGE_RESOURCE_ID));
        currency.setFractionDigits(getInteger(Cols.FRACTION_DIGITS));
        currency.setSymbol(getStringValue(Cols.SYMBOL));
        // The deleted flag is kept as read, null included. LocalCurrencyDbHelper stores a null
        // flag as active when it writes.
        currency.setDeleted(getInteger(Cols.DELETED));
        return currency;
    }
}
