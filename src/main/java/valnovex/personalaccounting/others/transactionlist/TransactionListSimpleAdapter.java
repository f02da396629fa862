/*
 * Supplies a RecyclerView with one row per Transaction, inflating list_item_transaction and
 * creating a TransactionListSimpleHolder for each, with the shared selection callback. Binding
 * hands the holder both the transaction at that position and this adapter. The transaction list
 * may be null, in which case no rows are shown; setTransactions swaps the list reference held
 * here.
 */
package valnovex.personalaccounting.others.transactionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.Utils;

public class TransactionListSimpleAdapter extends RecyclerView.Adapter<TransactionListSimpleHolder> {

    private List<Transaction> mTransactions;
    private final Context mContext;
    private final onCallback mCallback;

    public TransactionListSimpleAdapter(List<Transaction> transactions, Context context, onCallback callback) {
        mTransactions = transactions;
        mContext = context;
        mCallback = callback;
    }

    /**
     * Receives the id of a chosen transaction; the same instance is passed to every holder the
     * adapter creates.
     */
    public interface onCallback {
        void onTransactionSelected(long transactionId);
    }

    @Override
    public TransactionListSimpleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.list_item_transaction, parent, false);
        return new TransactionListSimpleHolder(view, mContext, mCallback);
    }

    @Override
    public void onBindViewHolder(TransactionListSimpleHolder holder, int position) {
        Transaction transaction = mTransactions.get(position);
        holder.bind(transaction, this);
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list keeps onBindViewHolder from ever being asked for a position
        // in it.
        if (Utils.isNull(mTransactions))
            return 0;

        return mTransactions.size();
    }

    public void setTransactions(List<Transaction> transactions) {
        mTransactions = transactions;
    }

    public List<Transaction> getTransactions() {
        return mTransactions;
    }

}
