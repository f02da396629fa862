/*
 * Fills a currency spinner from a list of LocalCurrency. The closed spinner and its open list draw
 * each item with the same row layout, showing the currency's image, code and name.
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
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Spinner adapter for choosing a currency: its image, code and name.
 */
public class CurrencySelectSpinnerAdapter extends ArrayAdapter<LocalCurrency> {

    private final LayoutInflater mInflater;

    public CurrencySelectSpinnerAdapter(Context context, List<LocalCurrency> currencyList) {
        super(context, R.layout.select_currency_spinner, currencyList);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The open list uses the same row as the closed spinner, so the picked item looks the same in
     * both.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the spinner is reused, and a row is inflated only when there is
        // none; false leaves attaching the row to the adapter's parent.
        View view = Utils.isNull(convertView) ? mInflater.inflate(R.layout.select_currency_spinner, parent, false) : convertView;
        LocalCurrency currency = getItem(position);
        // The code and name are joined by two spaces, for example USD and US Dollar give "USD  US
        // Dollar".
        if (!Utils.isNull(currency)) {
            ((ImageView) view.findViewById(R.id.currency_image_view)).setImageResource(ImageResourceUtils.getImageResourceId(currency.getImageResourceId(), getContext()));
            ((TextView) view.findViewById(R.id.currency_text_view)).setText(String.format("%s  %s", currency.getID(), currency.getName()));
        }
        return view;
    }

}
