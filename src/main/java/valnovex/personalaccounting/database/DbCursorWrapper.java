package valnovex.personalaccounting.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;

import valnovex.personalaccounting.utils.Utils;

/**
 * Reads nullable column values by name. A NULL value, or a column the table does not have
 * (yet, during an upgrade), reads as null. Dates are stored as milliseconds.
 */
public class DbCursorWrapper extends CursorWrapper {

    public DbCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    private boolean isNullValue(int index) {
        return index < 0 || isNull(index);
    }

    protected Integer getInteger(String column) {
        int index = getColumnIndex(column);
        return isNullValue(index) ? null : getInt(index);
    }

    protected Long getLongValue(String column) {
        int index = getColumnIndex(column);
        return isNullValue(index) ? null : getLong(index);
    }

    protected String getStringValue(String column) {
        int index = getColumnIndex(column);
        return isNullValue(index) ? null : getString(index);
    }

    protected Date getDate(String column) {
        Long value = getLongValue(column);
        return Utils.isNull(value) ? null : new Date(value);
    }
}
