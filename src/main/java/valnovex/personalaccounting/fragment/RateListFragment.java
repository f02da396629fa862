/*
 * Shows a read-only list of exchange rates that is loaded when the view is built. newInstance
 * stores the currency id in the arguments, and onCreate reads it back and caps the shared amount
 * format at six fraction digits. onCreateView passes that id to RateDbHelper.getRates, shows the
 * empty message when needed and hands the list to RateListAdapter. The adapter inflates one row
 * per rate, and RateListHolder.bind fills in the date, the two currency ids and the amount.
 */
package valnovex.personalaccounting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.rates.RateDbHelper;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The Rates rows of one currency (from or to it), or of all currencies for a null currency id:
 * date, from, to, rate.
 */
public class RateListFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the currency id and onCreate reads it back; a null value
     * is stored as is and stands for all currencies.
     */
    private static final String ARG_CURRENCY_ID = "CurrencyID";

    private class RateListHolder extends RecyclerView.ViewHolder {

        private TextView list_item_rate_date_text_view;
        private TextView list_item_rate_from_text_view;
        private TextView list_item_rate_to_text_view;
        private TextView list_item_rate_amount_text_view;

        public RateListHolder(View itemView) {
            super(itemView);
            list_item_rate_date_text_view = itemView.findViewById(R.id.list_item_rate_date_text_view);
            list_item_rate_from_text_view = itemView.findViewById(R.id.list_item_rate_from_text_view);
            list_item_rate_to_text_view = itemView.findViewById(R.id.list_item_rate_to_text_view);
            list_item_rate_amount_text_view = itemView.findViewById(R.id.list_item_rate_amount_text_view);
        }

        /**
         * A null date or amount shows as empty text instead of being formatted. The amount goes
         * through the fragment's shared mAmountFormat, so a rate of 0.0123456789 shows as 0.012346
         * in a locale with a dot separator.
         */
        public void bind(Rate rate) {
            list_item_rate_date_text_view.setText(Utils.isNull(rate.getPostingDate()) ? StringUtils.EMPTY_STRING
                    : DateFormat.getDateInstance(DateFormat.SHORT).format(rate.getPostingDate()));
            list_item_rate_from_text_view.setText(rate.getCurrIDFrom());
            list_item_rate_to_text_view.setText(rate.getCurrIDTo());
            list_item_rate_amount_text_view.setText(Utils.isNull(rate.getAmount()) ? StringUtils.EMPTY_STRING
                    : mAmountFormat.format(rate.getAmount()));
        }
    }

    private class RateListAdapter extends RecyclerView.Adapter<RateListHolder> {

        /**
         * Holds the list passed in by reference; getItemCount and onBindViewHolder read it
         * directly.
         */
        private final List<Rate> mRates;

        public RateListAdapter(List<Rate> rates) {
            mRates = rates;
        }

        @Override
        public RateListHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_rate, viewGroup, false);
            return new RateListHolder(v);
        }

        @Override
        public void onBindViewHolder(RateListHolder holder, int position) {
            holder.bind(mRates.get(position));
        }

        @Override
        public int getItemCount() {
            return mRates.size();
        }
    }

    private String mCurrencyId;
    /**
     * Shared by every row holder; onCreate limits it to six fraction digits, so onCreate has to
     * run before any row is bound.
     */
    private final NumberFormat mAmountFormat = NumberFormat.getNumberInstance();

    public static RateListFragment newInstance(String currencyId) {
        Bundle args = new Bundle();
        args.putString(ARG_CURRENCY_ID, currencyId);
        RateListFragment fragment = new RateListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was built with the bare constructor and no
        // arguments instead of through newInstance.
        mCurrencyId = requireArguments().getString(ARG_CURRENCY_ID);
        mAmountFormat.setMaximumFractionDigits(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rate_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        ((TextView) v.findViewById(R.id.title_text_view)).setText(getString(R.string.rate_list_title,
                Utils.isNull(mCurrencyId) ? getString(R.string.rate_list_all_currencies) : mCurrencyId));

        // The id goes to getRates unchanged, including null for all currencies.
        List<Rate> rates = RateDbHelper.get(getContext()).getRates(mCurrencyId);
        UIUtils.setVisibility(v.findViewById(R.id.rate_empty_text_view), ListUtils.isEmpty(rates));

        RecyclerView rate_recycler_view = v.findViewById(R.id.rate_recycler_view);
        rate_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // With a null list no adapter is set, so the recycler shows no rows.
        if (!Utils.isNull(rates))
            rate_recycler_view.setAdapter(new RateListAdapter(rates));

        return v;
    }
}
