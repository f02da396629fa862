/*
 * Keeps the app's transactions in the Transactions table through one shared instance per process.
 * Every call fetches the operation database from DbSchemaHelper, so a null connection turns reads
 * into null, 0 or -1 and writes into no-ops. insert and update build their values through
 * toContentValues, and each adds its own extra columns and stamps. delete only sets the DELETED
 * flag, so the active-only reads filter on DELETED being NULL or ACTIVE. Reads wrap their cursors
 * in TransactionCursorWrapper and close them in finally, and the built queries add each argument
 * in the same order as its ? placeholder.
 */
package valnovex.personalaccounting.database.transactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Writes the Transactions table. Without a connection (database being copied) nothing is
 * written.
 */
public class TransactionDbHelper {

    /**
     * Created on the first get call and then kept for the life of the process.
     */
    private static TransactionDbHelper sTransactionDbHelper;

    private final Context mContext;

    private TransactionDbHelper(Context context) {
        // The application context keeps the process-wide instance from holding on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static TransactionDbHelper get(Context context) {
        if (Utils.isNull(sTransactionDbHelper)) {
            sTransactionDbHelper = new TransactionDbHelper(context);
        }
        return sTransactionDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched on every call rather than cached, so a connection that is gone or back is seen
        // each time; callers treat null as no connection.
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
        // One reading feeds both stamps, so time_stamp and create_time_stamp of a new row are
        // equal.
        long now = Calendar.getInstance().getTimeInMillis();
        ContentValues values = toContentValues(transaction);
        // DELETED, the stamps and SCHEDULER_ID are set only here and not in toContentValues, so
        // update never revives a deleted row or changes its scheduler link.
        values.put(Cols.DELETED, DbSchema.ACTIVE);
        values.put(Cols.TIME_STAMP, now);
        values.put(Cols.CREATE_TIME_STAMP, now);
        values.put(Cols.SCHEDULER_ID, transaction.getSchedulerID());
        long id = db.insert(TransactionsTable.NAME, null, values);
        // db.insert returns -1 when the row is rejected; the object then keeps its old id.
        if (id != -1) {
            transaction.setID(id);
        }
        return id;
    }

    /**
     * The columns that insert and update both write.
     */
    private static ContentValues toContentValues(Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put(Cols.DIRECTION, transaction.getDirection());
        values.put(Cols.ACCOUNT_ID, transaction.getAccountID());
        values.put(Cols.ARTICLE_ID, transaction.getArticleID());
        values.put(Cols.SUB_ARTICLE_ID, transaction.getSubArticleID());
        values.put(Cols.CURR_ID, transaction.getCurrID());
        // Dates are stored as epoch milliseconds; a null posting date writes NULL.
        values.put(Cols.POSTING_DATE, Utils.isNull(transaction.getPostingDate()) ? null : transaction.getPostingDate().getTime());
        values.put(Cols.AMOUNT, transaction.getAmount());
        values.put(Cols.AMOUNT_ORIGINAL, transaction.getAmountOriginal());
        values.put(Cols.COMMENT, transaction.getComment());
        values.put(Cols.PARENT_TRANSACTION_ID, transaction.getParentTransactionID());
        // HAS_CHILDS, and VOUCHER_TYPE below, are left out when null, so an update keeps the
        // stored value and an insert leaves the column unset.
        if (!Utils.isNull(transaction.getHasChilds()))
            values.put(Cols.HAS_CHILDS, transaction.getHasChilds());
        values.put(Cols.TAG1_ID, transaction.getTag1ID());
        values.put(Cols.TAG2_ID, transaction.getTag2ID());
        values.put(Cols.TAG3_ID, transaction.getTag3ID());
        values.put(Cols.TAG4_ID, transaction.getTag4ID());
        values.put(Cols.TAG5_ID, transaction.getTag5ID());
        values.put(Cols.QR_BARCODE_DATA, transaction.getQRBarcodeData());
        values.put(Cols.VOUCHER_NUMBER, transaction.getVoucherNumber());
        values.put(Cols.VOUCHER_DATE, transaction.getVoucherDate());
        values.put(Cols.VOUCHER_SHOP, transaction.getVoucherShop());
        values.put(Cols.VOUCHER_INN, transaction.getVoucherINN());
        // An empty item list is stored as NULL, which TransactionCursorWrapper skips when it reads
        // the row back.
        values.put(Cols.VOUCHER_ITEMS, transaction.getVoucherItems().isEmpty() ? null : AppGson.get().getGson().toJson(transaction.getVoucherItems()));
        // The total sum is written only when isVoucherExists reports a voucher; otherwise the
        // column becomes NULL.
        values.put(Cols.VOUCHER_TOTAL_SUM, transaction.isVoucherExists() ? transaction.getVoucherTotalSum() : null);
        if (!Utils.isNull(transaction.getVoucherType()))
            values.put(Cols.VOUCHER_TYPE, transaction.getVoucherType());
        return values;
    }

    /**
     * The transaction, or null when there is no row with the id or no connection.
     */
    public Transaction getTransactionById(Long id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        // Matches on id alone, without the DELETED filter, so a deleted transaction is still
        // returned.
        TransactionCursorWrapper cursor = new TransactionCursorWrapper(db.query(TransactionsTable.NAME, null,
                Cols.ID + " = ?", new String[]{id.toString()}, null, null, null));
        try {
            return cursor.moveToFirst() ? cursor.getTransaction() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the fields the model holds and stamps the row (time_stamp) with the current time.
     */
    public void update(Transaction transaction) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, transaction) || Utils.isNull(transaction.getID())) {
            return;
        }
        // AMOUNT_SRC and AMOUNT_ORIGINAL_SRC are written only here, so a row from insert keeps
        // whatever the table gives them until its first update, and TransactionCursorWrapper reads
        // NULL there as 0.
        ContentValues values = toContentValues(transaction);
        values.put(Cols.AMOUNT_SRC, transaction.getAmountSrc());
        values.put(Cols.AMOUNT_ORIGINAL_SRC, transaction.getAmountOriginalSrc());
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        // When no row has this id nothing changes, and the affected-row count is not checked.
        db.update(TransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{transaction.getID().toString()});
    }

    /**
     * The distinct non-blank comments of the active transactions, for the comment suggestions and
     * their list. articleID null means every article; isExcludeDenied leaves out the texts in
     * DeniedAutoCompleteTexts; isOrderByUsage puts the most used first, else they come in
     * alphabetical order. Null without a connection.
     */
    public String[] getAutoCompleteCommentTexts(Integer articleID, boolean isExcludeDenied, boolean isOrderByUsage) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<String> args = new ArrayList<>();
        // The first argument fills the DELETED placeholder of the base query, and the article id,
        // when given, comes second, in the order the placeholders appear.
        args.add(DbSchema.ACTIVE.toString());
        String sql = "select " + Cols.COMMENT + " from " + TransactionsTable.NAME +
                " where (" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)" +
                " and " + Cols.COMMENT + " is not null and trim(" + Cols.COMMENT + ") <> ''";
        if (!Utils.isNull(articleID)) {
            sql += " and " + Cols.ARTICLE_ID + " = ?";
            args.add(articleID.toString());
        }
        if (isExcludeDenied) {
            // The denied texts come from a subquery that takes no argument, so args stays in step
            // with the placeholders.
            sql += " and " + Cols.COMMENT + " not in (select " + DbSchema.DeniedAutoCompleteTextsTable.Cols.AUTO_COMPLETE_TEXT +
                    " from " + DbSchema.DeniedAutoCompleteTextsTable.NAME + ")";
        }
        // Grouping yields each comment once. For example, a comment used three times ranks above
        // one used twice, and a tie goes to the comment whose latest posting date is newer.
        // collate nocase sorts without regard to ASCII letter case.
        sql += " group by " + Cols.COMMENT + " order by " +
                (isOrderByUsage ? "count(*) desc, max(" + Cols.POSTING_DATE + ") desc" : Cols.COMMENT + " collate nocase");
        List<String> texts = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // An empty array, not null, when no comment matches.
        return texts.toArray(new String[0]);
    }

    /**
     * Marks the transaction deleted and stamps the row (time_stamp) with the current time.
     */
    public void delete(Transaction transaction) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, transaction) || Utils.isNull(transaction.getID())) {
            return;
        }
        // The row is kept, so getTransactionById and getTransactions() still return it, and its
        // new time_stamp raises getMaxTimeStamp.
        ContentValues values = new ContentValues();
        values.put(Cols.DELETED, DbSchema.DELETED);
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        db.update(TransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{transaction.getID().toString()});
    }

    /**
     * The active transactions whose parent is the given one (the lines of a split receipt).
     */
    public List<Transaction> getChildTransactions(Long parentTransactionId) {
        // The children come through getTransactions, ordered by posting date and then id; the
        // result is null when there is no connection.
        return getTransactions(Cols.PARENT_TRANSACTION_ID + " = ? and (" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)",
                new String[]{String.valueOf(parentTransactionId), DbSchema.ACTIVE.toString()});
    }

    public boolean hasChildTransactions(Long parentTransactionId) {
        // A null id gives false without querying; otherwise the result is true when at least one
        // active child exists.
        return !Utils.isNull(parentTransactionId) && !ListUtils.isEmpty(getChildTransactions(parentTransactionId));
    }

    /**
     * The newest time_stamp of the table in milliseconds, 0 when there is none or no connection.
     */
    public long getMaxTimeStamp() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return 0;
        }
        // max() over an empty table still yields one row holding NULL, which the isNull check
        // turns into 0.
        Cursor cursor = db.query(TransactionsTable.NAME, new String[]{"max(" + Cols.TIME_STAMP + ")"}, null, null, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
    /**
     * The transactions not deleted, by posting date; null without a connection.
     */
    public List<Transaction> getActiveTransactions() {
        return getTransactions("(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)", new String[]{DbSchema.ACTIVE.toString()});
    }

    /**
     * Every row, deleted ones included, by posting date; null without a connection.
     */
    public List<Transaction> getTransactions() {
        return getTransactions(null, null);
    }

    /**
     * Every list read ends here. selection and selectionArgs go straight to SQLiteDatabase.query,
     * where null means all rows, and rows come ordered by posting date and then by id for equal
     * dates.
     */
    public List<Transaction> getTransactions(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<Transaction> transactions = new ArrayList<>();
        TransactionCursorWrapper cursor = new TransactionCursorWrapper(db.query(TransactionsTable.NAME, null,
                selection, selectionArgs, null, null, Cols.POSTING_DATE + ", " + Cols.ID));
        try {
            while (cursor.moveToNext()) {
                transactions.add(cursor.getTransaction());
            }
        } finally {
            cursor.close();
        }
        return transactions;
    }

    /**
     * Writes the transaction's attachment names (a JSON list; none: NULL).
     */
    public void updateAttachments(Transaction transaction) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, transaction) || Utils.isNull(transaction.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        // A null list writes NULL, but an empty list is written as "[]", which is not blank, so
        // TransactionCursorWrapper parses it back into an empty list.
        values.put(Cols.ATTACHMENTS, Utils.isNull(transaction.getAttachments()) ? null : AppGson.get().getGson().toJson(transaction.getAttachments()));
        db.update(TransactionsTable.NAME, values, Cols.ID + " = ?", new String[]{transaction.getID().toString()});
    }

    /**
     * The active transactions that pass every filter given, the newest first. A null filter (and
     * an empty list, and Account.ALL_ACCOUNTS_ID for the account) passes everything. An article
     * filter with sub-articles passes only those sub-articles of its article; tags pass a
     * transaction that carries any of them. Null without a connection.
     */
    public List<Transaction> getTransactionsByFilter(PageItemContent period, Integer accountId, Integer articleId, Integer subArticleId,
                                                     List<ArticleSubArticleFilter> articleFilters, Integer direction,
                                                     List<Integer> accountIds, Integer schedulerId, Long smsRuleId, List<Long> tagIds) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        // Each condition appends its placeholder and its argument together, so args stays in
        // placeholder order; the first argument fills this DELETED check.
        StringBuilder where = new StringBuilder("(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)");
        List<String> args = new ArrayList<>();
        args.add(DbSchema.ACTIVE.toString());
        // A period bounds the posting date on both ends, inclusive, in epoch milliseconds, and
        // both of its dates must be non-null.
        if (!Utils.isNull(period)) {
            addCondition(where, args, Cols.POSTING_DATE + " >= ?", period.getDateFrom().getTime());
            addCondition(where, args, Cols.POSTING_DATE + " <= ?", period.getDateTo().getTime());
        }
        // accountId and accountIds are joined with and, so when both are given a transaction must
        // have that account and also be in the list.
        if (!Utils.isNull(accountId) && !Account.ALL_ACCOUNTS_ID.equals(accountId))
            addCondition(where, args, Cols.ACCOUNT_ID + " = ?", accountId);
        if (!Utils.isNull(articleId))
            addCondition(where, args, Cols.ARTICLE_ID + " = ?", articleId);
        if (!Utils.isNull(subArticleId))
            addCondition(where, args, Cols.SUB_ARTICLE_ID + " = ?", subArticleId);
        if (!Utils.isNull(direction))
            addCondition(where, args, Cols.DIRECTION + " = ?", direction);
        if (!Utils.isNull(schedulerId))
            addCondition(where, args, Cols.SCHEDULER_ID + " = ?", schedulerId);
        if (!Utils.isNull(smsRuleId))
            addCondition(where, args, Cols.SMS_RULE_ID + " = ?", smsRuleId);
        if (!Utils.isNull(accountIds) && !accountIds.isEmpty())
            where.append(" and ").append(Cols.ACCOUNT_ID).append(" in (").append(addArgs(args, accountIds)).append(")");
        // The filters are joined with or. For example, article 5 with sub-articles 7 and 8, plus
        // article 9 alone, give ((article_id = ? and sub_article_id in (?, ?)) or (article_id =
        // ?)) with the arguments 5, 7, 8, 9, because each article id is added before its
        // sub-article ids.
        if (!Utils.isNull(articleFilters) && !articleFilters.isEmpty()) {
            List<String> articleConditions = new ArrayList<>();
            for (ArticleSubArticleFilter filter : articleFilters) {
                args.add(String.valueOf(filter.getArticleID()));
                String condition = Cols.ARTICLE_ID + " = ?";
                if (!Utils.isNull(filter.getSubArticleIDs()) && !filter.getSubArticleIDs().isEmpty())
                    condition += " and " + Cols.SUB_ARTICLE_ID + " in (" + addArgs(args, filter.getSubArticleIDs()) + ")";
                articleConditions.add("(" + condition + ")");
            }
            where.append(" and (").append(TextUtils.join(" or ", articleConditions)).append(")");
        }
        // The tag ids are added once for each of the five tag columns, so two tag ids make ten
        // arguments, and a transaction passes when any of its tag columns holds one of them.
        if (!Utils.isNull(tagIds) && !tagIds.isEmpty()) {
            List<String> tagConditions = new ArrayList<>();
            for (String tagColumn : new String[]{Cols.TAG1_ID, Cols.TAG2_ID, Cols.TAG3_ID, Cols.TAG4_ID, Cols.TAG5_ID})
                tagConditions.add(tagColumn + " in (" + addArgs(args, tagIds) + ")");
            where.append(" and (").append(TextUtils.join(" or ", tagConditions)).append(")");
        }
        List<Transaction> transactions = new ArrayList<>();
        // Newest posting date first. Within a date, coalesce(parent, id) gives a parent and its
        // children the same key, so they sort together, and the ascending id then puts the lowest
        // id of that group first.
        TransactionCursorWrapper cursor = new TransactionCursorWrapper(db.query(TransactionsTable.NAME, null,
                where.toString(), args.toArray(new String[0]), null, null, Cols.POSTING_DATE + " desc, "
                + "coalesce(" + Cols.PARENT_TRANSACTION_ID + ", " + Cols.ID + ") desc, " + Cols.ID)); // children under their parent
        try {
            while (cursor.moveToNext()) {
                transactions.add(cursor.getTransaction());
            }
        } finally {
            cursor.close();
        }
        return transactions;
    }

    /**
     * value must be non-null, since it is stored as its toString text.
     */
    private static void addCondition(StringBuilder where, List<String> args, String condition, Object value) {
        where.append(" and ").append(condition);
        args.add(value.toString());
    }

    /**
     * Adds the values as arguments and returns their placeholders, for example "?, ?".
     */
    private static String addArgs(List<String> args, List<?> values) {
        // An empty list yields an empty string and so "in ()", which is why every caller checks
        // for an empty list first.
        List<String> placeholders = new ArrayList<>();
        for (Object value : values) {
            args.add(String.valueOf(value));
            placeholders.add("?");
        }
        return TextUtils.join(", ", placeholders);
    }
}
