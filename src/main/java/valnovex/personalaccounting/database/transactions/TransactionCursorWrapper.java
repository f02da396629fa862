/*
 * Turns the current row of a Transactions-table cursor into a Transaction model, one column per
 * setter, using the typed getters inherited from DbCursorWrapper. The four amount columns fall
 * back to 0 when NULL. The attachments and voucher-item columns hold JSON lists, which are parsed
 * with the app's shared Gson only when the column is not blank. Other columns pass through as
 * read. TransactionDbHelper wraps each query cursor in this class and calls getTransaction once
 * per row, after it has positioned the cursor.
 */
package valnovex.personalaccounting.database.transactions;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable.Cols;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.model.VoucherItem;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class TransactionCursorWrapper extends DbCursorWrapper {

    public TransactionCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The row's fields the Transaction model holds; NULL amounts read as 0.
     */
    public Transaction getTransaction() {
        // Reads the row the cursor stands on, so the caller must first move it onto a row with
        // moveToFirst or moveToNext, as TransactionDbHelper does.
        Transaction transaction = new Transaction();
        transaction.setID(getLongValue(Cols.ID));
        transaction.setDirection(getInteger(Cols.DIRECTION));
        transaction.setAccountID(getInteger(Cols.ACCOUNT_ID));
        transaction.setArticleID(getInteger(Cols.ARTICLE_ID));
        transaction.setSubArticleID(getInteger(Cols.SUB_ARTICLE_ID));
        transaction.setCurrID(getStringValue(Cols.CURR_ID));
        transaction.setPostingDate(getDate(Cols.POSTING_DATE));
        Long amount = getLongValue(Cols.AMOUNT);
        // The conditional mixes int 0 with a Long, so Java unboxes amount; without the null check
        // a NULL column would throw NullPointerException here, and the same holds for the other
        // three amounts.
        transaction.setAmount(Utils.isNull(amount) ? 0 : amount);
        Long amountOriginal = getLongValue(Cols.AMOUNT_ORIGINAL);
        transaction.setAmountOriginal(Utils.isNull(amountOriginal) ? 0 : amountOriginal);
        transaction.setComment(getStringValue(Cols.COMMENT));
        transaction.setParentTransactionID(getLongValue(Cols.PARENT_TRANSACTION_ID));
        transaction.setHasChilds(getInteger(Cols.HAS_CHILDS));
        Long amountSrc = getLongValue(Cols.AMOUNT_SRC);
        transaction.setAmountSrc(Utils.isNull(amountSrc) ? 0 : amountSrc);
        Long amountOriginalSrc = getLongValue(Cols.AMOUNT_ORIGINAL_SRC);
        transaction.setAmountOriginalSrc(Utils.isNull(amountOriginalSrc) ? 0 : amountOriginalSrc);
        String attachments = getStringValue(Cols.ATTACHMENTS);
        // A NULL or blank column leaves the attachments as the new Transaction holds them. The
        // TypeToken subclass carries the generic ArrayList<String> type to Gson.
        if (!StringUtils.isNullOrBlank(attachments))
            transaction.setAttachments(AppGson.get().getGson().fromJson(attachments, new TypeToken<ArrayList<String>>() {}.getType()));
        transaction.setTag1ID(getLongValue(Cols.TAG1_ID));
        transaction.setTag2ID(getLongValue(Cols.TAG2_ID));
        transaction.setTag3ID(getLongValue(Cols.TAG3_ID));
        transaction.setTag4ID(getLongValue(Cols.TAG4_ID));
        transaction.setTag5ID(getLongValue(Cols.TAG5_ID));
        transaction.setSmsRuleID(getLongValue(Cols.SMS_RULE_ID));
        transaction.setQRBarcodeData(getStringValue(Cols.QR_BARCODE_DATA));
        transaction.setVoucherNumber(getLongValue(Cols.VOUCHER_NUMBER));
        transaction.setVoucherDate(getStringValue(Cols.VOUCHER_DATE));
        transaction.setVoucherShop(getStringValue(Cols.VOUCHER_SHOP));
        transaction.setVoucherINN(getStringValue(Cols.VOUCHER_INN));
        String voucherItems = getStringValue(Cols.VOUCHER_ITEMS);
        if (!StringUtils.isNullOrBlank(voucherItems))
            transaction.setVoucherItems(AppGson.get().getGson().fromJson(voucherItems, new TypeToken<ArrayList<VoucherItem>>() {}.getType()));
        transaction.setVoucherTotalSum(getLongValue(Cols.VOUCHER_TOTAL_SUM));
        transaction.setVoucherType(getInteger(Cols.VOUCHER_TYPE));
        return transaction;
    }
}
