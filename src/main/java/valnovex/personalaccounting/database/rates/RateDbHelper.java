package valnovex.personalaccounting.database.rates;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema.RatesTable;
import valnovex.personalaccounting.database.DbSchema.RatesTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads the Rates table. Without a connection (database being copied) the reads return null.
 */
public class RateDbHelper {

    private static RateDbHelper sRateDbHelper;

    private final Context mContext;

    private RateDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static RateDbHelper get(Context context) {
        if (Utils.isNull(sRateDbHelper)) {
            sRateDbHelper = new RateDbHelper(context);
        }
        return sRateDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The rates from or to the currency, or all rates for a null currency; the newest first.
     */
    public List<Rate> getRates(String currID) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        String where = Utils.isNull(currID) ? null : Cols.CURR_ID_FROM + " = ? or " + Cols.CURR_ID_TO + " = ?";
        String[] args = Utils.isNull(currID) ? null : new String[]{currID, currID};
        List<Rate> items = new ArrayList<>();
        RateCursorWrapper cursor = new RateCursorWrapper(db.query(RatesTable.NAME, null, where, args,
                null, null, Cols.POSTING_DATE + " desc, " + Cols.CURR_ID_FROM + ", " + Cols.CURR_ID_TO));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getRate());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Stores the rate of the pair on its date, in place of the one stored for that date before.
     */
    public void insert(Rate rate) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.POSTING_DATE, rate.getPostingDate().getTime());
        values.put(Cols.CURR_ID_FROM, rate.getCurrIDFrom());
        values.put(Cols.CURR_ID_TO, rate.getCurrIDTo());
        values.put(Cols.AMOUNT, rate.getAmount());
        db.insertWithOnConflict(RatesTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
