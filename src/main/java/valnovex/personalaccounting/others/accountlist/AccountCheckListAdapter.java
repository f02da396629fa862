/*
 * A RecyclerView adapter that lists accounts, each with its image, its name and a check box. A box
 * is ticked when the account's id appears in the filter id list. Ticking or unticking a box only
 * reports the account and its new state to the callback; the adapter never edits the filter list
 * itself. The two setters swap in new lists, and only rows bound afterwards show them.
 */
package valnovex.personalaccounting.others.accountlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Rows of accounts with a check box each; the accounts whose ids are in the filter list are
 * checked.
 */
public class AccountCheckListAdapter extends RecyclerView.Adapter<AccountCheckListAdapter.AccountCheckListHolder> {

    /**
     * Called after the check box changes from a tap on the box or on its row. It is not called
     * when bind sets the box's state.
     */
    public interface onAccountListCallback {
        void onChecked(Account account, boolean isChecked);
    }

    private List<Account> mAccounts;
    private List<Integer> mAccountsFilterIDs;
    private final Context mContext;
    private final onAccountListCallback mCallback;

    public AccountCheckListAdapter(List<Account> accounts, List<Integer> accountsFilterIDs, Context context, onAccountListCallback callback) {
        mAccounts = accounts;
        mAccountsFilterIDs = accountsFilterIDs;
        mContext = context;
        mCallback = callback;
    }

    /**
     * Only the reference is replaced, with no notify call, so rows already on screen keep their
     * old account until they are bound again.
     */
    public void setAccounts(List<Account> accounts) {
        mAccounts = accounts;
    }

    /**
     * Rows already bound keep the check state they were given; the new list takes effect only when
     * a row is bound again.
     */
    public void setAccountsFilterIDs(List<Integer> accountsFilterIDs) {
        mAccountsFilterIDs = accountsFilterIDs;
    }

    @NonNull
    @Override
    public AccountCheckListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_account_check, parent, false);
        return new AccountCheckListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountCheckListHolder holder, int position) {
        holder.bind(mAccounts.get(position));
    }

    @Override
    public int getItemCount() {
        // A null account list counts as empty, so the list shows no rows instead of failing.
        return Utils.isNull(mAccounts) ? 0 : mAccounts.size();
    }

    public class AccountCheckListHolder extends RecyclerView.ViewHolder {

        private Account mAccount;
        private final ImageView list_item_account_image_view;
        private final TextView list_item_account_name_text_view;
        private final CheckBox list_item_account_check_box;

        public AccountCheckListHolder(View itemView) {
            super(itemView);
            list_item_account_image_view = itemView.findViewById(R.id.list_item_account_image_view);
            list_item_account_name_text_view = itemView.findViewById(R.id.list_item_account_name_text_view);
            list_item_account_check_box = itemView.findViewById(R.id.list_item_account_check_box);
            // A tap anywhere on the row toggles the box. That fires the listener set in bind, so
            // the callback gets the change just as it would from a tap on the box.
            itemView.setOnClickListener(v -> list_item_account_check_box.toggle());
        }

        void bind(Account account) {
            mAccount = account;
            list_item_account_image_view.setImageBitmap(EmojiHelper.getBitmapByImageObject(account, mContext));
            list_item_account_name_text_view.setText(account.getName());
            // The listener is set after the state, so only the user's changes are reported.
            list_item_account_check_box.setOnCheckedChangeListener(null);
            // An index of zero or more means the account's id is in the filter list.
            list_item_account_check_box.setChecked(ListUtils.getIndex(mAccountsFilterIDs, account.getID()) >= 0);
            // The lambda reads mAccount when it runs, so a recycled holder reports the account it
            // was last bound to.
            list_item_account_check_box.setOnCheckedChangeListener((button, isChecked) -> mCallback.onChecked(mAccount, isChecked));
        }
    }
}
