/*
 * Edits one currency row. onCreate loads the currency by the id given to newInstance, onCreateView
 * fills the name, symbol and fraction-digit fields from it, and the OK frame runs saveCurrency.
 * saveCurrency writes the trimmed field values back through the same database helper and closes
 * the screen with an OK result. The loaded currency is the only state the steps share: when the id
 * matches no row, the fields stay empty and OK does nothing.
 */
package valnovex.personalaccounting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The form of one currency: name, symbol and fraction digits. OK saves the LocalCurrencies row
 * and closes with OK.
 */
public class CurrencyChangeFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the currency id and onCreate reads it back.
     */
    private static final String ARG_CURRENCY_ID = "CurrencyID";

    /**
     * Null when the id matches no row; onCreateView and saveCurrency both check it before use.
     */
    private LocalCurrency mCurrency;

    private EditText currency_name_edit_text;
    private EditText currency_symbol_edit_text;
    private EditText currency_fraction_digits_edit_text;

    /**
     * The id travels in the arguments rather than a field, so a fragment the system recreates
     * still finds it in onCreate.
     */
    public static CurrencyChangeFragment newInstance(String currencyId) {
        Bundle args = new Bundle();
        args.putString(ARG_CURRENCY_ID, currencyId);
        CurrencyChangeFragment fragment = new CurrencyChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was made without arguments, so it must be
        // built through newInstance.
        mCurrency = LocalCurrencyDbHelper.get(getContext()).getCurrencyById(requireArguments().getString(ARG_CURRENCY_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_currency_change, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        currency_name_edit_text = v.findViewById(R.id.currency_name_edit_text);
        currency_symbol_edit_text = v.findViewById(R.id.currency_symbol_edit_text);
        currency_fraction_digits_edit_text = v.findViewById(R.id.currency_fraction_digits_edit_text);

        // The title carries the currency id; the id itself is not editable here.
        if (!Utils.isNull(mCurrency)) {
            ((TextView) v.findViewById(R.id.title_text_view)).setText(getString(R.string.currency_change_title, mCurrency.getID()));
            currency_name_edit_text.setText(mCurrency.getName());
            currency_symbol_edit_text.setText(mCurrency.getSymbol());
            currency_fraction_digits_edit_text.setText(StringUtils.toString(mCurrency.getFractionDigits()));
        }

        UIUtils.setOnClickListener(v.findViewById(R.id.ok_frame), clickedView -> saveCurrency());

        return v;
    }

    /**
     * Empty fraction digits are stored as null, which the app reads as 2.
     */
    private void saveCurrency() {
        if (Utils.isNull(mCurrency)) {
            return;
        }
        mCurrency.setName(StringUtils.trim(currency_name_edit_text.getText().toString()));
        mCurrency.setSymbol(StringUtils.trim(currency_symbol_edit_text.getText().toString()));
        String digits = StringUtils.trim(currency_fraction_digits_edit_text.getText().toString());
        // Text such as "3" is stored as 3, while blank text becomes null; text that is not a whole
        // number makes Integer.valueOf throw before anything is written.
        mCurrency.setFractionDigits(StringUtils.isNullOrBlank(digits) ? null : Integer.valueOf(digits));
        LocalCurrencyDbHelper.get(getContext()).update(mCurrency);

        // Runs only after the update, so the caller sees the OK result once the row holds the new
        // values.
        setActivityResultOKAndClose();
    }
}
