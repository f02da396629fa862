/*
 * Shows the regular accounts as a checklist dialog and returns the set of checked account IDs to
 * the target fragment. The starting selection arrives as a JSON array of integers in the arguments
 * and is parsed in onCreate. Each checkbox change then adds or removes an ID in mAccountFilterIDs
 * and hands the list back to the adapter. Pressing OK encodes the list as JSON again, or as null
 * when nothing is checked, and calls the target's onActivityResult with RESULT_OK before
 * dismissing; close and cancel dismiss without a result.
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

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.others.accountlist.AccountCheckListAdapter;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class SelectAccountDialogCheckListFragment extends BaseDialogFragment {
    public static final String ACCOUNT = "ACCOUNT";
    public static final String EXTRA_ACCOUNTS = "SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS";

    private RecyclerView accounts_recycler_view;
    private AccountCheckListAdapter mAdapter;

    /**
     * Checked account IDs, shared by the checkbox callback, the adapter and the OK handler; it
     * becomes null after the last ID is unchecked, which the OK handler treats like an empty list.
     */
    private List<Integer> mAccountFilterIDs;

    public SelectAccountDialogCheckListFragment() { }



    private void reloadListHolder() {
        List<Account> accounts = AccountDbHelper.get(getContext()).getRegularAccounts();
        // With no account list the recycler view is left without an adapter.
        if (Utils.isNull(accounts))
            return;

        if (mAdapter == null) {
            mAdapter = new AccountCheckListAdapter(accounts, mAccountFilterIDs, getContext(), new AccountCheckListAdapter.onAccountListCallback() {
                @Override
                public void onChecked(Account account, boolean isChecked) {
                    if (Utils.isNull(account))
                        return;
                    if (Utils.isNull(mAccountFilterIDs))
                        mAccountFilterIDs = new ArrayList<>();
                    // A non-negative index means the ID is already checked. Example: with [3, 7],
                    // unchecking 7 finds index 1 and leaves [3]; unchecking 3 empties the list and
                    // it becomes null, so the next check recreates it above before adding.
                    int i = ListUtils.getIndex(mAccountFilterIDs, account.getID());
                    if (i >= 0) {
                        if (!isChecked) {
                            mAccountFilterIDs.remove(i);

                            if (mAccountFilterIDs.size() == 0)
                                mAccountFilterIDs = null;
                        }
                    }
                    if ((i == -1) && (isChecked)) {
                        mAccountFilterIDs.add(account.getID());
                    }

                    // Passed on every change because the field may now point to a new list or to
                    // null, which the adapter would not otherwise see.
                    mAdapter.setAccountsFilterIDs(mAccountFilterIDs);
                }
            });
            // Only the first load creates and attaches the adapter; later loads keep it and swap
            // in the fresh account list.
            accounts_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setAccounts(accounts);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountFilterIDs = new ArrayList<>();

        if (Utils.isNull(getArguments()))
            return;

        String accountsJson = getArguments().getString(EXTRA_ACCOUNTS);
        if (StringUtils.isNullOrBlank(accountsJson))
            return;

        // Example: the string "[2,5]" becomes an ArrayList holding 2 and 5, and those accounts
        // start checked.
        mAccountFilterIDs = AppGson.get().getGson().fromJson(accountsJson, new TypeToken<ArrayList<Integer>>(){}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_account_select_check_list, container, false);

        ImageButton close_button = root_view.findViewById(R.id.close_button);
        close_button.setOnClickListener(view -> dismiss());

        ViewGroup cancel_frame = root_view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(view -> dismiss());

        ViewGroup ok_frame = root_view.findViewById(R.id.ok_frame_frame);
        ok_frame.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // The result is the JSON text, not the list; [3, 7] is sent as "[3,7]".
            bundle.putSerializable(EXTRA_ACCOUNTS,
                    ListUtils.isEmpty(mAccountFilterIDs) ? null : AppGson.get().getGson().toJson(mAccountFilterIDs, new TypeToken<ArrayList<Integer>>(){}.getType()));

            Intent intent = new Intent().putExtras(bundle);
            if (!Utils.isNull(getTargetFragment()))
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            dismiss();
        });

        accounts_recycler_view = root_view.findViewById(R.id.accounts_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        accounts_recycler_view.setLayoutManager(layoutManager);

        reloadListHolder();

        return root_view;
    }
}
