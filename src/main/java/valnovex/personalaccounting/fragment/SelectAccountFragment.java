/*
 * Lets the user pick the account to assign to a widget, identified by the widget ID passed through
 * newInstance. The list comes from all accounts plus an ALL item. Tapping a row stores the pairing
 * through AccountHelper.assignAccountToWidget and then calls setActivityResultOKAndClose from the
 * base class. Results reaching onActivityResult are passed to the base class only when they are
 * RESULT_OK.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.others.AccountHelper;
import valnovex.personalaccounting.others.accountlist.AccountListAdapter;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.Utils;

public class SelectAccountFragment extends BaseFragment {

    private RecyclerView select_account_list_view;
    private AccountListAdapter mListAdapter;
    /**
     * Argument key for the widget ID; the value is a Long and may be null.
     */
    private static final String EXTRA_WIDGET_ID = "SelectAccountFragment.widget_id";
    private Long mWidgetId;

    private Account mCurrentAccount;

    /**
     * The widget ID is kept in the arguments so it comes back when the fragment is recreated; a
     * null ID is stored as is.
     */
    public static SelectAccountFragment newInstance(Long widget_id) {
        Bundle bundle = new Bundle();
        SelectAccountFragment fragment = new SelectAccountFragment();
        bundle.putSerializable(EXTRA_WIDGET_ID, widget_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void reloadListHolder() {
        List<Account> accounts = AccountDbHelper.get(getContext()).getAllAccountsWithALLItem(false);
        // With no account list the view gets no adapter and stays empty.
        if (Utils.isNull(accounts))
            return;

        if (mListAdapter == null) {
            mListAdapter = new AccountListAdapter(accounts, getContext(), new AccountListAdapter.onAccountListCallback() {
                @Override
                public void onSelectAccount(Account account) {
                    // A null account is ignored, so nothing is assigned and the screen stays open.
                    if (Utils.isNull(account))
                        return;
                    AccountHelper.assignAccountToWidget(account.getID(), mWidgetId, getContext());

                    // Runs only after the assignment call returns.
                    setActivityResultOKAndClose();
                }
            });
            select_account_list_view.setAdapter(mListAdapter);
        } else {
            mListAdapter.setAccounts(accounts);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results stop here and never reach the base class.
        if (resultCode != Activity.RESULT_OK)
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the fragment has no arguments.
        mWidgetId = null;
        if (!Utils.isNull(getArguments())) {
            mWidgetId = (Long) getArguments().getSerializable(EXTRA_WIDGET_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_select_account, container, false);

        resetTitleAndAddBackButton(root_view, R.id.top_toolbar);

        select_account_list_view = root_view.findViewById(R.id.select_account_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        select_account_list_view.setLayoutManager(layoutManager);
        select_account_list_view.setHasFixedSize(true);

        reloadListHolder();

        return root_view;
    }
}
