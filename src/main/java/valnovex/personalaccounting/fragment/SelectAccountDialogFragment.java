/*
 * Shows the regular accounts as a single-choice dialog and reports the tapped account's ID. A row
 * tap goes through the adapter callback to selectAccountDismiss. That method builds one RESULT_OK
 * intent carrying the ID under ACCOUNT and delivers it to the target fragment, if one is set, and
 * to the ActivityResultFinished callback registered with setTargetActivity, if any, then
 * dismisses. Close and cancel dismiss without reporting anything.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.others.accountlist.AccountListAdapter;
import valnovex.personalaccounting.utils.ActivityResultFinished;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.Utils;

public class SelectAccountDialogFragment extends BaseDialogFragment {
    public static final String ACCOUNT = "Account";
    private RecyclerView mAccountsRecyclerView;
    private AccountListAdapter mAdapter;
    private ImageButton mCloseButton;

    /**
     * Second result receiver, held only in fields rather than in the arguments; mRequestCode is
     * echoed back to it in place of the target request code.
     */
    private ActivityResultFinished mCallback;
    private int mRequestCode;

    public SelectAccountDialogFragment() {
    }

    private void reloadListHolder() {
        List<Account> accounts = AccountDbHelper.get(getContext()).getRegularAccounts();
        // With no account list the recycler view gets no adapter, so the dialog shows no rows.
        if (Utils.isNull(accounts))
            return;

        if (mAdapter == null) {
            mAdapter = new AccountListAdapter(accounts, getContext(), new AccountListAdapter.onAccountListCallback() {
                @Override
                public void onSelectAccount(Account account) {
                    selectAccountDismiss(account);
                }
            });
            // Attached only on the first load; later loads reuse the adapter and refresh its data.
            mAccountsRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setAccounts(accounts);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void selectAccountDismiss(Account account) {
        Bundle bundle = new Bundle();
        // Only the account ID is returned, not the Account; receivers read it back with the
        // ACCOUNT key.
        bundle.putSerializable(ACCOUNT, account.getID());

        Intent intent = new Intent().putExtras(bundle);
        if (!Utils.isNull(getTargetFragment()))
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        // The same intent goes to both receivers, each with its own request code.
        if (!Utils.isNull(mCallback)) {
            mCallback.onCompletedActivityResult(mRequestCode, Activity.RESULT_OK, intent);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_select, container, false);

        mCloseButton = v.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectAccountDialogFragment.this.dismiss();
            }
        });

        ViewGroup cancel_frame = v.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectAccountDialogFragment.this.dismiss();
            }
        });

        mAccountsRecyclerView = v.findViewById(R.id.accounts_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mAccountsRecyclerView.setLayoutManager(layoutManager);

        reloadListHolder();

        return v;
    }

    /**
     * Must be called before a row is tapped for the callback to receive the selection.
     */
    public void setTargetActivity(ActivityResultFinished callback, int requestCode) {
        mCallback = callback;
        mRequestCode = requestCode;
    }
}
