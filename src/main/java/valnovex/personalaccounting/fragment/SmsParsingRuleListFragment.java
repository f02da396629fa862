/*
 * Shows the active SMS parsing rules in a read-only list, loaded once when the view is built.
 * onCreateView reads the rules, shows the empty-state text when there are none, and gives the list
 * to the inner adapter. The adapter creates one holder per visible row and binds each rule by its
 * position.
 */
package valnovex.personalaccounting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.smsmessages_parsingrules.SmsMessageParsingRuleDbHelper;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.others.DirectionHelperUI;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;

/**
 * The SMS parsing rules: name (or sender address), direction, on or off, and the template.
 */
public class SmsParsingRuleListFragment extends BaseFragment {

    /**
     * Holds the row's four text views, looked up once when the row is created.
     */
    private class SmsParsingRuleHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleTextView;
        private final TextView mDirectionTextView;
        private final TextView mEnabledTextView;
        private final TextView mDetailsTextView;

        public SmsParsingRuleHolder(View itemView) {
            super(itemView);
            mTitleTextView = itemView.findViewById(R.id.list_item_sms_parsing_rule_title_text_view);
            mDirectionTextView = itemView.findViewById(R.id.list_item_sms_parsing_rule_direction_text_view);
            mEnabledTextView = itemView.findViewById(R.id.list_item_sms_parsing_rule_enabled_text_view);
            mDetailsTextView = itemView.findViewById(R.id.list_item_sms_parsing_rule_details_text_view);
        }

        public void bind(SmsMessageParsingRule rule) {
            // The sender address is shown as the title when the rule's name is null or blank.
            mTitleTextView.setText(StringUtils.isNullOrBlank(rule.getName()) ? rule.getAddress() : rule.getName());
            // The direction is shown as a string resource chosen by DirectionHelperUI.
            mDirectionTextView.setText(DirectionHelperUI.getDirectionTitleResId(rule.getDirection()));
            // Calling equals on the constant means a null value shows as disabled rather than
            // throwing; any value other than ENABLED counts as disabled.
            mEnabledTextView.setText(DbSchema.ENABLED.equals(rule.getEnabled()) ? R.string.rule_enabled : R.string.rule_disabled);
            mDetailsTextView.setText(rule.getTemplateFormat());
        }
    }

    private class SmsParsingRuleAdapter extends RecyclerView.Adapter<SmsParsingRuleHolder> {

        /**
         * The adapter keeps the list it is given as the same reference and reads from it on each
         * bind and count.
         */
        private final List<SmsMessageParsingRule> mRules;

        public SmsParsingRuleAdapter(List<SmsMessageParsingRule> rules) {
            mRules = rules;
        }

        @Override
        public SmsParsingRuleHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            // The row is inflated with the parent, but not attached, so its layout params come
            // from the RecyclerView.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_sms_parsing_rule, viewGroup, false);
            return new SmsParsingRuleHolder(v);
        }

        @Override
        public void onBindViewHolder(SmsParsingRuleHolder holder, int position) {
            holder.bind(mRules.get(position));
        }

        @Override
        public int getItemCount() {
            return mRules.size();
        }
    }

    public static SmsParsingRuleListFragment newInstance() {
        return new SmsParsingRuleListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_parsing_rule_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        // Read only here, so rule changes show only when the view is built again.
        List<SmsMessageParsingRule> rules = SmsMessageParsingRuleDbHelper.get(getContext()).getActiveRules();
        // The empty-state text is visible exactly when the list is null or empty, as judged by
        // ListUtils.isEmpty.
        UIUtils.setVisibility(v.findViewById(R.id.sms_parsing_rule_empty_text_view), ListUtils.isEmpty(rules));

        RecyclerView recyclerView = v.findViewById(R.id.sms_parsing_rule_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SmsParsingRuleAdapter(rules));

        return v;
    }
}
