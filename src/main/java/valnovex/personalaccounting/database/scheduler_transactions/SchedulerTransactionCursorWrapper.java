/*
 * Turns the current row of a SchedulerTransactions cursor into a SchedulerTransaction, column by
 * column, through the typed getters of DbCursorWrapper.
 */
package valnovex.personalaccounting.database.scheduler_transactions;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.SchedulerTransactionsTable.Cols;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.utils.Utils;

public class SchedulerTransactionCursorWrapper extends DbCursorWrapper {

    public SchedulerTransactionCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The current row; NULL amounts read as 0.
     */
    public SchedulerTransaction getSchedulerTransaction() {
        SchedulerTransaction item = new SchedulerTransaction(getInteger(Cols.ID));
        item.setName(getStringValue(Cols.NAME));
        item.setDirection(getInteger(Cols.DIRECTION));
        item.setAccountID(getInteger(Cols.ACCOUNT_ID));
        item.setArticleID(getInteger(Cols.ARTICLE_ID));
        item.setSubArticleID(getInteger(Cols.SUB_ARTICLE_ID));
        item.setCurrID(getStringValue(Cols.CURR_ID));
        // Only the two amounts fall back to 0. The other integer, long and date fields keep null
        // for a NULL column.
        Long amount = getLongValue(Cols.AMOUNT);
        item.setAmount(Utils.isNull(amount) ? 0 : amount);
        Long amountOriginal = getLongValue(Cols.AMOUNT_ORIGINAL);
        item.setAmountOriginal(Utils.isNull(amountOriginal) ? 0 : amountOriginal);
        item.setComment(getStringValue(Cols.COMMENT));
        item.setPeriodType(getInteger(Cols.PERIOD_TYPE));
        item.setPeriodValue(getInteger(Cols.PERIOD_VALUE));
        // Dates come back through getDate. SchedulerTransactionDbHelper writes them as epoch
        // milliseconds from Date.getTime.
        item.setStartDate(getDate(Cols.START_DATE));
        item.setEndDate(getDate(Cols.END_DATE));
        item.setNextPostingDate(getDate(Cols.NEXT_POSTING_DATE));
        item.setLastPostingDate(getDate(Cols.LAST_POSTING_DATE));
        item.setEnabled(getInteger(Cols.ENABLED));
        item.setNotificationSameDay(getInteger(Cols.NOTIFICATION_SAME_DAY));
        item.setNotificationBeforeDay(getInteger(Cols.NOTIFICATION_BEFORE_DAY));
        // The five tag columns are named by literal strings, not Cols constants.
        // SchedulerTransactionDbHelper's toContentValues writes no tag column, so its update
        // leaves the stored tags as they are and its insert does not set them.
        item.setTag1ID(getLongValue("tag1_id"));
        item.setTag2ID(getLongValue("tag2_id"));
        item.setTag3ID(getLongValue("tag3_id"));
        item.setTag4ID(getLongValue("tag4_id"));
        item.setTag5ID(getLongValue("tag5_id"));
        return item;
    }
}
