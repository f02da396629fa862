package valnovex.personalaccounting.database.transactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.Utils;

/**
 * Writes the Transactions table. Without a connection (database being copied) nothing is
 * written.
 */
public class TransactionDbHelper {

    private static TransactionDbHelper sTransactionDbHelper;

    private final Context mContext;

    private TransactionDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static TransactionDbHelper get(Context context) {
        if (Utils.isNull(sTransactionDbHelper)) {
            sTransactionDbHelper = new TransactionDbHelper(context);
        }
        return sTransactionDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * Inserts an active transaction stamped (time_stamp and create_time_stamp) with the current
     * time, sets its new id on the object and returns it; -1 when nothing was inserted.
     */
    public long insert(Transaction transaction) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, transaction)) {
            return -1;
        }
        long now = Calendar.getInstance().getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put(Cols.DIRECTION, transaction.getDirection());
        values.put(Cols.ACCOUNT_ID, transaction.getAccountID());
        values.put(Cols.ARTICLE_ID, transaction.getArticleID());
        values.put(Cols.SUB_ARTICLE_ID, transaction.getSubArticleID());
        values.put(Cols.CURR_ID, transaction.getCurrID());
        values.put(Cols.POSTING_DATE, Utils.isNull(transaction.getPostingDate()) ? null : transaction.getPostingDate().getTime());
        values.put(Cols.AMOUNT, transaction.getAmount());
        values.put(Cols.AMOUNT_ORIGINAL, transaction.getAmountOriginal());
        values.put(Cols.TAG1_ID, transaction.getTag1ID());
        values.put(Cols.TAG2_ID, transaction.getTag2ID());
        values.put(Cols.TAG3_ID, transaction.getTag3ID());
        values.put(Cols.TAG4_ID, transaction.getTag4ID());
        values.put(Cols.TAG5_ID, transaction.getTag5ID());
        values.put(Cols.DELETED, DbSchema.ACTIVE);
        values.put(Cols.TIME_STAMP, now);
        values.put(Cols.CREATE_TIME_STAMP, now);
        long id = db.insert(TransactionsTable.NAME, null, values);
        if (id != -1) {
            transaction.setID(id);
        }
        return id;
    }

    /**
     * The newest time_stamp of the table in milliseconds, 0 when there is none or no connection.
     */
    public long getMaxTimeStamp() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return 0;
        }
        Cursor cursor = db.query(TransactionsTable.NAME, new String[]{"max(" + Cols.TIME_STAMP + ")"}, null, null, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
