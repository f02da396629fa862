/*
 * Shows a dialog where the user picks the base currency from the active currencies, saves it in
 * the settings record and reports it to the target fragment. onCreateView wires the buttons and
 * calls loadCurrencies, which fills the spinner and preselects the stored base currency. The OK
 * handler ignores an empty selection or an unchanged currency. Otherwise it writes the settings
 * first, then notifies the target, then dismisses. The list button opens CurrencyListActivity
 * through the host activity.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.CurrencyListActivity;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.DbSettings;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.others.CurrencySelectSpinnerAdapter;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

public class BaseCurrencyDialogFragment extends BaseDialogFragment {

    /**
     * Extra key for the chosen currency ID, a String stored with putSerializable.
     */
    public static final String BASE_CURRENCY = "BaseCurrency";

    /**
     * Filled by loadCurrencies and read by the OK handler.
     */
    private Spinner mSelectCurrencySpinner;
    private ImageButton currency_list_button;


    /**
     * Waits for an available host activity and does nothing if none is delivered.
     */
    private void showCurrencyList() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (Utils.isNull(activity))
                    return;

                Intent intent = CurrencyListActivity.newIntent(getContext());
                // Started from the activity with request code 8, so the result arrives in the
                // activity's onActivityResult, not in this fragment's.
                activity.startActivityForResult(intent, 8);
            }
        });
    }



    /**
     * Builds a new adapter on each call, so the spinner selection resets to the stored base
     * currency. Returns early when the fragment has no context.
     */
    public void loadCurrencies() {

        if (Utils.isNull(getContext()))
            return;

        List<LocalCurrency> allCurrencies = LocalCurrencyDbHelper.get(getContext()).getActiveCurrencies();

        CurrencySelectSpinnerAdapter adapter = new CurrencySelectSpinnerAdapter(getContext(), allCurrencies);
        mSelectCurrencySpinner.setAdapter(adapter);
        // Index 0 is used when no settings row exists or its base currency ID is null.
        int indexForSelect = 0;
        DbSettings dbSettings = DbSettingsDbHelper.get(getContext()).getSettings();
        String baseCurrID;
        if (Utils.isNull(dbSettings) || Utils.isNull(baseCurrID = dbSettings.getBaseCurrID()))
            indexForSelect = 0;
        else
            indexForSelect = adapter.getPosition(new LocalCurrency(baseCurrID));

        mSelectCurrencySpinner.setSelection(indexForSelect);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_currency, container, false);

        ImageButton close_button = view.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mSelectCurrencySpinner = view.findViewById(R.id.select_currency_spinner);
        currency_list_button = view.findViewById(R.id.currency_list_button);
        currency_list_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyList();
            }
        });

        // Must run after mSelectCurrencySpinner is assigned, because loadCurrencies writes into
        // it.
        loadCurrencies();




        ViewGroup ok_frame = view.findViewById(R.id.ok_frame);
        ok_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected item is null when the spinner has no items, for example when there
                // are no active currencies.
                LocalCurrency selectedItem = (LocalCurrency)mSelectCurrencySpinner.getSelectedItem();
                if (Utils.isNull(selectedItem)) {
                    return;
                }
                String currID = selectedItem.getID();
                if (StringUtils.isNullOrBlank(currID))
                    return;



                // Picking the current base currency stores and sends nothing and leaves the dialog
                // open. A long vibration is the only feedback.
                if (currID.equals(FinanceHelper.getBaseCurrencyId(getContext()))) {
                    VibroUtils.vibroVeryLong(getContext());

                    return;
                }



                    // The settings are saved before the target is notified, so the stored record
                    // already holds the new ID when the target runs.
                    DbSettings dbSettings = DbSettingsDbHelper.get(getContext()).getSettings();
                    if (!Utils.isNull(dbSettings)) {
                        dbSettings.setBaseCurrID(currID);
                        DbSettingsDbHelper.get(getContext()).update(dbSettings);
                    } else {
                        // With no settings row yet, a new one named "Settings" is inserted to
                        // carry the base currency.
                        DbSettings dbSettingsNew = new DbSettings("Settings");
                        dbSettingsNew.setBaseCurrID(currID);
                        DbSettingsDbHelper.get(getContext()).insert(dbSettingsNew);
                    }


                // The result goes straight to the target's onActivityResult with RESULT_OK.
                // Without a target fragment the new value is still saved, but nobody is notified.
                if (!Utils.isNull(getTargetFragment())) {
                    Bundle extras = new Bundle();
                    extras.putSerializable(BASE_CURRENCY, selectedItem.getID());
                    Intent intent = new Intent().putExtras(extras);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                dismiss();
            }
        });

        return view;
    }

}
