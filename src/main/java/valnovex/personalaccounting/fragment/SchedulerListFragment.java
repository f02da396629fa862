package valnovex.personalaccounting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.scheduler_transactions.SchedulerTransactionDbHelper;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.others.DirectionHelperUI;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The scheduled transactions: name, direction, on or off, and the next posting date.
 */
public class SchedulerListFragment extends BaseFragment {

    private class SchedulerHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleTextView;
        private final TextView mDirectionTextView;
        private final TextView mEnabledTextView;
        private final TextView mDetailsTextView;

        public SchedulerHolder(View itemView) {
            super(itemView);
            mTitleTextView = itemView.findViewById(R.id.list_item_scheduler_title_text_view);
            mDirectionTextView = itemView.findViewById(R.id.list_item_scheduler_direction_text_view);
            mEnabledTextView = itemView.findViewById(R.id.list_item_scheduler_enabled_text_view);
            mDetailsTextView = itemView.findViewById(R.id.list_item_scheduler_details_text_view);
        }

        public void bind(SchedulerTransaction item) {
            mTitleTextView.setText(item.getName());
            mDirectionTextView.setText(DirectionHelperUI.getDirectionTitleResId(item.getDirection()));
            mEnabledTextView.setText(DbSchema.ENABLED.equals(item.getEnabled()) ? R.string.rule_enabled : R.string.rule_disabled);
            mDetailsTextView.setText(Utils.isNull(item.getNextPostingDate()) ? StringUtils.EMPTY_STRING
                    : getString(R.string.scheduler_next_posting_date, DateFormat.getDateInstance(DateFormat.SHORT).format(item.getNextPostingDate())));
        }
    }

    private class SchedulerAdapter extends RecyclerView.Adapter<SchedulerHolder> {

        private final List<SchedulerTransaction> mItems;

        public SchedulerAdapter(List<SchedulerTransaction> items) {
            mItems = items;
        }

        @Override
        public SchedulerHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_scheduler, viewGroup, false);
            return new SchedulerHolder(v);
        }

        @Override
        public void onBindViewHolder(SchedulerHolder holder, int position) {
            holder.bind(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    public static SchedulerListFragment newInstance() {
        return new SchedulerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scheduler_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        List<SchedulerTransaction> items = SchedulerTransactionDbHelper.get(getContext()).getActiveSchedulerTransactions();
        UIUtils.setVisibility(v.findViewById(R.id.scheduler_empty_text_view), ListUtils.isEmpty(items));

        RecyclerView recyclerView = v.findViewById(R.id.scheduler_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SchedulerAdapter(items));

        return v;
    }
}
