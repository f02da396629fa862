/*
 * Shows the user's accounts in a RecyclerView and turns list actions into database changes or into
 * launches of editing and value-entry activities. onCreateView builds the toolbar, the sort and
 * add menus, then calls reloadListHolder to create the adapter before an ItemTouchHelper is wired
 * to it, so drag support and the list share one adapter per view. Most edit paths (remove, hide,
 * show, returned activity results) reload the list in place and call setActivityResultOK so the
 * host can tell something changed. The sort mode is stored under the "map_accounts_sort_mode"
 * setting key, and dragging is allowed only while that mode is manual drag and drop.
 */
package valnovex.personalaccounting.fragment.accounts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.PermissionsHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.InputValueActivity;
import valnovex.personalaccounting.activity.accounts.AccountChangeActivity;
import valnovex.personalaccounting.activity.accounts.AccountGroupChangeActivity;
import valnovex.personalaccounting.contextmenu.OnMenuItemClickListener;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.widgets.WidgetDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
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
import valnovex.personalaccounting.utils.drag_and_drop.OnStartDragListener;
import valnovex.personalaccounting.utils.drag_and_drop.SimpleItemTouchHelperCallback;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * Implements OnStartDragListener so that rows handed this fragment by the adapter can begin a drag
 * through onStartDrag, which forwards to mItemTouchHelper.
 */
public class AccountListFragment extends BaseFragment implements OnStartDragListener {

    private RecyclerView account_recycler_view;
    private AccountListAdapter mListAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Kept as a field so updateAllowDraggingMode can switch dragging on or off after a sort change
     * without rebuilding the touch helper.
     */
    private SimpleItemTouchHelperCallback mItemTouchHelperCallback;
    private ImageButton sort_mode_button;
    private ImageButton menu_button;

    private static final String TAG = "AccountListFragment";

    /**
     * Takes no arguments, so nothing is put in a Bundle; all data is loaded from the database in
     * onCreateView.
     */
    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    /**
     * An empty public constructor is needed so the framework can re-create the fragment on its
     * own.
     */
    public AccountListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        sort_mode_button = view.findViewById(R.id.sort_mode_button);
        sort_mode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortModesMenu();
            }
        });
        // Sets the button's look from the saved sort mode when the view is built;
        // showSortModesMenu refreshes it again after each change.
        ListSortHelper.updateSortModeUI(sort_mode_button, "map_accounts_sort_mode", getContext());

        menu_button = view.findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup menu is inflated anew on every tap and anchored to the tapped button.
                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                inflater.inflate(R.menu.menu_accounts, menuBuilder);
                List<? extends MenuItem> menu_items = menuBuilder.getVisibleItems();
                // Makes the add-account and add-group items visible; any other items are left as
                // the menu resource defines them.
                for (MenuItem menu_item : menu_items) {
                    switch (menu_item.getItemId()) {
                        case R.id.menu_add_account_item:
                        case R.id.menu_add_account_group_item:
                            menu_item.setVisible(true);
                            break;
                    }
                }

                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                // Without this, item icons would not be drawn in the popup.
                optionsMenu.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_add_account_item:
                                addAccount();
                                break;
                            case R.id.menu_add_account_group_item:
                                addAccountGroup();
                                break;
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });
                optionsMenu.show();
            }
        });

        account_recycler_view = view.findViewById(R.id.account_recycler_view);
        account_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // This must run before the touch helper is built, because it creates mListAdapter on first
        // load and the callback below takes that adapter. A new view gets a new adapter.
        mListAdapter = null;
        reloadListHolder();

        // The callback is handed whatever mListAdapter holds after reloadListHolder above.
        mItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mListAdapter, false);
        mItemTouchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(account_recycler_view);
        // Runs only after the callback exists; called earlier, updateAllowDraggingMode would
        // return without doing anything.
        updateAllowDraggingMode();

        return view;
    }

    /**
     * Non-pro users get the upgrade dialog instead of the editor; request code 450 is the one
     * onActivityResult handles for account editing, and editAccount reuses it.
     */
    private void addAccount() {
        if( ! ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
        } else {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivityForResult(AccountChangeActivity.newIntent(null, getContext()), 450);
                }
            });
        }
    }

    /**
     * Same gate as addAccount, using request code 451, which editAccount also uses for groups.
     */
    private void addAccountGroup() {
        if( ! ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
        } else {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivityForResult( AccountGroupChangeActivity.newIntent(null, getContext()), 451);
                }
            });
        }
    }

    /**
     * Loads every account through getAllAccounts(true) and shows it; if the query returns null the
     * method returns early and the list keeps whatever it showed before.
     */
    private void reloadListHolder() {
        List<Account> accounts = AccountDbHelper.get(getContext()).getAllAccounts(true);

        if( Utils.isNull(accounts) )
            return;

        // Routes a row's income and expense actions to createIncome and createExpense.
        AccountListAdapter.onAccountOperationsCallback operation_listener = new AccountListAdapter.onAccountOperationsCallback() {
            @Override
            public void onCreateIncome(Account account) { createIncome(account); }

            @Override
            public void onCreateExpense(Account account) { createExpense(account); }
        };

        // Routes row edit actions to this fragment's handlers; onUpdateUI only marks the result as
        // OK and does not reload the list.
        AccountListAdapter.onAccountEditCallback edit_listener = new AccountListAdapter.onAccountEditCallback() {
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

            @Override
            public void onHideAccount(Account account) {
                hideAccount(account);
            }

            @Override
            public void onShowAccount(Account account) {
                showAccount(account);
            }

            @Override
            public void onUpdateUI() {
                setActivityResultOK();
            }
        };

        // The adapter is created once per view. Later reloads swap the data into the same instance, so
        // the drag callback built in onCreateView keeps pointing at the adapter the list shows.
        if( mListAdapter == null) {
            mListAdapter = new AccountListAdapter(accounts, this, getContext(),
                    edit_listener, operation_listener);

            account_recycler_view.setAdapter(mListAdapter);
        } else {
            // notifyDataSetChanged redraws every row, as no item-level change is worked out.
            mListAdapter.setAccounts(accounts);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deleting asks for confirmation, but a regular account with a nonzero stored balance is
     * refused first; groups skip the balance check entirely.
     */
    private void removeAccount(final Account account) {
        if( Utils.isNull(account) )
            return;

        if( ! DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType()) ) {
            long balance = AccountDbHelper.get(getContext()).getBalanceOriginal(account.getID());
            if (balance != 0) {
                // The stored balance is an integer amount of minor units; with a divisor of 100
                // from getFractionDigitsAmountByCurrID, 12345 becomes 123.45 and is shown after
                // the currency id with the currency's own number of decimals.
                double balance_d = (double) balance / CurrencyHelper.getFractionDigitsAmountByCurrID(account.getCurrID(), getContext());
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        MessageUtils.showMessageBox(getString(R.string.remove_account_can_not_remove_title),
                                getString(R.string.remove_account_balance_not_zero_message,
                                        String.format("%s %s", account.getCurrID(), DecimalUtils.formatDecimal(balance_d, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext())))),
                                R.mipmap.ic_error, activity);
                    }
                });
                // Returning here means the confirmation dialog is never shown for an account that
                // still holds money.
                return;
            }
        }

        // Removal happens only in onOKPressed; cancelling leaves the account and list untouched.
        MessageUtils.showMessageBox(getString(R.string.remove_account_confirm_title),
                getString(R.string.remove_account_confirm_message, account.getName()),
                R.string.remove_ok_title, android.R.string.cancel, getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String entered_text) {
                        FinanceHelper.removeAccount(account, getContext());
                        reloadListHolder();
                        setActivityResultOK();
                    }

                    @Override
                    public void onCancelPressed() {
                    }
                }
        );
    }

    /**
     * Lets the user pick one of the home-screen widgets and binds the account to it; both context
     * and account id must be present or nothing happens.
     */
    private void assignAccountToWidget(final Account account) {
        if( Utils.isNull(getContext()) )
            return;

        if( Utils.isNull(account) || Utils.isNull(account.getID()) )
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Stops silently when the storage permission check fails.
                if( ! PermissionsHelper.checkStoragePermissions(activity) )
                    return;

                // Context is checked again because this listener and the dialog click below may
                // run after the fragment has lost it.
                if( Utils.isNull(getContext()) )
                    return;

                final List<Widget> widgets = WidgetHelper.getAllWidgets(getContext());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setIcon(R.mipmap.ic_widget);
                builder.setTitle(R.string.widget_select_title);
                // No row is preselected (-1); a tapped position is used as an index into widgets,
                // so the labels must come from toStringList in the same order.
                builder.setSingleChoiceItems(WidgetHelper.toStringList(widgets, getContext()).toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item_position) {
                        if( Utils.isNull(getContext()) )
                            return;
                        Widget selected_wiget = widgets.get(item_position);
                        if (!Utils.isNull(selected_wiget)) {
                            selected_wiget.setAccountID(account.getID());
                            // A widget with no stored row is inserted first; the update that
                            // follows then writes the new account id either way.
                            if (Utils.isNull(WidgetDbHelper.get(getContext()).getWidgetById(selected_wiget.getID()))) {
                                WidgetDbHelper.get(getContext()).insert(selected_wiget);
                            }
                            WidgetDbHelper.get(getContext()).update(selected_wiget);
                        }
                        // All widgets are refreshed after every pick, even when the chosen entry
                        // was null.
                        WidgetHelper.forceUpdateAllWidgets(getContext());
                        dialog.dismiss();

                        // Uses updateUI from the base class rather than reloadListHolder, since
                        // the account list itself does not change.
                        updateUI();
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();

                UIUtils.setDialogBackground(alert, R.color.dialog_background);
            }
        });
    }

    /**
     * The activity is chosen by account type, with the same request codes as the add actions; an
     * account of any other type opens nothing.
     */
    private void editAccount(final Account account) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if( DbSchema.ACCOUNT_TYPE_REGULAR.equals(account.getGroupAccountType()) )
                    activity.startActivityForResult(AccountChangeActivity.newIntent(account.getID(), getContext()), 450);
                else if( DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType()) )
                    activity.startActivityForResult( AccountGroupChangeActivity.newIntent(account.getID(), getContext()), 451);
            }
        });
    }

    /**
     * Hiding goes through FinanceHelper, then the list is reloaded so the row reflects its new
     * state.
     */
    private void hideAccount(Account account) {
        if( Utils.isNull(account) )
            return;
        FinanceHelper.hideAccount(account, getContext());
        reloadListHolder();
        setActivityResultOK();
    }

    /**
     * Mirror of hideAccount, making a hidden account visible again.
     */
    private void showAccount(Account account) {
        if( Utils.isNull(account) )
            return;
        FinanceHelper.showAccount(account, getContext());
        reloadListHolder();
        setActivityResultOK();
    }

    /**
     * Opens value entry as an income for this account, dated now and in calculator mode; request
     * code 2 makes onActivityResult reload the list.
     */
    private void createIncome(final Account account) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if( Utils.isNull(account) )
                    return;

                activity.startActivityForResult(InputValueActivity.newIntent(InputValueFragment.InputType.INCOME, account.getID(), Calendar.getInstance().getTime(),
                        null, null, null, null, InputValueFragment.InputModes.CALCULATOR,
                        getContext()), 2);
            }
        });
    }

    /**
     * Same as createIncome but with the OUTCOME input type.
     */
    private void createExpense(final Account account) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if( Utils.isNull(account) )
                    return;

                activity.startActivityForResult(InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME, account.getID(), Calendar.getInstance().getTime(),
                        null, null, null, null, InputValueFragment.InputModes.CALCULATOR,
                        getContext()), 2);
            }
        });
    }
    
    private void showSortModesMenu() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                MenuHelperUI.showSortModeMenu(sort_mode_button, 42, 14, activity,
                        true, new OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(View view, int pos, boolean is_long_click) {
                                // The tapped position is turned into a mode by
                                // ListSortModes.fromInteger, so the menu's item order must match
                                // that mapping; the icon, dragging flag and list are then
                                // refreshed in that order.
                                Settings.get(getContext()).setSortMode("map_accounts_sort_mode", Settings.ListSortModes.fromInteger(pos));
                                ListSortHelper.updateSortModeUI(sort_mode_button, "map_accounts_sort_mode", getContext());
                                updateAllowDraggingMode();
                                reloadListHolder();
                            }
                        });
            }
        });
    }

    /**
     * Results other than RESULT_OK are ignored; codes 2, 450 and 451 each reload the list, scroll
     * to its end and mark the host's result, and any other code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if( requestCode == 2) {
            reloadListHolder();
            smoothScrollToLastPosition();
            setActivityResultOK();
        } else if( requestCode == 450) {
            reloadListHolder();
            smoothScrollToLastPosition();
            setActivityResultOK();
        } else if( requestCode == 451) {
            reloadListHolder();
            smoothScrollToLastPosition();
            setActivityResultOK();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scrolls to the last row, where a newly added entry would be expected after reloading.
     */
    private void smoothScrollToLastPosition() {
        try {
            if( Utils.isNull(account_recycler_view) )
                return;

            // Posted so the scroll runs after the view has processed the data change from the
            // reload; any exception inside the posted run is swallowed.
            account_recycler_view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Utils.isNull(account_recycler_view) || Utils.isNull(mListAdapter))
                            return;

                        account_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount() - 1);
                    } catch( Exception ex ) {	}
                }
            });
        } catch( Exception ex ) {
            // Failures while posting are logged with their message and stack trace instead of
            // being thrown.
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Dragging is enabled only when the saved sort mode is SORT_MANUAL_DRAG_AND_DROP; any other
     * mode disables it.
     */
    private void updateAllowDraggingMode() {
        if( Utils.isNull(mItemTouchHelperCallback) )
            return;

        mItemTouchHelperCallback.setAllowDragging(Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP.equals( Settings.get(getContext()).getSortMode("map_accounts_sort_mode") )
        );
    }

    /**
     * Called by list rows to begin a drag; it does nothing until onCreateView has created the
     * touch helper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if( Utils.isNull(mItemTouchHelper) )
            return;

        mItemTouchHelper.startDrag(viewHolder);
    }
}
