/*
 * Resolves both sides of a money transfer from either one of its transactions, reading the other
 * side from the transaction database. A transaction with article 2 is the source, and its child
 * row, matched by parent_transaction_id, is the destination. A transaction with article 1 is the
 * destination, and its linked transaction is the source. A descriptor is always returned: any
 * other article, or a null item or article, leaves both sides null.
 */
package valnovex.personalaccounting.others;

import android.content.Context;

import java.util.List;

import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.Utils;

public class TransferTransactionHelper {

    public static class TransferTransactionDescriptor {

        private Transaction transactionFrom;
        private Transaction transactionTo;

        public TransferTransactionDescriptor(Transaction transactionFrom, Transaction transactionTo) {
            this.transactionFrom = transactionFrom;
            this.transactionTo = transactionTo;
        }

        public Transaction getTransactionFrom() {
            return transactionFrom;
        }

        public Transaction getTransactionTo() {
            return transactionTo;
        }

        /**
         * True only when both sides were resolved; a source with no child row gives false.
         */
        public boolean isCorrectTransfer() {
            return !Utils.isNull(transactionTo) && !Utils.isNull(transactionFrom);
        }

        public void setTransactionFrom(Transaction transactionFrom) {
            this.transactionFrom = transactionFrom;
        }

        public void setTransactionTo(Transaction transactionTo) {
            this.transactionTo = transactionTo;
        }
    }

    public static TransferTransactionDescriptor getTransferTransaction(Transaction item, Context ctx) {
        Transaction transactionFrom = null;
        Transaction transactionTo = null;
        if(!Utils.isNull(item) && !Utils.isNull(item.getArticleID())) {
            // article 2: the item is the source, its child transaction is the destination
            if(item.getArticleID().equals(2)) {
                // If several child rows match, only the first is taken as the destination.
                List<Transaction> items = TransactionDbHelper.get(ctx).getTransactions("parent_transaction_id=?", new String[]{item.getID().toString()});
                if(!Utils.isNull(items) && (items.size() > 0)){
                    transactionTo = items.get(0);
                }
                transactionFrom = item;
            // article 1: the item is the destination, the linked transaction is the source
            } else if(item.getArticleID().equals(1)) {
                transactionFrom = TransactionDbHelper.get(ctx).getTransactionById(item.getLinkTransactionID());
                transactionTo = item;
            }

        }
        return new TransferTransactionDescriptor(transactionFrom, transactionTo);
    }
}
