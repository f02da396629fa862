/*
 * Maps SchedulerTransaction models to the SchedulerTransactions table through one lazily created
 * shared instance. Reads go through SchedulerTransactionCursorWrapper. Insert and update share
 * toContentValues, while updatePostingDates and delete write only the columns they change. Rows
 * are soft deleted: delete sets the flag and getActiveSchedulerTransactions filters on it, so the
 * row and its id stay in the table. Every method fetches the connection anew and returns early
 * when it is missing, or when the model lacks an id that the method needs.
 */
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
 * Reads and writes the SchedulerTransactions table.
 */
public class SchedulerTransactionDbHelper {

    /**
     * Set by the first get call; later calls return it unchanged.
     */
    private static SchedulerTransactionDbHelper sSchedulerTransactionDbHelper;

    private final Context mContext;

    private SchedulerTransactionDbHelper(Context context) {
        // Only the application context is kept, so the static instance holds no Activity.
        mContext = context.getApplicationContext();
    }

    public static SchedulerTransactionDbHelper get(Context context) {
        if (Utils.isNull(sSchedulerTransactionDbHelper)) {
            sSchedulerTransactionDbHelper = new SchedulerTransactionDbHelper(context);
        }
        return sSchedulerTransactionDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched per call, because the connection can be null at some moments.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The rows not deleted, by name; empty without a connection.
     */
    public List<SchedulerTransaction> getActiveSchedulerTransactions() {
        // The list is made before the connection check, so callers can iterate the result without
        // a null test, unlike the helpers that return null.
        List<SchedulerTransaction> result = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return result;
        }
        // Sorting with collate nocase ignores letter case: the names "beta" and "Alpha" come out
        // as Alpha, then beta. The default binary order would put any capital before any lowercase
        // letter.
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
        // Dates go in as epoch milliseconds. A null date writes NULL and clears the stored value.
        values.put(Cols.NEXT_POSTING_DATE, Utils.isNull(item.getNextPostingDate()) ? null : item.getNextPostingDate().getTime());
        values.put(Cols.LAST_POSTING_DATE, Utils.isNull(item.getLastPostingDate()) ? null : item.getLastPostingDate().getTime());
        // Only the two posting-date columns change; the rest of the row is left as stored.
        db.update(SchedulerTransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{item.getID().toString()});
    }

    /**
     * Inserts the row (the id is the table's own) and returns its id; -1 when nothing was inserted.
     */
    public long insert(SchedulerTransaction item) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, item)) {
            return -1;
        }
        // toContentValues carries no id, so the table assigns one. SQLiteDatabase.insert returns
        // the new row id, or -1 on error.
        return db.insert(SchedulerTransactionsTable.NAME, null, toContentValues(item));
    }

    /**
     * Writes the row's columns, posting dates included.
     */
    public void update(SchedulerTransaction item) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, item) || Utils.isNull(item.getID())) {
            return;
        }
        // Every column in toContentValues is overwritten, nulls included. The deleted flag and the
        // tag columns are not among them, so they keep their stored values.
        db.update(SchedulerTransactionsTable.NAME, toContentValues(item), Cols.ID + " = ?", new String[]{item.getID().toString()});
    }

    /**
     * Marks the row deleted.
     */
    public void delete(SchedulerTransaction item) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, item) || Utils.isNull(item.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        // The row stays in the table with the deleted flag set, and getActiveSchedulerTransactions
        // then leaves it out.
        values.put(Cols.DELETED, DbSchema.DELETED);
        db.update(SchedulerTransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{item.getID().toString()});
    }

    /**
     * Shared by insert and update. It holds no id, deleted flag or tag column, and dates become
     * epoch milliseconds or NULL.
     */
    private static ContentValues toContentValues(SchedulerTransaction item) {
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, item.getName());
        values.put(Cols.DIRECTION, item.getDirection());
        values.put(Cols.ACCOUNT_ID, item.getAccountID());
        values.put(Cols.ARTICLE_ID, item.getArticleID());
        values.put(Cols.SUB_ARTICLE_ID, item.getSubArticleID());
        values.put(Cols.CURR_ID, item.getCurrID());
        values.put(Cols.AMOUNT, item.getAmount());
        values.put(Cols.AMOUNT_ORIGINAL, item.getAmountOriginal());
        values.put(Cols.COMMENT, item.getComment());
        values.put(Cols.PERIOD_TYPE, item.getPeriodType());
        values.put(Cols.PERIOD_VALUE, item.getPeriodValue());
        values.put(Cols.START_DATE, Utils.isNull(item.getStartDate()) ? null : item.getStartDate().getTime());
        values.put(Cols.END_DATE, Utils.isNull(item.getEndDate()) ? null : item.getEndDate().getTime());
        values.put(Cols.NEXT_POSTING_DATE, Utils.isNull(item.getNextPostingDate()) ? null : item.getNextPostingDate().getTime());
        values.put(Cols.LAST_POSTING_DATE, Utils.isNull(item.getLastPostingDate()) ? null : item.getLastPostingDate().getTime());
        values.put(Cols.ENABLED, item.getEnabled());
        values.put(Cols.NOTIFICATION_SAME_DAY, item.getNotificationSameDay());
        values.put(Cols.NOTIFICATION_BEFORE_DAY, item.getNotificationBeforeDay());
        return values;
    }
}
