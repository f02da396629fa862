/*
 * Lists the user's active local currencies and lets them add, edit, soft-delete and view rates for
 * each one. The fragment loads active currencies from LocalCurrencyDbHelper into a
 * CurrencyListAdapter, which binds each currency to a CurrencyListHolder. Each holder wires its
 * row tap and popup menu to the edit, delete and rates actions. New currencies come from a picker
 * dialog or a typed code, are inserted or updated in the database, and then the whole list is
 * reloaded. Data-changing actions call setActivityResultOK, and edits made in
 * CurrencyChangeActivity come back through onActivityResult.
 */
package valnovex.personalaccounting.fragment;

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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Currency;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.CurrencyChangeActivity;
import valnovex.personalaccounting.activity.RateListActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.CurrencyUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * reloadListHolder sets the adapter on currency_recycler_view, so it can only run once
 * onCreateView has looked up that view and given it a layout manager.
 */
public class CurrencyListFragment extends BaseFragment {

    /**
     * The holder keeps the bound currency and the owning adapter so its row actions can start
     * activities for that currency and drop the row from the list in place. Both fields stay null
     * until bind runs, and each action returns early while mCurrency is null.
     */
    private class CurrencyListHolder extends RecyclerView.ViewHolder {

        private LocalCurrency mCurrency;
        private CurrencyListAdapter mListAdapter;
        private TextView list_item_currency_symbol_text_view;
        private TextView list_item_currency_id_text_view;
        private TextView list_item_currency_name_text_view;
        private TextView list_item_fraction_digits_text_view;
        private ImageButton list_item_menu_button;

        public CurrencyListHolder(View itemView) {
            super(itemView);

            list_item_currency_symbol_text_view = itemView.findViewById(R.id.list_item_currency_symbol_text_view);
            list_item_currency_id_text_view = itemView.findViewById(R.id.list_item_currency_id_text_view);
            list_item_currency_name_text_view = itemView.findViewById(R.id.list_item_currency_name_text_view);
            list_item_fraction_digits_text_view = itemView.findViewById(R.id.list_item_fraction_digits_text_view);
            list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);

            // Tapping the row opens the same editor as the menu's edit item.
            itemView.setOnClickListener(
                v -> {
                    editCurrency();
                }
            );
        }

        private void editCurrency() {
            if (Utils.isNull(mCurrency)) return;
            // The intent is started from the FragmentActivity handed back by getAvailableActivity,
            // not from the fragment itself.
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity currentActivity) {
                    if (Utils.isNull(mCurrency)) return;
                    // The result comes back under REQUEST_CHANGE_CURRENCY, which
                    // onActivityResult handles by reloading the list.
                    currentActivity.startActivityForResult(
                            CurrencyChangeActivity.newIntent(mCurrency.getID(), getContext()),
                            REQUEST_CHANGE_CURRENCY);
                }
            });
        }

        /**
         * The currency cannot be removed while a regular account uses it, and the user is shown
         * the name of the first such account. Otherwise the user is asked to confirm, and on OK
         * the currency is soft-deleted.
         */
        private void removeCurrency() {
            if (Utils.isNull(mCurrency)) return;

            List<Account> accounts = AccountDbHelper.get(getContext()).getRegularAccounts();
            if (!Utils.isNull(accounts)) {
                for (Account account : accounts) {
                    if (account.getCurrID().equals(mCurrency.getID())) {
                        MessageUtils.showMessageBox(
                                getString(R.string.remove_currency_can_not_remove_title),
                                getString(R.string.remove_currency_has_account_message, account.getName()),
                                R.mipmap.ic_error, getContext());
                        // Stops at the first matching account, so only one account name appears in
                        // the message.
                        return;
                    }
                }
            }

            MessageUtils.showMessageBox(
                    getString(R.string.remove_currency_confirm_title),
                    getString(R.string.remove_currency_confirm_message, String.format("%s - %s", mCurrency.getID(), mCurrency.getName())),
                    R.string.remove_ok_title,
                    android.R.string.cancel,
                    getContext(), new MessageUtils.onDialogFinished() {
                        @Override
                        public void onCancelPressed() {
                        }

                        @Override
                        public void onOKPressed(String reason) {
                            // The record is kept and saved with its deleted flag set instead of
                            // being removed from the database.
                            mCurrency.setDeleted(DbSchema.DELETED);
                            LocalCurrencyDbHelper.get(getContext()).update(mCurrency);
                            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the
                            // holder is not laid out, and removeAt ignores out-of-range positions
                            // such as -1.
                            mListAdapter.removeAt(getAdapterPosition());

                            setActivityResultOK();
                        }
                    });
        }

        /**
         * Opens RateListActivity filtered to this currency's ID. Its REQUEST_RATES result is
         * accepted by onActivityResult but causes no reload.
         */
        private void showCurrencyRates() {
            if (Utils.isNull(mCurrency)) return;
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity currentActivity) {
                    if (Utils.isNull(mCurrency)) return;
                    currentActivity.startActivityForResult(
                            RateListActivity.newIntent(mCurrency.getID(), getContext()),
                            REQUEST_RATES
                    );
                }
            });
        }

        /**
         * Sets the menu button's listener to build a fresh popup menu from the menu resource on
         * every click. bind calls this each time the holder is reused, so the listener is
         * replaced, and the actions read mCurrency only when an item is picked.
         */
        private void  updateContextMenu() {
            if (Utils.isNull(list_item_menu_button)) return;
            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    // Enables dividers between the menu groups defined in the resource.
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_ref_list_currency, menuBuilder);

                    for(MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {
                            case R.id.menu_edit_item:
                            case R.id.menu_delete_item:
                            case R.id.menu_rates_item:
                                item.setVisible(true);
                        }
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                    // Makes the popup draw item icons, which popup menus hide by default.
                    optionsMenu.setForceShowIcon(true);

                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit_item:
                                    editCurrency();
                                    break;
                                case R.id.menu_delete_item:
                                    removeCurrency();
                                    break;
                                case R.id.menu_rates_item:
                                    showCurrencyRates();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {}
                    });

                    optionsMenu.show();
                }
            });
        }

        /**
         * Stores the currency and adapter used by the row actions, fills the symbol, ID,
         * capitalized name and formatted fraction digits, and rewires the menu button. A null
         * currency returns before any field or view changes.
         */
        public void bind(LocalCurrency currency, CurrencyListAdapter listAdapter) {
            if (Utils.isNull(currency)) {
                return;
            }

            mCurrency = currency;
            mListAdapter = listAdapter;

            list_item_currency_symbol_text_view.setText(mCurrency.getSymbol());
            list_item_currency_id_text_view.setText(mCurrency.getID());
            list_item_currency_name_text_view.setText(StringUtils.capitalize(mCurrency.getName()));
            list_item_fraction_digits_text_view.setText(CurrencyHelper.getFractionDigitsDisplayFormatted(mCurrency.getFractionDigits()));

            updateContextMenu();
        }
    }

    /**
     * Holds the currency list by reference, so removeAt changes the same list object the adapter
     * was given. setCurrencies swaps the list without notifying RecyclerView, so the caller has to
     * call notifyDataSetChanged, as reloadListHolder does.
     */
    private class CurrencyListAdapter extends RecyclerView.Adapter<CurrencyListHolder> {

        private List<LocalCurrency> mCurrencies;

        public CurrencyListAdapter(List<LocalCurrency> currencies) {
            mCurrencies = currencies;
        }

        @Override
        public CurrencyListHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View v = layoutInflater.inflate(R.layout.list_item_currency, viewGroup, false);
            return new CurrencyListHolder(v);
        }

        @Override
        public void onBindViewHolder(CurrencyListHolder currencyListHolder, int position) {
            LocalCurrency currency = mCurrencies.get(position);
            currencyListHolder.bind(currency, this);
        }

        /**
         * Ignores a null list and any position outside 0 to size-1. It removes the item, animates
         * the removal, and then marks the rows from that position onward as changed so they rebind
         * at their new positions.
         */
        public void removeAt(int position) {
            if ((Utils.isNull(mCurrencies)) || (position < 0) || (position >= mCurrencies.size())) {
                return;
            }
            mCurrencies.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mCurrencies.size());
        }

        @Override
        public int getItemCount() {
            return mCurrencies.size();
        }

        public void setCurrencies(List<LocalCurrency> mCurrencies) {
            this.mCurrencies = mCurrencies;
        }
    }

    /**
     * Log tag used when a typed currency code is not recognised.
     */
    private static final String TAG = "CurrencyListFragment";

    // request codes of the activities started from the list
    private static final int REQUEST_CHANGE_CURRENCY = 520;
    private static final int REQUEST_RATES = 521;

    private RecyclerView currency_recycler_view;
    /**
     * Created on the first successful reload and reused afterwards, so later reloads update it
     * instead of replacing it.
     */
    private CurrencyListAdapter mListAdapter;

    private ImageButton add_currency_button;
    private ImageButton rates_button;

    /***********************************************************************************************
     * Access to the outer worlds
     */
    public static CurrencyListFragment newInstance() {
        return new CurrencyListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_currency_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        rates_button = v.findViewById(R.id.rates_button);
        // The rate button opens rates for all currencies by passing a null currency ID.
        rates_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRateList();
                    }
                });

        add_currency_button = v.findViewById(R.id.add_currency_button);
        add_currency_button.setOnClickListener(
                clickedView -> {
                    addCurrency();
                });

        currency_recycler_view = v.findViewById(R.id.currency_recycler_view);
        currency_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // Runs after the layout manager is set, because the first call attaches the adapter to
        // this view.
        reloadListHolder();

        return v;
    }

    /**
     * Shows a dialog with a single-choice list of currencies, a cancel button and a "more" button
     * for typing a code by hand. The display strings in items and the Currency objects in
     * currencies are parallel lists, so the chosen index in one picks the same currency in the
     * other.
     */
    private void addCurrency()  {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_add);
        builder.setTitle(R.string.add_currency_title);

        List<Currency> currencies = CurrencyUtils.getAllCurrencies(
                true);
        List<String> items = CurrencyUtils.toDisplayCurrencies(currencies);

        builder.setNeutralButton(R.string.dialog_button_cancel,
                (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.more, (dialog, which) -> {
            dialog.dismiss();

            // The typed-code path opens a second input dialog after the picker closes.
            MessageUtils.showInputTextDialog(
                    R.string.input_currency_code,
                    StringUtils.EMPTY_STRING,
                    6,
                    getContext(),
                    R.mipmap.ic_currencies2,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onCancelPressed() {}
                        @Override
                        public void onOKPressed(String code) {
                            // Blank or null input is ignored, so nothing is added.
                            if (StringUtils.isNullOrBlank(code)) return;
                            // Upper-casing lets Currency.getInstance accept lowercase input; for
                            // example, "usd" becomes "USD".
                            code = StringUtils.upperCase(code);
                            try {
                                // Currency.getInstance throws for codes the JDK does not know. In
                                // that case the error is logged and the code is still saved as a
                                // LocalCurrency built only from the string.
                                Currency currency = Currency.getInstance(code);
                                addNewCurrency(new LocalCurrency(currency));
                            } catch (Exception ex) {
                                Log.e(TAG,
                                        ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                                addNewCurrency(new LocalCurrency(code));
                            }
                        }
            });
        });

        // Passing -1 means no item starts checked. Picking an item adds that currency at once,
        // without the positive button.
        builder.setSingleChoiceItems(items.toArray(new String[0]), -1,
                (dialog, which) -> {
                    dialog.dismiss();
                    Currency currency = currencies.get(which);
                    addNewCurrency(new LocalCurrency(currency));

                });

        AlertDialog alert = builder.create();
        alert.show();
        UIUtils.setDialogBackground(alert, R.color.dialog_background);
    }

    /**
     * Works as an upsert: isExist is checked against every stored currency, so an existing one is
     * updated rather than inserted again. Afterwards the visible list is reloaded and the host is
     * told that data changed.
     */
    private void addNewCurrency(LocalCurrency currency) {
        List<LocalCurrency> currencies = LocalCurrencyDbHelper.get(getContext()).getAllCurrencies();
        if (LocalCurrency.isExist(currencies, currency)) {
            LocalCurrencyDbHelper.get(getContext()).update(currency);
        } else {
            LocalCurrencyDbHelper.get(getContext()).insert(currency);
        }

        reloadListHolder();

        setActivityResultOK();
    }

    /**
     * Queries only active currencies; a null result leaves the adapter and its current list
     * untouched. The first call creates the adapter and attaches it, and later calls swap the list
     * and notify, because setCurrencies alone does not refresh the view.
     */
    private void reloadListHolder() {
        List<LocalCurrency> currencies = LocalCurrencyDbHelper.get(getContext()).getActiveCurrencies();
        if (Utils.isNull(currencies)) return;

        if (mListAdapter == null) {
            mListAdapter = new CurrencyListAdapter(currencies);

            currency_recycler_view.setAdapter(mListAdapter);
        } else {
            mListAdapter.setCurrencies(currencies);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The rate list is only for the pro version; other users are shown the upgrade dialog and
     * nothing is started.
     */
    private void showRateList() {
        if (!ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        Intent intent = RateListActivity.newIntent(null, getContext());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK is dropped here, including request codes this fragment
        // does not handle, which then never reach super.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CHANGE_CURRENCY:
                reloadListHolder();
                // The scroll is posted so it runs after the reload is laid out, and it targets the
                // last row. The try/catch stops a failed scroll, such as a null adapter when no
                // list has loaded yet, from escaping the posted Runnable.
                currency_recycler_view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currency_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount()-1);
                        } catch (Exception ex) {
                            // nothing to do
                        }
                    }
                });
                setActivityResultOK();
                break;
            case REQUEST_RATES:
                // nothing to do
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
