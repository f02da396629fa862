/*
 * Shows a list of transactions in a RecyclerView. The adapter inflates one list_item_transaction
 * row per position and hands the row's Transaction to TransactionListHolder.bind, passing itself
 * along. The caller's onCallback receives row taps and tag taps through each holder.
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

/**
 * The list is held by reference and read on every bind and count.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListHolder> {
    public interface onCallback {
        void onTransactionSelected(long transactionId);
        void onTagsSelected(Transaction transaction);
    }

    private List<Transaction> mTransactions;
    public List<Transaction> getTransactions() {
        return mTransactions;
    }

    private Context mContext;
    private onCallback mCallback;

    public TransactionListAdapter(List<Transaction> transactions, Context context, onCallback callback) {
        mTransactions = transactions;
        mContext = context;
        mCallback = callback;
    }

    @Override
    public TransactionListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_transaction, parent, false);
        return new TransactionListHolder(view, mContext, mCallback);

    }

    @Override
    public void onBindViewHolder(TransactionListHolder holder, int position) {
        // position comes from RecyclerView and is assumed to be within getItemCount, which is
        // mTransactions.size().
        Transaction transaction = mTransactions.get(position);
        holder.bind(transaction, this);
    }

    @Override
    public int getItemCount() {
        // An absent list reports zero rows, so the RecyclerView binds nothing.
        if (Utils.isNull(mTransactions))
            return 0;
        else
            return mTransactions.size();
    }

    /**
     * Only swaps the reference. RecyclerView redraws once the caller also calls a notify method.
     */
    public void setTransactions(List<Transaction> transactions) {
        mTransactions = transactions;
    }

}
