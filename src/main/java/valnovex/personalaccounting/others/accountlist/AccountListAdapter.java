/*
 * A RecyclerView adapter for account rows that works in one of two modes, set by its constructor.
 * Edit mode gets a drag listener plus edit and operation callbacks. Pick mode gets only a
 * selection callback. bind uses these to decide what each row shows: the drag handle appears only
 * in edit mode with the manual drag-and-drop sort; the income and expense buttons appear only in
 * edit mode for non-group accounts when an operations callback exists; the menu appears only in
 * edit mode. A drag swaps entries of mAccounts in place step by step, and the order is saved to
 * the database once, when the drag finishes. Each bind reads the balance from the database.
 */
package valnovex.personalaccounting.others.accountlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.drag_and_drop.ItemTouchHelperAdapter;
import valnovex.personalaccounting.utils.drag_and_drop.OnStartDragListener;

/**
 * Rows of accounts with their balances. Made with the edit and operation callbacks it is the
 * account list (income and expense buttons, a menu of the row's actions, drag-and-drop in the
 * manual sort mode); made with onAccountListCallback a tap picks the account.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountListHolder> implements ItemTouchHelperAdapter {

    /**
     * onEditAccount is reached both from a row tap in edit mode and from the menu. The other
     * actions come only from the row's popup menu.
     */
    public interface onAccountEditCallback {
        void onEditAccount(Account account);
        void onRemoveAccount(Account account);
        void onAssignAccountToWidget(Account account);
        void onHideAccount(Account account);
        void onShowAccount(Account account);
        /**
         * The list's data changed in the adapter itself (the manual order).
         */
        void onUpdateUI();
    }

    /**
     * Used only by the income and expense buttons. bind shows those buttons only when this
     * callback is set and the account is not a group.
     */
    public interface onAccountOperationsCallback {
        void onCreateIncome(Account account);
        void onCreateExpense(Account account);
    }

    /**
     * This is pick mode. When set, it takes priority over the edit callback on a row tap.
     */
    public interface onAccountListCallback {
        void onSelectAccount(Account account);
    }

    private List<Account> mAccounts;
    private final Context mContext;
    /**
     * The fields in this group stay null in the mode that does not set them. The row tap and the
     * drag handle check for null; the buttons and the menu rely on bind hiding them instead.
     */
    private OnStartDragListener mDragStartListener;
    private onAccountEditCallback mEditCallback;
    private onAccountOperationsCallback mOperationsCallback;
    private onAccountListCallback mListCallback;

    /**
     * This is the edit-mode constructor. mListCallback stays null, so a row tap opens the account
     * for editing.
     */
    public AccountListAdapter(List<Account> accounts, OnStartDragListener dragStartListener, Context context,
                              onAccountEditCallback editCallback, onAccountOperationsCallback operationsCallback) {
        mAccounts = accounts;
        mDragStartListener = dragStartListener;
        mContext = context;
        mEditCallback = editCallback;
        mOperationsCallback = operationsCallback;
    }

    /**
     * This is the pick-mode constructor. The drag listener and the edit and operations callbacks
     * stay null, so bind hides the handle, the buttons and the menu.
     */
    public AccountListAdapter(List<Account> accounts, Context context, onAccountListCallback listCallback) {
        mAccounts = accounts;
        mContext = context;
        mListCallback = listCallback;
    }

    /**
     * Only the reference is replaced; the caller must notify the adapter so the rows redraw.
     */
    public void setAccounts(List<Account> accounts) {
        mAccounts = accounts;
    }

    @NonNull
    @Override
    public AccountListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_account, parent, false);
        return new AccountListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountListHolder holder, int position) {
        holder.bind(mAccounts.get(position));
    }

    @Override
    public int getItemCount() {
        return Utils.isNull(mAccounts) ? 0 : mAccounts.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Positions outside the list are refused with false and the list is left unchanged. For
        // example, with three rows, a move to position 3 is refused.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= getItemCount() || toPosition >= getItemCount())
            return false;
        // The row is exchanged with its target. For a one-step move this is the same as moving it:
        // 0→1 on [A, B, C] gives [B, A, C].
        Collections.swap(mAccounts, fromPosition, toPosition);
        // This tells the RecyclerView to animate the move. mAccounts has already been changed to
        // match, so later binds stay in step.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemMoveFinished() {
        // The whole list is saved in its current order once, when the drag ends, rather than on
        // every step. After that the edit callback, if present, lets the screen refresh.
        AccountDbHelper.get(mContext).updateManualOrder(mAccounts);
        if (!Utils.isNull(mEditCallback))
            mEditCallback.onUpdateUI();
    }

    /**
     * The balance as "currency amount": of all accounts in the base currency, of an account (or
     * group) in its own currency.
     */
    private String getBalanceText(Account account) {
        if (Account.ALL_ACCOUNTS_ID.equals(account.getID())) {
            // The balance of all accounts is divided by CurrencyHelper's divisor for the base
            // currency to give an amount. It is then shown with the base currency's fraction
            // digits.
            double balance = AccountDbHelper.get(mContext).getBalanceAll() / CurrencyHelper.getFractionDigitsAmountBaseCurrency(mContext);
            return String.format("%s %s", CurrencyHelper.getBaseCurrID(mContext),
                    DecimalUtils.formatDecimal(balance, CurrencyHelper.getFractionDigitsBaseCurrency(mContext)));
        }
        // The balance of a single account or group is computed in its own currency. It uses that
        // currency's divisor and fraction digits, so accounts in different currencies are shown in
        // their own units.
        double balance = AccountDbHelper.get(mContext).getBalanceOriginal(account.getID())
                / CurrencyHelper.getFractionDigitsAmountByCurrID(account.getCurrID(), mContext);
        return String.format("%s %s", account.getCurrID(),
                DecimalUtils.formatDecimal(balance, CurrencyHelper.getFractionDigits(account.getCurrID(), mContext)));
    }

    public class AccountListHolder extends RecyclerView.ViewHolder {

        private Account mAccount;
        private final ImageView list_item_drag_image_view;
        private final ImageView list_item_account_image_view;
        private final TextView list_item_account_name_text_view;
        private final TextView list_item_account_balance_text_view;
        private final ImageButton list_item_income_button;
        private final ImageButton list_item_expense_button;
        private final ImageButton list_item_menu_button;

        @SuppressLint("ClickableViewAccessibility")
        public AccountListHolder(View itemView) {
            super(itemView);
            list_item_drag_image_view = itemView.findViewById(R.id.list_item_drag_image_view);
            list_item_account_image_view = itemView.findViewById(R.id.list_item_account_image_view);
            list_item_account_name_text_view = itemView.findViewById(R.id.list_item_account_name_text_view);
            list_item_account_balance_text_view = itemView.findViewById(R.id.list_item_account_balance_text_view);
            list_item_income_button = itemView.findViewById(R.id.list_item_income_button);
            list_item_expense_button = itemView.findViewById(R.id.list_item_expense_button);
            list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);

            // A pick callback is tried first, then the edit callback. If neither is set, the tap
            // does nothing.
            itemView.setOnClickListener(v -> {
                if (!Utils.isNull(mListCallback))
                    mListCallback.onSelectAccount(mAccount);
                else if (!Utils.isNull(mEditCallback))
                    mEditCallback.onEditAccount(mAccount);
            });
            // Returning false leaves the touch unconsumed. The drag starts as soon as a finger
            // presses the handle, with no long press needed.
            list_item_drag_image_view.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !Utils.isNull(mDragStartListener))
                    mDragStartListener.onStartDrag(AccountListHolder.this);
                return false;
            });
            // There is no null check here: bind shows these buttons only when mOperationsCallback
            // is set.
            list_item_income_button.setOnClickListener(v -> mOperationsCallback.onCreateIncome(mAccount));
            list_item_expense_button.setOnClickListener(v -> mOperationsCallback.onCreateExpense(mAccount));
            list_item_menu_button.setOnClickListener(this::showMenu);
        }

        void bind(Account account) {
            mAccount = account;
            // A non-null edit callback is the mark of edit mode. Every control of the row below
            // depends on it.
            boolean editList = !Utils.isNull(mEditCallback);
            boolean regular = !DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType());
            list_item_account_image_view.setImageBitmap(EmojiHelper.getBitmapByImageObject(account, mContext));
            list_item_account_name_text_view.setText(account.getName());
            list_item_account_balance_text_view.setText(getBalanceText(account));
            // The handle is shown only when the saved account sort mode is manual drag-and-drop,
            // so the list can be reordered only in that mode.
            UIUtils.setVisibility(list_item_drag_image_view, editList
                    && Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP.equals(Settings.get(mContext).getSortMode(Settings.KEY_MAP_ACCOUNTS_SORT_MODE)));
            // Transactions belong to regular accounts only, not to groups.
            UIUtils.setVisibility(list_item_income_button, editList && regular && !Utils.isNull(mOperationsCallback));
            UIUtils.setVisibility(list_item_expense_button, editList && regular && !Utils.isNull(mOperationsCallback));
            // The menu's actions all call mEditCallback without a check, so the menu is offered
            // only in edit mode.
            UIUtils.setVisibility(list_item_menu_button, editList);
            // Hidden accounts are shown faded.
            itemView.setAlpha(DbSchema.HIDDEN.equals(account.getHidden()) ? UIUtils.ALPHA_LEVEL_DISABLED_DEFAULT : UIUtils.ALPHA_LEVEL_ENABLED_DEFAULT);
        }

        /**
         * The menu is built anew on each tap. Hide and show are mutually exclusive, chosen by the
         * account's current hidden state.
         */
        private void showMenu(View anchor) {
            MenuBuilder menuBuilder = new MenuBuilder(mContext);
            new MenuInflater(mContext).inflate(R.menu.menu_account_list_item, menuBuilder);
            boolean hidden = DbSchema.HIDDEN.equals(mAccount.getHidden());
            menuBuilder.findItem(R.id.menu_hide_account_item).setVisible(!hidden);
            menuBuilder.findItem(R.id.menu_show_account_item).setVisible(hidden);
            // Every selected item is reported as handled by returning true. An item without a case
            // does nothing.
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_edit_account_item:
                            mEditCallback.onEditAccount(mAccount);
                            break;
                        case R.id.menu_hide_account_item:
                            mEditCallback.onHideAccount(mAccount);
                            break;
                        case R.id.menu_show_account_item:
                            mEditCallback.onShowAccount(mAccount);
                            break;
                        case R.id.menu_widget_account_item:
                            mEditCallback.onAssignAccountToWidget(mAccount);
                            break;
                        case R.id.menu_remove_account_item:
                            mEditCallback.onRemoveAccount(mAccount);
                            break;
                    }
                    return true;
                }

                @Override
                public void onMenuModeChange(@NonNull MenuBuilder menu) {
                }
            });
            MenuPopupHelper popup = new MenuPopupHelper(mContext, menuBuilder, anchor);
            // Menu items keep their icons in the popup, which would otherwise hide them.
            popup.setForceShowIcon(true);
            popup.show();
        }
    }
}
