package valnovex.personalaccounting.database.scheduler_transactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.SchedulerTransactionsTable;
import valnovex.personalaccounting.database.DbSchema.SchedulerTransactionsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads the SchedulerTransactions table and writes its posting dates.
 */
public class SchedulerTransactionDbHelper {

    private static SchedulerTransactionDbHelper sSchedulerTransactionDbHelper;

    private final Context mContext;

    private SchedulerTransactionDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static SchedulerTransactionDbHelper get(Context context) {
        if (Utils.isNull(sSchedulerTransactionDbHelper)) {
            sSchedulerTransactionDbHelper = new SchedulerTransactionDbHelper(context);
        }
        return sSchedulerTransactionDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The rows not deleted, by name; empty without a connection.
     */
    public List<SchedulerTransaction> getActiveSchedulerTransactions() {
        List<SchedulerTransaction> result = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return result;
        }
        SchedulerTransactionCursorWrapper cursor = new SchedulerTransactionCursorWrapper(db.query(SchedulerTransactionsTable.NAME, null,
                "(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)", new String[]{DbSchema.ACTIVE.toString()},
                null, null, Cols.NAME + " collate nocase"));
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getSchedulerTransaction());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the next and last posting dates of the row.
     */
    public void updatePostingDates(SchedulerTransaction item) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, item) || Utils.isNull(item.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.NEXT_POSTING_DATE, Utils.isNull(item.getNextPostingDate()) ? null : item.getNextPostingDate().getTime());
        values.put(Cols.LAST_POSTING_DATE, Utils.isNull(item.getLastPostingDate()) ? null : item.getLastPostingDate().getTime());
        db.update(SchedulerTransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{item.getID().toString()});
    }
}
