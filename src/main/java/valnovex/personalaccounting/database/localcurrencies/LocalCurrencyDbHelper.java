/*
 * Maps LocalCurrency models to the LocalCurrencies table through one lazily created shared
 * instance. Reads query the table, turn each row into a model with LocalCurrencyCursorWrapper and
 * close the cursor in a finally block. Both insert and update build their column values in
 * getContentValues, so each write stores the current time as the time stamp and an active flag
 * when the model has none. The two list reads differ only in whether deleted rows are filtered
 * out.
 */
package valnovex.personalaccounting.database.localcurrencies;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.LocalCurrenciesTable;
import valnovex.personalaccounting.database.DbSchema.LocalCurrenciesTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the LocalCurrencies table. Without a connection (database being copied) the
 * reads return null and the writes do nothing.
 */
public class LocalCurrencyDbHelper {

    /**
     * Created by the first get call and reused by all later ones.
     */
    private static LocalCurrencyDbHelper sLocalCurrencyDbHelper;

    private final Context mContext;

    private LocalCurrencyDbHelper(Context context) {
        // Keeping the application context stops the static instance from holding an Activity.
        mContext = context.getApplicationContext();
    }

    public static LocalCurrencyDbHelper get(Context context) {
        if (Utils.isNull(sLocalCurrencyDbHelper)) {
            sLocalCurrencyDbHelper = new LocalCurrencyDbHelper(context);
        }
        return sLocalCurrencyDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched per call instead of cached, because the connection may be null at some moments.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * Deleted currencies are found too, so the currency of an old transaction still resolves.
     */
    public LocalCurrency getCurrencyById(String id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        LocalCurrencyCursorWrapper cursor = new LocalCurrencyCursorWrapper(db.query(LocalCurrenciesTable.NAME, null,
                Cols.ID + " = ?", new String[]{id}, null, null, null));
        try {
            // Ids are matched exactly, and only the first matching row is mapped. No match gives
            // null.
            return cursor.moveToFirst() ? cursor.getLocalCurrency() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The currencies that are not deleted, by id.
     */
    public List<LocalCurrency> getActiveCurrencies() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<LocalCurrency> items = new ArrayList<>();
        // A NULL deleted column counts as active, as does one equal to DbSchema.ACTIVE, so rows
        // with no flag still show.
        LocalCurrencyCursorWrapper cursor = new LocalCurrencyCursorWrapper(db.query(LocalCurrenciesTable.NAME, null,
                Cols.DELETED + " is null or " + Cols.DELETED + " = ?", new String[]{DbSchema.ACTIVE.toString()},
                null, null, Cols.ID));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getLocalCurrency());
            }
        } finally {
            cursor.close();
        }
        // An empty table gives an empty list. Null is returned only when the connection is
        // missing.
        return items;
    }

    /**
     * All currencies, the deleted ones too, by id.
     */
    public List<LocalCurrency> getAllCurrencies() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<LocalCurrency> items = new ArrayList<>();
        // There is no where clause, so deleted rows are included. Rows are sorted by id.
        LocalCurrencyCursorWrapper cursor = new LocalCurrencyCursorWrapper(db.query(LocalCurrenciesTable.NAME, null,
                null, null, null, null, Cols.ID));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getLocalCurrency());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * A currency without a deleted flag is stored as active.
     */
    public void insert(LocalCurrency currency) {
        SQLiteDatabase db = getDatabase();
        // A currency without an id is not written, since the id identifies the row for later reads
        // and updates.
        if (Utils.isNullVarArgs(db, currency) || Utils.isNull(currency.getID())) {
            return;
        }
        ContentValues values = getContentValues(currency);
        values.put(Cols.ID, currency.getID());
        // Unlike update, insert writes the image column even when it is null.
        values.put(Cols.IMAGE_RESOURCE_ID, currency.getImageResourceId());
        db.insert(LocalCurrenciesTable.NAME, null, values);
    }

    /**
     * The stored image is kept when the model has none (a currency added again from the ISO list).
     */
    public void update(LocalCurrency currency) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, currency) || Utils.isNull(currency.getID())) {
            return;
        }
        ContentValues values = getContentValues(currency);
        if (!Utils.isNull(currency.getImageResourceId())) {
            values.put(Cols.IMAGE_RESOURCE_ID, currency.getImageResourceId());
        }
        // When no row matches, the table is left unchanged, because update never adds a row.
        db.update(LocalCurrenciesTable.NAME, values, Cols.ID + " = ?", new String[]{currency.getID()});
    }

    private ContentValues getContentValues(LocalCurrency currency) {
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, currency.getName());
        values.put(Cols.SYMBOL, currency.getSymbol());
        values.put(Cols.FRACTION_DIGITS, currency.getFractionDigits());
        // Because insert and update both use this, an update of a model with a null flag also
        // makes the row active again.
        values.put(Cols.DELETED, Utils.coalesce(currency.getDeleted(), DbSchema.ACTIVE));
        // The time stamp is the time of this write, in milliseconds since the epoch, so every
        // insert or update refreshes it.
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        return values;
    }
}
