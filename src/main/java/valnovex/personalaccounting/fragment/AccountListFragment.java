/*
 * Shows the user's accounts in a RecyclerView and routes each action on them to another screen, a
 * dialog or a database update. Actions include adding, editing, removing, assigning to a widget,
 * recording income or expense, and changing the sort order. onCreateView wires the buttons and
 * calls reloadListHolder, which builds the adapter once with callbacks into the private methods;
 * later calls only swap its data. Screens are started for a result, and onActivityResult reloads
 * the list, scrolls to the end and reports success to the host. Most actions run through
 * getAvailableActivity, so their work happens only once a FragmentActivity is handed to the
 * listener.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.PermissionsHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.AccountChangeActivity;
import valnovex.personalaccounting.activity.InputValueActivity;
import valnovex.personalaccounting.contextmenu.OnMenuItemClickListener;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.others.ListSortHelper;
import valnovex.personalaccounting.others.MenuHelperUI;
import valnovex.personalaccounting.others.accountlist.AccountListAdapter;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class AccountListFragment extends BaseFragment {

    /**
     * Request code for both adding and editing an account, since addAccount and editAccount start
     * the same screen with it; onActivityResult treats both alike.
     */
    private static final int REQUEST_ADD = 1;
    /**
     * Request code for the income and expense entry screens started from the adapter's operation
     * callbacks.
     */
    private static final int REQUEST_INPUT = 2;

    private static final String TAG = "AccountListFragment";

    /**
     * Set in onCreateView; reloadListHolder relies on it being assigned before the first adapter
     * is attached.
     */
    private RecyclerView     account_recycler_view;
    /**
     * Created lazily on the first reload and reused afterwards, so the callbacks passed to its
     * constructor stay the same for the fragment's lifetime.
     */
    private AccountListAdapter mListAdapter;
    private ImageButton sort_mode_button;
    private ImageButton add_account_button;

    /**
     * Opens the account screen with a null ID, meaning a new account, but only when ProtectUtils
     * accepts the installed version; otherwise a dialog from GetProVersionHelper is shown and
     * nothing is started.
     */
    private void addAccount() {
        if( ! ProtectUtils.isProLegalVersion(getContext())){
            GetProVersionHelper.showDialog(getContext());
        }else {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    Intent intent = AccountChangeActivity.newIntent(null, getContext());
                    activity.startActivityForResult(intent, REQUEST_ADD);
                }
            });
        }
    }

    /**
     * Lets the user pick one widget from a dialog and links it to the given account, then
     * refreshes every widget and the list; does nothing without a context or without an account
     * ID.
     */
    private void assignAccountToWidget(final Account account){
        if(Utils.isNull(getContext()))
            return;

        if( (Utils.isNull(account))||(Utils.isNull(account.getID())) )
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Stops silently when the permission check fails, so no dialog appears in that
                // case.
                if(! PermissionsHelper.checkAppPermissions(activity) )
                    return;

                // The context is checked again because this listener may run later than the outer
                // check, after the fragment has detached.
                if(Utils.isNull(getContext()))
                    return;

                final List<Widget> widgets = WidgetHelper.getAllWidgets(getContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setIcon(R.mipmap.ic_widget);
                builder.setTitle(R.string.widget_select_title);

                // The dialog index is used directly on widgets, so this relies on the names coming
                // back in the same order as the widget list.
                List<String> names = WidgetHelper.toStringList(widgets, getContext());
                CharSequence charSequences[] = names.toArray(new String[names.size()]);
                // Passing -1 as the checked item leaves no row preselected; choosing a row applies
                // the change and closes the dialog right away.
                builder.setSingleChoiceItems(charSequences, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(Utils.isNull(getContext()))
                            return;

                        Widget widget = widgets.get(which);
                        if(! Utils.isNull(widget)) {
                            widget.setAccountID(account.getID());

                            // A widget not yet stored is inserted first, so the update that
                            // follows always has a row to change.
                            if(Utils.isNull(WidgetDbHelper.get(getContext()).getWidgetById(widget.getID()))) {
                                WidgetDbHelper.get(getContext()).insert(widget);
                            }
                            WidgetDbHelper.get(getContext()).update(widget);
                        }
                        // Runs even when the chosen entry is null, so widgets are refreshed on
                        // every selection.
                        WidgetHelper.forceUpdateAllWidgets(getContext());

                        dialog.dismiss();
                        updateUI();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                // The background is set after show, once the dialog window exists.
                UIUtils.setDialogBackground(alert, R.color.dialog_background);
            }
        });
    }

    /**
     * Opens the same screen as addAccount but with the account's ID, so it edits instead of
     * creating; the result comes back under REQUEST_ADD.
     */
    private void editAccount(final Account account) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = AccountChangeActivity.newIntent(account.getID(), getContext());
                activity.startActivityForResult(intent, REQUEST_ADD);
            }
        });
    }

    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    /**
     * Reads all accounts from AccountDbHelper and either builds the adapter or replaces its data;
     * a null result leaves the list as it was.
     */
    private void reloadListHolder() {
        List<Account> accounts = AccountDbHelper.get(getContext()).getAccounts();
        if (Utils.isNull(accounts))
            return;

        // Only the first call creates the adapter and attaches it; this means the recycler view
        // must already be set, which onCreateView ensures by assigning it before calling here.
        if (mListAdapter == null) {
            mListAdapter = new AccountListAdapter(accounts, getContext(),
                    new AccountListAdapter.onAccountEditCallback() {
                        @Override
                        public void onEditAccount(Account account) {
                            editAccount(account);
                        }
                        @Override
                        public void onRemoveAccount(Account account) {
                            removeAccount(account);
                        }
                        @Override
                        public void onAssignAccountToWidget(Account account) {
                            assignAccountToWidget(account);
                        }
                    },
                    new AccountListAdapter.onAccountOperationsCallback() {
                        @Override
                        public void onCreateExpense(final Account account) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    if(Utils.isNull(account))
                                        return;

                                    Intent intent = InputValueActivity.newIntent(InputValueActivity.InputType.OUTCOME, account.getID(),
                                            Calendar.getInstance().getTime(), null, null, null, null, InputValueFragment.InputModes.CALCULATOR, getContext());
                                    activity.startActivityForResult(intent, REQUEST_INPUT);
                                }
                            });
                        }
                        @Override
                        public void onCreateIncome(final Account account) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    if(Utils.isNull(account))
                                        return;

                                    Intent intent = InputValueActivity.newIntent(InputValueActivity.InputType.INCOME, account.getID(),
                                            Calendar.getInstance().getTime(), null, null, null, null, InputValueFragment.InputModes.CALCULATOR, getContext());
                                    activity.startActivityForResult(intent, REQUEST_INPUT);
                                }
                            });
                        }
                    });
            account_recycler_view.setAdapter(mListAdapter);
        } else {
            // Later reloads keep the same adapter and notify a full change, which also picks up a
            // new sort order.
            mListAdapter.setAccounts(accounts);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refuses to remove an account whose stored balance is not zero and shows that balance
     * instead; a zero balance leads to a confirmation dialog.
     */
    private void removeAccount(final Account account) {
        if(Utils.isNull(account))
            return;

        // The stored balance is an integer amount; it is divided by the per-currency value from
        // CurrencyHelper to get the displayed amount.
        long balanceOriginal =  AccountDbHelper.get(getContext()).getBalanceOriginal(account.getID());
        if(balanceOriginal != 0) {
            final double balance = balanceOriginal / CurrencyHelper.getFractionDigitsAmountByCurrID(account.getCurrID(), getContext());
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    MessageUtils.showMessageBox(getString(R.string.remove_account_can_not_remove_title),
                            getString(R.string.remove_account_balance_not_zero_message,
                                    String.format("%s %s", account.getCurrID(), DecimalUtils.formatDecimal(balance, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext())))),
                            R.mipmap.ic_error, activity);
                }
            });
            // Returns so the confirmation dialog is never shown for an account with money in it.
            return;
        }

        MessageUtils.showMessageBox(getString(R.string.remove_account_confirm_title),
                getString(R.string.remove_account_confirm_message, account.getName()),
                R.string.remove_ok_title, android.R.string.cancel, getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        // The account is only marked with the DELETED flag and saved, not removed
                        // from the database; reloadListHolder then shows the list as the database
                        // now returns it.
                        account.setDeleted(DbSchema.DELETED);
                        AccountDbHelper.get(getContext()).update(account);
                        reloadListHolder();
                        // Lets the host know accounts changed, as onActivityResult does after add
                        // or input.
                        setActivityResultOK();
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    /**
     * Shows the sort menu anchored on the sort button; the chosen position is stored under the
     * same settings key that onCreateView reads to draw the button.
     */
    private void showSortModesMenu() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                MenuHelperUI.showSortModeMenu(sort_mode_button, 42, 14, activity,
                        new OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(View view, int position, boolean isChecked) {
                                // The menu position is turned into a sort mode with fromInteger,
                                // so positions must match the order of ListSortModes.
                                Settings.get(getContext()).setSortMode("map_accounts_sort_mode", Settings.ListSortModes.fromInteger(position));
                                ListSortHelper.updateSortModeUI(sort_mode_button, "map_accounts_sort_mode", getContext());
                                reloadListHolder();
                            }
                        });
            }
        });
    }

    /**
     * Scrolls to the last row, where a newly added account is expected to appear after a reload.
     */
    private void smoothScrollToLastPosition() {
        try {
            if(Utils.isNull(account_recycler_view))
                return;

            // Posting defers the scroll until the view has processed the data change just sent by
            // reloadListHolder.
            account_recycler_view.post(new Runnable() {
                public void run() {
                    try {
                        // Both fields are rechecked because the posted task may run after the view
                        // or adapter is gone; errors inside it are ignored.
                        if ((Utils.isNull(account_recycler_view)) || (Utils.isNull(mListAdapter)))
                            return;
                        account_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount() - 1);
                    }catch (Exception e){
                        // nothing to do
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is dropped here, including those for request codes this
        // fragment does not own, so super is only reached for OK results.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Both request codes refresh the list, scroll to the end and pass success on to the host.
        if(requestCode == REQUEST_ADD || requestCode == REQUEST_INPUT) {
            reloadListHolder();
            smoothScrollToLastPosition();
            setActivityResultOK();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_list, container, false);

        // Replaces the toolbar title and adds the back button using the toolbar in this layout.
        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        sort_mode_button = v.findViewById(R.id.sort_mode_button);
        sort_mode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortModesMenu();
            }
        });

        // Draws the button for the sort mode already saved, before the user opens the menu.
        ListSortHelper.updateSortModeUI(sort_mode_button, "map_accounts_sort_mode", getContext());

        add_account_button = v.findViewById(R.id.add_account_button);
        add_account_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });

        account_recycler_view = v.findViewById(R.id.account_recycler_view);
        // A vertical linear layout; the list must have a layout manager before the adapter is
        // attached in reloadListHolder.
        account_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // Called last, after every view it uses has been found and set.
        reloadListHolder();

        return v;
    }
}
