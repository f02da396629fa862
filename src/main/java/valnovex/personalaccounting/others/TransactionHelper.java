package valnovex.personalaccounting.others;

import android.content.Context;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class TransactionHelper {

    /**
     * Undoes one line of a split receipt: the child is deleted and its amounts go back to the
     * parent, which loses the has-children flag with its last child.
     */
    public static void removeChildTransaction(Transaction child, Transaction parent, Context context) {
        if (Utils.isNullVarArgs(child, parent, context))
            return;
        TransactionDbHelper transactionDbHelper = TransactionDbHelper.get(context);
        transactionDbHelper.delete(child);
        parent.setAmount(parent.getAmount() + child.getAmount());
        parent.setAmountOriginal(parent.getAmountOriginal() + child.getAmountOriginal());
        if (!transactionDbHelper.hasChildTransactions(parent.getID()))
            parent.setHasChilds(DbSchema.NO_CHILDS);
        transactionDbHelper.update(parent);
        WidgetHelper.forceUpdateAllWidgets(context);
    }
}
