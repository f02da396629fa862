/*
 * Shows the comment texts that transactions offer for auto-completion. Each row lets the user mark
 * its text as denied, which is stored in a separate denied-texts table, and the toolbar search
 * view filters the list. updateUI, called from onResume, creates the adapter on its first run and
 * then calls reloadListHolder. That method reads the texts from the transaction database, gives
 * them to the adapter as both the source list and the shown list, updates the count and reapplies
 * the current query. The adapter's Filter matches case-insensitive substrings of the source list
 * and swaps in the shown list in publishResults, which also refreshes the count.
 */
package valnovex.personalaccounting.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.denied_auto_complete_texts.DeniedAutoCompleteTextsDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class AutoCompleteTextsListFragment extends BaseFragment {
    /**
     * Created lazily in updateUI, so it stays null until the first resume; the search listeners
     * check it for that reason.
     */
    private AutoCompleteTextsListAdapter mListAdapter;
    /**
     * Assigned in onCreateMenu; until the menu exists it is null and refreshFilterSearchView does
     * nothing.
     */
    private SearchView mSearchView;
    private Toolbar top_toolbar;

    private RecyclerView auto_complete_texts_recycler_view;
    /**
     * Shows how many texts are currently listed, after filtering; it stays blank when there are
     * none.
     */
    private TextView lines_count_text_view;

    public static AutoCompleteTextsListFragment newInstance() {
        return new AutoCompleteTextsListFragment();
    }

    /**
     * Reapplies the search text after a reload so fresh data still respects the query. A blank
     * query is skipped because setAutoCompleteTexts already leaves the full list shown.
     */
    private void refreshFilterSearchView() {
        if (Utils.isNull(mSearchView) || Utils.isNull(mSearchView.getQuery()))
            return;
        String query = mSearchView.getQuery().toString();
        if (StringUtils.isNullOrBlank(query))
            return;
        mListAdapter.getFilter().filter(query);
    }

    /**
     * Inner, non-static holder, so getContext() here is the fragment's context; each bind rereads
     * the denied state from the database.
     */
    private class AutoCompleteTextsListHolder extends RecyclerView.ViewHolder {
        String mAutoCompleteText;
        AutoCompleteTextsListAdapter mAdapter;

        private TextView list_item_text_view;
        private ImageButton list_item_denied_button;

        public AutoCompleteTextsListHolder(final View itemView) {
            super(itemView);

            list_item_text_view = itemView.findViewById(R.id.list_item_text_view);
            list_item_denied_button = itemView.findViewById(R.id.list_item_denied_button);

            list_item_denied_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state is toggled first. The stored row is then always deleted
                    // and inserted again only when the button is now selected, so repeated taps
                    // never leave duplicate denied entries and deselecting leaves none.
                    v.setSelected(!v.isSelected());

                    DeniedAutoCompleteTextsDbHelper
                            .get(getContext()).delete(mAutoCompleteText);
                    if (v.isSelected()) {
                        DeniedAutoCompleteTextsDbHelper
                                .get(getContext()).insert(mAutoCompleteText);
                    }

                    // Redraws from the database rather than from the toggled flag, so the row
                    // shows what was actually stored.
                    updateItemUI();
                }
            });
        }

        private void updateItemUI() {
            list_item_text_view.setText(mAutoCompleteText);

            final boolean isDenied = DeniedAutoCompleteTextsDbHelper
                    .get(getContext()).isDenied(mAutoCompleteText);
            // strike through denied texts (0x10 = Paint.STRIKE_THRU_TEXT_FLAG)
            if (isDenied) {
                // OR sets only the strike-through bit and AND with its complement clears only that
                // bit, leaving other paint flags intact. Clearing matters because holders are
                // recycled, and a reused row would otherwise stay struck through.
                list_item_text_view.setPaintFlags(list_item_text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                list_item_text_view.setPaintFlags(list_item_text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            list_item_denied_button.setSelected(isDenied);
        }

        public void bindAutoCompleteText(String autoCompleteText, AutoCompleteTextsListAdapter adapter) {
            mAutoCompleteText = autoCompleteText;
            mAdapter = adapter;

            updateItemUI();
        }
    }

    private class AutoCompleteTextsListAdapter extends RecyclerView.Adapter<AutoCompleteTextsListHolder> implements Filterable {
        /**
         * Full list from the last reload; every filter query starts from this list.
         */
        private List<String> mAutoCompleteTextsSource;
        /**
         * List currently shown, possibly filtered; right after setAutoCompleteTexts it is the same
         * list as the source.
         */
        private List<String> mAutoCompleteTexts;

        public AutoCompleteTextsListAdapter() {
            super();
        }

        public List<String> getAutoCompleteTexts() {
            return mAutoCompleteTexts;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call; performFiltering runs off the main thread and
            // publishResults runs on it.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();
                    List<String> autoCompleteTexts;
                    // An empty query hands back the source list itself, which restores every text.
                    if (charString.isEmpty()) {
                        autoCompleteTexts = mAutoCompleteTextsSource;
                    } else {
                        // Iterates a copy of the source list. Matching is a substring test, not a
                        // prefix test: the query "Bus" keeps both "bus ticket" and "Airbus".
                        List<String> tempList = new ArrayList<>(mAutoCompleteTextsSource);
                        List<String> filteredList = new ArrayList<>();
                        for (String autoCompleteText : tempList) {
                            // Null entries are skipped so toLowerCase is never called on null.
                            if (!Utils.isNull(autoCompleteText))
                                if (autoCompleteText.toLowerCase().contains(charString.toLowerCase()))
                                    filteredList.add(autoCompleteText);
                        }
                        autoCompleteTexts = filteredList;
                    }

                    // The shown list is swapped in publishResults only, on the main thread.
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = autoCompleteTexts;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    mAutoCompleteTexts = (ArrayList<String>)filterResults.values;

                    // The count follows the filtered size, so 3 matches out of 20 texts shows 3.
                    updateTotals(mAutoCompleteTexts);

                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before the first reload, while the list is still null.
            return Utils.isNull(mAutoCompleteTexts) ? 0 : mAutoCompleteTexts.size();
        }

        @Override
        public void onBindViewHolder(AutoCompleteTextsListHolder holder, int position) {
            String autoCompleteText = mAutoCompleteTexts.get(position);
            holder.bindAutoCompleteText(autoCompleteText, this);
        }

        @NonNull
        @Override
        public AutoCompleteTextsListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).
                    inflate(R.layout.list_item_auto_complete_text, parent, false);
            return new AutoCompleteTextsListHolder(view);
        }

        /**
         * Sets both the source and the shown list; the caller must notify the adapter afterwards.
         */
        public void setAutoCompleteTexts(List<String> autoCompleteTexts) {
            mAutoCompleteTexts = autoCompleteTexts;
            mAutoCompleteTextsSource = autoCompleteTexts;
        }
    };

    /**
     * Order matters here. The full list is set and shown with its full count, and
     * refreshFilterSearchView then asynchronously replaces both with the filtered result when a
     * query is active.
     */
    private void reloadListHolder() {
        List<String> autoCompleteTexts = ListUtils.createObjectList(
                TransactionDbHelper.get(getContext()).getAutoCompleteCommentTexts(null,
                                    false, false));

        mListAdapter.setAutoCompleteTexts(autoCompleteTexts);
        mListAdapter.notifyDataSetChanged();

        updateTotals(mListAdapter.getAutoCompleteTexts());

        refreshFilterSearchView();
    }

    private void updateTotals(List<String> autoCompleteTexts) {
        // The text is cleared first, so a null or empty list leaves the view blank rather than
        // showing 0.
        lines_count_text_view.setText(StringUtils.EMPTY_STRING);
        if (Utils.isNull(autoCompleteTexts) || autoCompleteTexts.isEmpty())
            return;
        lines_count_text_view.setText(String.format(
                "%s", DecimalUtils.formatInteger(autoCompleteTexts.size())));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the search menu, links the search view to the activity's searchable info once
        // an activity is available, and wires query filtering and the close button.
        menuInflater.inflate(R.menu.menu_text_filter, menu);

        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity parentActivity) {
                if (!Utils.isNull(mSearchView) && !Utils.isNull(searchManager)
                        && !Utils.isNull(parentActivity)) {
                    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(parentActivity.getComponentName()));
                }
            }
        });

        // Posted so it runs after layout, when the toolbar width is measured; before layout
        // getWidth returns 0.
        top_toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNull(mSearchView))
                    return;
                mSearchView.setMaxWidth(top_toolbar.getWidth());
            }
        });

        if (Utils.isNull(mSearchView))
            return;
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (Utils.isNull(mListAdapter))
                    return true;

                // Submit consumes the event by returning true, while text changes return false.
                // Both run the same filter, so results update as the user types.
                mListAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (Utils.isNull(mListAdapter))
                    return false;

                mListAdapter.getFilter().filter(query);
                return false;
            }
        });

        final ImageView closeSearchBtn = mSearchView.findViewById(R.id.search_close_btn);
        if (Utils.isNull(closeSearchBtn))
            return;

        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isNull(mSearchView))
                    return;

                // Clearing the text fires onQueryTextChange with an empty query, which restores
                // the full list before the view collapses.
                mSearchView.setQuery("", false);
                mSearchView.onActionViewCollapsed();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu();
        View view = inflater.inflate(R.layout.fragment_auto_complete_texts_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);
        top_toolbar = view.findViewById(R.id.top_toolbar);

        auto_complete_texts_recycler_view = view.findViewById(R.id.auto_complete_texts_recycler_view);
        // Lays the rows out as a vertical list; the adapter is attached later, in updateUI.
        auto_complete_texts_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        lines_count_text_view = view.findViewById(R.id.lines_count_text_view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Consumed here because the search action view expands itself; no other handling
                // is needed.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateUI() {
        // Requires onCreateView to have run, since the adapter is attached to the recycler view
        // found there.
        if (mListAdapter == null) {
            mListAdapter = new AutoCompleteTextsListAdapter();
            auto_complete_texts_recycler_view.setAdapter(mListAdapter);
        }

        reloadListHolder();
    }
}
