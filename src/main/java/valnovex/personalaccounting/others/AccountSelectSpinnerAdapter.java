/*
 * Adapts a list of accounts for a spinner. Each row shows the account's image, its name and its
 * balance in its own currency. A second line gives the balance in the base currency when the two
 * currencies differ. The drop-down list and the closed spinner use the same row builder. Balances
 * are read from the account database helper on every bind, divided by a per-currency amount
 * divisor, then formatted. The "all accounts" template row shows the combined balance in the base
 * currency instead.
 */
package valnovex.personalaccounting.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.DbSettings;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class AccountSelectSpinnerAdapter extends ArrayAdapter<Account> {

    private LayoutInflater mInflater;
    /**
     * The same list handed to the superclass; positions index it directly.
     */
    private List<Account> mAccountList;

    public AccountSelectSpinnerAdapter(Context context, List<Account> accountList) {
        super(context, R.layout.select_account_spinner, accountList);

        mAccountList = accountList;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Drop-down rows are built exactly like the selected row.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no recycled row can
        // carry the icon visibility or amounts of another account.
        View view = mInflater.inflate(R.layout.select_account_spinner, parent, false);

        Account account = mAccountList.get(position);

        // A null entry still returns the inflated row, only with nothing filled in.
        if (!Utils.isNull(account)) {

            ImageView accountImageView = view.findViewById(R.id.account_image_view);
            accountImageView.setImageBitmap(EmojiHelper.getBitmapByImageObject(account, getContext()));

            ImageView excludeAccountImageView = view.findViewById(R.id.account_exclude_image_view);
            // Hidden by default; only a non-template account marked fictive shows it.
            excludeAccountImageView.setVisibility(View.GONE);

            TextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
            accountNameTextView.setText(account.getName());

            TextView accountAmountTextView = view.findViewById(R.id.account_currency_text_view);
            TextView accountBaseAmountTextView = view.findViewById(R.id.account_base_currency_text_view);

            DbSettings dbSettings = DbSettingsDbHelper.get(getContext()).getSettings();

            // Cleared first so a template row without settings shows blank amounts.
            accountAmountTextView.setText(StringUtils.EMPTY_STRING);
            accountBaseAmountTextView.setText(StringUtils.EMPTY_STRING);

            // The template row is recognised by equality with the helper's template account.
            if (account.equals(AccountDbHelper.get(getContext()).getAllAccountsTemplate())) {

                double allAccountsSumInt = AccountDbHelper.get(getContext()).getBalanceAll();
                // The raw combined balance is divided by the base currency's amount divisor. With
                // a divisor of 100 and two fraction digits, 12345 would show as the base ID
                // followed by "123.45".
                double allAccountsSumDouble = allAccountsSumInt / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());
                // The currency label comes from settings, so nothing is shown without them.
                if (!Utils.isNull(dbSettings)) {
                    accountAmountTextView.setText(String.format("%s %s",
                                dbSettings.getBaseCurrID(),
                                DecimalUtils.formatDecimal(allAccountsSumDouble, CurrencyHelper.getFractionDigitsBaseCurrency(getContext()))
                    ));
                }

            } else {
                double sumOriginalCurrencyInt = AccountDbHelper.get(getContext()).getBalanceOriginal(account.getID());
                // Uses the account's own currency for both the divisor and the fraction digits.
                double sumOriginalCurrencyDouble = sumOriginalCurrencyInt / CurrencyHelper.getFractionDigitsAmountByCurrID(account.getCurrID(), getContext());

                accountAmountTextView.setText(String.format("%s %s",
                        account.getCurrID(),
                        DecimalUtils.formatDecimal(sumOriginalCurrencyDouble, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext()))
                ));

                excludeAccountImageView.setVisibility((DbSchema.FICTIVE.equals(account.getFictive())) ? View.VISIBLE : View.GONE);
            }

            accountBaseAmountTextView.setVisibility(View.GONE);

            // Settings are checked before their base ID is read. A same-currency account is
            // skipped because its second line would repeat the first.
            if (!Utils.isNull(dbSettings) &&
                !account.equals(AccountDbHelper.get(getContext()).getAllAccountsTemplate()) &&
                !(account.getCurrID().equals(dbSettings.getBaseCurrID()))) {

                // The balance fetched by ID is scaled with the base currency's divisor, so it is
                // treated as a base-currency amount.
                double sumBaseCurrencyInt = AccountDbHelper.get(getContext()).getBalance(account.getID());
                double sumBaseCurrencyDouble = sumBaseCurrencyInt / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());

                accountBaseAmountTextView.setText(String.format("%s %s",
                    dbSettings.getBaseCurrID(),
                    DecimalUtils.formatDecimal(sumBaseCurrencyDouble, CurrencyHelper.getFractionDigitsBaseCurrency(getContext()))
                ));

                accountBaseAmountTextView.setVisibility(View.VISIBLE);
            }

        }

        return view;
    }
}
