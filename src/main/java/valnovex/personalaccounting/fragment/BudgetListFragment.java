/*
 * Lists every budget in a scrolling list, with a footer that totals the enabled budgets. Each row
 * shows the current period's spending against the budget, a pin toggle and an edit/delete menu. A
 * row can also expand a history of past periods, which is built on a worker thread and then
 * attached on the UI thread. Adding, editing, pinning, deleting and returning OK from a
 * transaction list all end in updateUI. That call reloads the budgets from BudgetDbHelper, rebinds
 * the adapter, recomputes the totals and reapplies the totals visibility. The view fields must be
 * assigned in onCreateView before the first updateUI, which is why that call comes last there.
 */
package valnovex.personalaccounting.fragment;

import static valnovex.personalaccounting.utils.UIUtils.setVisibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.BudgetChangeActivity;
import valnovex.personalaccounting.activity.TransactionListActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.budgets.BudgetDbHelper;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.others.BudgetHelper;
import valnovex.personalaccounting.others.BudgetHelperUI;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.DisplayMetricsUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.Reversed;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Overrides the inherited updateUI and onActivityResult, and relies on inherited helpers
 * (resetTitleAndAddBackButton, getAvailableActivity, setActivityResultOK) for the toolbar,
 * deferred activity access and reporting changes.
 */
public class BudgetListFragment extends BaseFragment  {

    private RecyclerView budget_recycler_view;
    /**
     * Stays null until the first reloadListHolder that gets a non-null list. After that the same
     * adapter is kept and only its list is swapped, so the holders' adapter references stay valid.
     */
    private BudgetListAdapter mListAdapter;
    /**
     * Request codes routed by onActivityResult. Code 6 is shared by the current-period progress
     * frame and by every history row, so both refresh the list the same way.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_TRANSACTIONS_LIST = 6;

    /**
     * Footer views, filled by updateBudgetTotals and shown or hidden by updateShowTotalsUI from
     * the persisted setting.
     */
    private ViewGroup bottom_totals_frame;
    private ViewGroup bottom_totals_outer_frame;
    private TextView budgeted_amount_text_view;
    private TextView used_amount_text_view;
    private TextView remaining_amount_text_view;

    private ImageButton add_budget_button;
    private ImageButton scroll_bottom_button;
    private ImageButton show_hide_totals_button;

    /**
     * Without the pro check passing, the only effect is the upgrade dialog. Otherwise
     * BudgetChangeActivity is opened with a null budget, whereas editBudget passes the bound one,
     * and its result is tagged REQUEST_ADD.
     */
    private void addBudget() {

        if ( ! ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = BudgetChangeActivity.newIntent(null, getContext());
                activity.startActivityForResult(intent, REQUEST_ADD);
            }
        });
    }

    public static BudgetListFragment newInstance() {
        return new BudgetListFragment();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        switch(requestCode) {
            case REQUEST_ADD:
            case REQUEST_EDIT:
                updateUI();
                // The scroll is posted so it runs after updateUI's notifyDataSetChanged has been
                // laid out. With 5 budgets it scrolls smoothly to position 4.
                budget_recycler_view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mListAdapter.getItemCount() > 0) {
                                budget_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount() - 1);
                            }
                        } catch (Exception ex) {}
                    }
                });
                // Marks this screen's own result as OK, so whatever started it can tell budgets
                // changed.
                setActivityResultOK();
                break;
            case REQUEST_TRANSACTIONS_LIST:
                if (resultCode == Activity.RESULT_OK) {
                    updateUI();
                    setActivityResultOK();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_budget_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        add_budget_button = v.findViewById(R.id.add_budget_button);
        add_budget_button.setOnClickListener(view -> {
            addBudget();
        });

        budget_recycler_view = v.findViewById(R.id.budget_recycler_view);
        budget_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // The jump-to-bottom button follows scroll direction: dy = 12 (moving down the list) shows
        // it, while dy = -5 or 0 hides it.
        budget_recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setVisibility(scroll_bottom_button, dy > 0);
            }
        });

        show_hide_totals_button = v.findViewById(R.id.show_hide_totals_button);
        // Flips the persisted show-totals flag and reapplies it at once. The choice therefore
        // survives recreation of the fragment.
        show_hide_totals_button.setOnClickListener(view -> {
            Settings.get(getContext()).setShowTotalsBudgetList(!Settings.get(getContext()).isShowTotalsBudgetList());
            updateShowTotalsUI();
        });

        scroll_bottom_button = v.findViewById(R.id.scroll_bottom_button);
        setVisibility(scroll_bottom_button, false);
        // Jumps without animation to the last row, then hides itself until the next downward
        // scroll shows it again.
        scroll_bottom_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                budget_recycler_view.scrollToPosition(mListAdapter.getItemCount() - 1);
                setVisibility(scroll_bottom_button, false);
            }
        });

        bottom_totals_outer_frame = v.findViewById(R.id.bottom_totals_outer_frame);
        bottom_totals_frame = v.findViewById(R.id.bottom_totals_frame);

        budgeted_amount_text_view = v.findViewById(R.id.budgeted_amount_text_view);
        used_amount_text_view = v.findViewById(R.id.used_amount_text_view);
        remaining_amount_text_view = v.findViewById(R.id.remaining_amount_text_view);

        updateUI();

        return v;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        reloadListHolder();

        updateShowTotalsUI();
    }


    /**
     * A null result from getAllBudgets leaves the current rows and totals untouched. An empty list
     * still reaches the adapter and sets the totals to zero.
     */
    private void reloadListHolder() {

        List<Budget> budgets = BudgetDbHelper.get(getContext()).getAllBudgets();

        if (Utils.isNull(budgets))
            return;

        if (mListAdapter == null) {
            mListAdapter = new BudgetListAdapter(budgets);
            budget_recycler_view.setAdapter(mListAdapter);
        } else {
            mListAdapter.setBudgets(budgets);
            // Swapping the list without notifying would leave visible rows bound to the old
            // budgets. notifyDataSetChanged rebinds every visible holder.
            mListAdapter.notifyDataSetChanged();
        }
        updateBudgetTotals(budgets);
    }

    /**
     * Only enabled budgets count. The amount is getAmount, and the used value comes from
     * BudgetHelper for the period containing now. Example: two enabled budgets of 50000 and 20000
     * with 30000 and 25000 used give budgeted 70000, used 55000 and remaining 15000, shown in the
     * income colour. If 80000 were used, remaining would be -10000 in red. Each sum is divided by
     * getFractionDigitsAmountBaseCurrency before formatting with the base currency's digits and
     * symbol.
     */
    private void updateBudgetTotals(List<Budget> budgets) {

        // Skipped when the fragment has no context, since every currency lookup and the colour
        // lookup below need one.
        if ( Utils.isNull(getContext()) )
            return;

        Long budgeted = 0L;
        Long used = 0L;
        for (Budget budget : budgets) {
            if (budget.getEnabled().equals(DbSchema.ENABLED)) {
                budgeted += budget.getAmount();
                used += BudgetHelper.getCurrentBudgetValue(budget, Calendar.getInstance().getTime(), getContext());
            }
        }

        UIUtils.setText(budgeted_amount_text_view, DecimalUtils.formatDecimalWithCurrSymbol(budgeted / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()), CurrencyHelper.getFractionDigitsBaseCurrency(getContext()), CurrencyHelper.getCurrSymbolBaseCurrency(getContext()), false, getContext()));
        UIUtils.setText(used_amount_text_view, DecimalUtils.formatDecimalWithCurrSymbol(used / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()), CurrencyHelper.getFractionDigitsBaseCurrency(getContext()), CurrencyHelper.getCurrSymbolBaseCurrency(getContext()), false, getContext()));

        Long remaining = (budgeted - used);
        UIUtils.setText(remaining_amount_text_view, DecimalUtils.formatDecimalWithCurrSymbol(remaining / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()), CurrencyHelper.getFractionDigitsBaseCurrency(getContext()), CurrencyHelper.getCurrSymbolBaseCurrency(getContext()), false, getContext()));
        // A remaining value of exactly zero counts as non-negative and takes the income colour.
        remaining_amount_text_view.setTextColor(ContextCompat.getColor(getContext(), remaining >= 0 ? R.color.income_color : R.color.outcome_red_color));
    }

    /**
     * The button's selected state mirrors the flag. Its bottom margin becomes -10dp while the
     * totals frame is shown and 0 when hidden. The cast requires the button's parent to be a
     * RelativeLayout.
     */
    private void updateShowTotalsUI() {

        boolean bShowTotals = Settings.get(getContext()).isShowTotalsBudgetList();

        UIUtils.setVisibility(bottom_totals_frame, bShowTotals);
        show_hide_totals_button.setSelected(bShowTotals);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) show_hide_totals_button.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bShowTotals ? DisplayMetricsUtils.convertDpToPixel(-10) : 0);
    }

    // Holder
    private class BudgetListHolder extends RecyclerView.ViewHolder {

        /**
         * Cap on past periods in a collapsed history. When a fourth one exists, loading stops and
         * the "more history" frame is shown instead.
         */
        private static final int SHORT_HISTORY_SIZE = 3;

        /**
         * Set on each bind and read by every listener at click time, so clicks always act on the
         * budget bound most recently.
         */
        Budget mBudget;
        BudgetListAdapter mListAdapter;
        /**
         * The current period of the bound budget, computed at bind time. The progress frame passes
         * it to the transaction list.
         */
        PageItemContent mBudgetPageItemContent;

        private ViewGroup mBudgetHeaderFrame;
        private ImageButton mMenuButton;
        private ImageButton mPinButton;

        private TextView mBudgetNameTextView;
        private TextView mPeriodTextView;
        private TextView mBudgetAmountTextView;
        private TextView mBudgetCurrencyTextView;
        private TextView mBudgetProgressTextView;

        private ViewGroup mBudgetProgressFrame;
        private ProgressBar list_item_budget_progress;

        private ViewGroup history_button_frame;
        private TextView mHistoryTitleTextView;
        private ImageButton history_button;

        private ViewGroup history_frame;
        private ViewGroup history_inner_frame;

        private ViewGroup more_history_frame;
        private ImageButton more_history_button;
        private ProgressBar more_history_progress;


        /**
         * Listeners are attached once per holder and do not capture a budget. They read mBudget
         * when they fire, so recycling the holder needs no rewiring.
         */
        public BudgetListHolder(final View view) {
            super(view);

            mBudgetHeaderFrame = view.findViewById(R.id.budget_header_frame);
            mBudgetHeaderFrame.setOnClickListener(clickedView -> editBudget());

            mMenuButton = view.findViewById(R.id.list_item_menu_button);

            mPinButton = view.findViewById(R.id.pin_button);
            mPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored when nothing is bound or the fragment is detached, since the
                    // database helper needs a context.
                    if (Utils.isNull(mBudget) || Utils.isNull(getContext()))
                        return;

                    // The toggled state is saved with a fresh timestamp before other budgets are
                    // touched. Example: A pinned, tap B, and B becomes PINNED, A is saved as
                    // UNPINNED and a toast appears. Tapping B again only unpins B, with no toast.
                    mPinButton.setSelected(!mPinButton.isSelected());
                    mBudget.setPin(mPinButton.isSelected() ? DbSchema.PINNED : DbSchema.UNPINNED);
                    mBudget.setTimeStamp(Calendar.getInstance().getTime());
                    BudgetDbHelper.get(getContext()).update(mBudget);

                    // another budget must be UNPINNED
                    if (mBudget.getPin().equals(DbSchema.PINNED)) {
                        // Only active budgets are scanned, so keeping a single pin holds among
                        // active budgets. The bound budget is excluded by ID.
                        List<Budget> budgets = BudgetDbHelper.get(getContext()).getActiveBudgets();
                        if (!Utils.isNull(budgets)) {
                            for (Budget budget : budgets) {
                                if (!budget.getID().equals(mBudget.getID())) {
                                    if (budget.getPin().equals(DbSchema.PINNED)) {
                                        budget.setPin(DbSchema.UNPINNED);
                                        BudgetDbHelper.get(getContext()).update(budget);
                                    }
                                }
                            }
                        }
                        ToastUtils.showToastLong(R.string.budget_pinned, getContext());
                    }

                    // The whole list is reloaded so other rows show their cleared pins.
                    updateUI();
                    setActivityResultOK();
                }
            });

            mBudgetNameTextView = view.findViewById(R.id.list_item_budget_name_text_view);
            mPeriodTextView = view.findViewById(R.id.list_item_period_text_view);
            mBudgetAmountTextView = view.findViewById(R.id.list_item_amount_text_view);
            mBudgetCurrencyTextView = view.findViewById(R.id.list_item_currency_id_text_view);
            mBudgetProgressTextView = view.findViewById(R.id.list_item_progressbar_text);

            mBudgetProgressFrame = view.findViewById(R.id.progressbar_frame);
            // Opens the transactions behind the current period using the budget's articles,
            // accounts and tags, with the OUTCOME type. The raw ArrayList casts require those
            // lists to be ArrayList instances at runtime.
            UIUtils.setOnClickListener(mBudgetProgressFrame, clickedView -> {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        Intent intent = TransactionListActivity.newIntentBudget(mBudgetPageItemContent, (ArrayList) mBudget.getArticles(), DbSchema.OUTCOME, (ArrayList) mBudget.getAccountIDs(), (ArrayList) mBudget.getTagIDs(), getContext());
                        activity.startActivityForResult(intent, REQUEST_TRANSACTIONS_LIST);
                    }
                });
            });

            list_item_budget_progress = view.findViewById(R.id.list_item_budget_progress);

            history_button_frame = view.findViewById(R.id.history_button_frame);
            // This listener uses views assigned further down, which works because it only runs on
            // click after the constructor has finished. History is loaded in short form only while
            // the inner frame has no rows, so later toggles just show or hide the rows already
            // built.
            history_button_frame.setOnClickListener(clickedView -> {
                history_button.setSelected(!history_button.isSelected());
                updateUIByHistoryButton();

                if (history_inner_frame.getChildCount() <= 0) {
                    UIUtils.setVisibility(more_history_button, false);
                    UIUtils.setVisibility(more_history_progress, true);
                    loadBudgetHistoryItems(false);
                }
            });
            mHistoryTitleTextView = view.findViewById(R.id.history_title_text_view);

            history_button = view.findViewById(R.id.history_button);
            more_history_button = view.findViewById(R.id.more_history_button);
            more_history_progress = view.findViewById(R.id.more_history_progress);
            // Every new holder starts collapsed.
            history_button.setSelected(false); // default always hide history

            history_frame = view.findViewById(R.id.history_frame);
            history_inner_frame = view.findViewById(R.id.history_inner_frame);
            more_history_frame = view.findViewById(R.id.more_history_frame);
            // Requests the full history. The UI step replaces the short rows rather than appending
            // to them.
            UIUtils.setOnClickListener(more_history_frame, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.setVisibility(more_history_button, false);
                    UIUtils.setVisibility(more_history_progress, true);
                    loadBudgetHistoryItems(true);
                }
            });

            // Applies the collapsed state now, so history_frame starts GONE before any bind.
            updateUIByHistoryButton();
        }


        /**
         * Needs a bound budget and a passing pro check. The budget is checked again inside the
         * callback because the callback reads mBudget when it runs.
         */
        private void editBudget() {

            if (Utils.isNull(mBudget))
                return;

            if ( ! ProtectUtils.isProLegalVersion(getContext()) ) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    if (Utils.isNull(mBudget))
                        return;
                    Intent intent = BudgetChangeActivity.newIntent(mBudget, getContext());
                    activity.startActivityForResult(intent, REQUEST_EDIT);
                }
            });
        }

        /**
         * With bFullHistory false at most SHORT_HISTORY_SIZE rows are built. With true, every past
         * period is built.
         */
        private void loadBudgetHistoryItems(final boolean bFullHistory) {

            // Period items and per-period values are computed and the history views inflated off
            // the main thread. Attaching them to the frame and showing or hiding views run on the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (Utils.isNull(mBudget))
                        return;

                    // A null period list only hides the spinner. Rows already built stay as they
                    // are.
                    List<PageItemContent> periodItems = BudgetHelper.getBudgetPeriodItems(mBudget, getContext());
                    if (Utils.isNull(periodItems)) {
                        more_history_progress.post(() -> UIUtils.setVisibility(more_history_progress, false));
                        return;
                    }

                    Date currDate = Calendar.getInstance().getTime();
                    List<PageItemContent> pageItemsFinal = new ArrayList<>();

                    // newest periods first, the current period is skipped
                    for (PageItemContent pageItem : Reversed.reversed(periodItems)) {
                        // A period counts as current only when now is strictly after its start and
                        // strictly before its end. Example: periods Jan to May with now in May and
                        // short mode skip May and take Apr, Mar and Feb. Reaching Jan with three
                        // already taken reveals the more-history frame and stops. Full mode takes
                        // all four.
                        if ( ! (currDate.after(pageItem.getDateFrom()) && currDate.before(pageItem.getDateTo())) ) {
                            if (bFullHistory || (ListUtils.size(pageItemsFinal) < SHORT_HISTORY_SIZE)) {
                                pageItemsFinal.add(pageItem);
                            } else {
                                // history is more than SHORT_HISTORY_SIZE to show (limit),
                                //  therefore we must show "More History" button
                                more_history_frame.post(() -> UIUtils.setVisibility(more_history_frame, true));
                                break;
                            }
                        }
                    }

                    // When only the current period exists nothing is shown, and the spinner is
                    // hidden.
                    if (ListUtils.isEmpty(pageItemsFinal)) {
                        more_history_progress.post(() -> UIUtils.setVisibility(more_history_progress, false));
                        return;
                    }

                    // The inflater and context belong to the fragment, so work stops once it is no
                    // longer added.
                    if ( ! isAdded() )
                        return;

                    final List<View> budgetHistoryList = new ArrayList<>();
                    for(PageItemContent pageItem : pageItemsFinal) {

                        if ( ! isAdded() )
                            break;

                        View view = BudgetListFragment.this.getLayoutInflater().inflate(R.layout.list_item_budget_history, null);
                        // The tag carries the period for mBudgetHistoryClickListener.
                        // updateBudgetHistoryItemUI also sets it.
                        view.setTag(pageItem);
                        UIUtils.setOnClickListener(view, mBudgetHistoryClickListener);

                        TextView progressTextView = view.findViewById(R.id.history_list_item_progressbar_text);
                        ProgressBar progressBar = view.findViewById(R.id.history_list_item_progressbar_frame);

                        updateBudgetHistoryItemUI(pageItem, view, progressBar, progressTextView);
                        budgetHistoryList.add(view);
                    }

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing first makes a full reload replace the short list
                                    // instead of duplicating rows.
                                    history_inner_frame.removeAllViews();
                                    for(View budgetHistoryView : budgetHistoryList) {
                                        history_inner_frame.addView(budgetHistoryView);
                                    }
                                    UIUtils.setVisibility(history_button_frame, true);
                                    // After a full load nothing more can be fetched, so the
                                    // more-history button stays hidden.
                                    UIUtils.setVisibility(more_history_button, !bFullHistory); // hide if bFullHistory
                                    UIUtils.setVisibility(more_history_progress, false);
                                }
                            });
                        }
                    });
                }
            }).start();
        }

        /**
         * The position is resolved now but the scroll is posted, so it runs after the expanded
         * history has been laid out. The row's top lands 1px below the list's top edge. A budget
         * not found in the adapter resolves to position 0.
         */
        private void posListHolderToCurrentItem() {
            if (Utils.isNull(mBudget))
                return;
            final int adapterPosition = mListAdapter.getAdapterPositionByBudget(mBudget);

            budget_recycler_view.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayoutManager) budget_recycler_view.getLayoutManager()).scrollToPositionWithOffset(adapterPosition, 1);
                }
            });
        }

        /**
         * Opens the transactions for the past period stored in the tapped row's tag. A row without
         * a tag does nothing. The period title it passes already carries the budget name prefixed
         * by updateBudgetHistoryItemUI.
         */
        private View.OnClickListener mBudgetHistoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        PageItemContent pageItemContent = (PageItemContent) v.getTag();
                        if (Utils.isNull(pageItemContent))
                            return;
                        Intent intent = TransactionListActivity.newIntentBudget(pageItemContent, (ArrayList) mBudget.getArticles(), DbSchema.OUTCOME, (ArrayList) mBudget.getAccountIDs(), (ArrayList) mBudget.getTagIDs(), getContext());
                        activity.startActivityForResult(intent, REQUEST_TRANSACTIONS_LIST);
                    }
                });
            }
        };

        /**
         * Needs a bound budget and a passing pro check. The confirmation shows the name and an
         * amount in the budget's own currency, or 0 when the amount is null. Only OK deletes,
         * reloads and reports the change, while cancel leaves everything as it was.
         */
        private void removeBudget() {
            if (Utils.isNull(mBudget))
                return;

            if ( ! ProtectUtils.isProLegalVersion(getContext()) ) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            String title = getString(R.string.remove_budget_confirm_title);
            Object amountVal = Utils.isNull(mBudget.getAmount()) ?
                                    0 :
                                    DecimalUtils.formatDecimal(mBudget.getAmount() / CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), getContext()), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), getContext())) ;
            String message = getString(R.string.remove_budget_confirm_message, mBudget.getName(), amountVal);
            MessageUtils.showMessageBox(title, message, R.string.remove_ok_title, android.R.string.cancel, getContext(), new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String txt) {
                    BudgetDbHelper.get(getContext()).delete(mBudget);
                    updateUI();
                    setActivityResultOK();
                }

                @Override
                public void onCancelPressed() {

                }
            });
        }

        /**
         * Runs on the history worker thread against views not yet attached. The used value is for
         * the period starting at the item's dateFrom.
         */
        private void updateBudgetHistoryItemUI(PageItemContent pageItemContent, View itemBudgetView, ProgressBar progressBar, TextView progressTextView) {

            Context context = getContext();
            if (Utils.isNull(context))
                return;

            if (Utils.isNull(pageItemContent)) {
                itemBudgetView.setTag(null);
                return;
            }

            itemBudgetView.setVisibility(View.VISIBLE);

            itemBudgetView.setTag(pageItemContent);

            Long used = BudgetHelper.getCurrentBudgetValue(mBudget, pageItemContent.getDateFrom(), context);

            // Example: amount 20000 and used 12345 give 61.725, so the bar shows 62 and the colour
            // is chosen for 61. Used 25000 gives 125.0, so the bar is capped at 100. An amount of
            // 0 gives Infinity or NaN, and both fail the <= 100 test, so the bar shows 100.
            double percent = used * 100.0 / mBudget.getAmount();
            progressBar.setProgress(percent <= 100 ? (int)Math.round(percent) : 100);
            UIUtils.setProgressTintList(progressBar, BudgetHelperUI.getBudgetColorByPercent((long) percent, context));

            String progressString = context.getString(R.string.budget_stat_history_info,
                                                    pageItemContent.getPeriodTitle(), // Monthly
                                                    DecimalUtils.formatDecimal(used / CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), context), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), context)),
                                                    DecimalUtils.formatDecimal(mBudget.getAmount() / CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), context), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), context)),
                                                    DecimalUtils.formatDecimal(percent, 2));
            progressTextView.setText(progressString);

            boolean bEnabled = mBudget.getEnabled().equals(DbSchema.ENABLED);
            progressTextView.setEnabled(bEnabled);
            progressBar.setEnabled(bEnabled);
            progressBar.setAlpha(bEnabled ? 1.0f : 0.54f);

            // prepend budget name to the period title
            pageItemContent.setPeriodTitle(mBudget.getName() +
                                                    (!StringUtils.isNullOrBlank(pageItemContent.getPeriodTitle()) ? "\n" + pageItemContent.getPeriodTitle() : StringUtils.EMPTY_STRING));
        }

        /**
         * Replaces the menu button's listener on each bind. The popup is rebuilt on every click,
         * with edit and delete set visible. Items other than edit and delete do nothing when
         * chosen.
         */
        private void updateContextMenu() {
            if (Utils.isNull(mMenuButton))
                return;

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    MenuBuilder menuBuilder =new MenuBuilder(getContext());
                    MenuInflater menuInflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    menuInflater.inflate(R.menu.menu_ref_list, menuBuilder);

                    for (MenuItem item: menuBuilder.getVisibleItems()) {
                        int id = item.getItemId();
                        switch(id) {
                            case R.id.menu_delete_item:
                                item.setVisible(true);
                                break;
                            case R.id.menu_edit_item:
                                item.setVisible(true);
                        }
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    optionsMenu.setForceShowIcon(true);

                    // Set Item Click Listener
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit_item: // Edit
                                    editBudget();
                                    break;
                                case R.id.menu_delete_item: // Delete
                                    removeBudget();
                                    break;
                            }
                            // Returning false leaves the selection unconsumed by this callback.
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    optionsMenu.show();
                }
            });
        }

        /**
         * The title text and the history frame follow the button's selected state. Expanding also
         * scrolls this row to the top so the new rows come into view.
         */
        private void updateUIByHistoryButton() {

            mHistoryTitleTextView.setText(history_button.isSelected() ? R.string.hide_title : R.string.show_history_title);
            history_frame.setVisibility(history_button.isSelected() ? View.VISIBLE : View.GONE);
            if (history_button.isSelected())
                posListHolderToCurrentItem();
        }

        public void bind(Budget budget, BudgetListAdapter adapter) {
            // A holder recycled for another budget drops the history rows and the open state of
            // the budget it showed before.
            if (!Utils.isNull(mBudget) && !Utils.isNull(budget) && !mBudget.getID().equals(budget.getID())) {
                history_button.setSelected(false);
                history_inner_frame.removeAllViews();
                UIUtils.setVisibility(more_history_frame, false);
                updateUIByHistoryButton();
            }
            // Recycle cleanup above compares against the previous budget, so mBudget must be
            // replaced only after it.
            mBudget = budget;
            mBudgetPageItemContent = BudgetHelper.getPageItemContentByBudget(mBudget, Calendar.getInstance().getTime(), getContext());
            mListAdapter = adapter;

            if (Utils.isNull(mBudget))
                return;

            // A null pin counts as unpinned.
            mPinButton.setSelected(!Utils.isNull(mBudget.getPin()) && mBudget.getPin().equals(DbSchema.PINNED));
            mBudgetNameTextView.setText(mBudget.getName());
            mPeriodTextView.setText(mBudget.getBudgetType().toString(getContext()));

            // The headline amount uses getAmountOriginal in the budget's own currency and symbol.
            // The progress text and bar below use getAmount.
            mBudgetAmountTextView.setText(DecimalUtils.formatDecimalWithCurrSymbol(mBudget.getAmountOriginal()/CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), getContext()), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), getContext()), CurrencyHelper.getCurrSymbolByCurrId(mBudget.getCurrID(), getContext()), false, getContext()));

            mBudgetCurrencyTextView.setText(mBudget.getCurrID());

            // Same arithmetic as the history rows. Example: used 5000 of 4000 gives 125.0, so the
            // bar is capped at 100 and the text shows 125.00.
            Long used = BudgetHelper.getCurrentBudgetValue(mBudget, mBudgetPageItemContent, getContext()); // current period for budget

            double percent = used * 100.0 / mBudget.getAmount();
            list_item_budget_progress.setProgress(percent <= 100 ? (int)Math.round(percent) : 100);
            UIUtils.setProgressTintList(list_item_budget_progress, BudgetHelperUI.getBudgetColorByPercent((long) percent, getContext()));

            String progressString = getString(R.string.budget_stat_info,
                    mBudgetPageItemContent.getPeriodTitle(), // Monthly
                    DecimalUtils.formatDecimal(used / CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), getContext()), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), getContext())),
                    DecimalUtils.formatDecimal(mBudget.getAmount() / CurrencyHelper.getFractionDigitsAmountByCurrID(mBudget.getCurrID(), getContext()), CurrencyHelper.getFractionDigits(mBudget.getCurrID(), getContext())),
                    DecimalUtils.formatDecimal(percent, 2));
            mBudgetProgressTextView.setText(progressString);

            // Disabled budgets stay listed but their views are disabled and the pin button and bar
            // are dimmed to 0.54 alpha.
            boolean bEnabled = mBudget.getEnabled().equals(DbSchema.ENABLED);

            mPinButton.setEnabled(bEnabled);
            mPinButton.setAlpha(bEnabled ? 1.0f : 0.54f);

            mBudgetNameTextView.setEnabled(bEnabled);
            mPeriodTextView.setEnabled(bEnabled);
            mBudgetAmountTextView.setEnabled(bEnabled);
            mBudgetCurrencyTextView.setEnabled(bEnabled);
            mBudgetProgressTextView.setEnabled(bEnabled);
            list_item_budget_progress.setEnabled(bEnabled);
            list_item_budget_progress.setAlpha(!bEnabled ? 0.54f : 1.0f);
            mHistoryTitleTextView.setEnabled(bEnabled);

            updateContextMenu();
        }
    }

    // Adapter
    private class BudgetListAdapter extends RecyclerView.Adapter<BudgetListHolder> {

        /**
         * Held by reference, and setBudgets swaps it without copying. It is never null, because
         * reloadListHolder passes only non-null lists.
         */
        private List<Budget> mBudgets;

        public BudgetListAdapter(List<Budget> budgetList) {
            mBudgets = budgetList;
        }

        /**
         * Returns 0 when the list or input is null or Budget.findBudget finds no match. Otherwise
         * it returns the index of the matched entry.
         */
        public int getAdapterPositionByBudget(Budget budgetInput) {
            if (Utils.isNull(mBudgets) || Utils.isNull(budgetInput))
                return 0;
            Budget budget = Budget.findBudget(mBudgets, budgetInput);
            if (Utils.isNull(budget))
                return 0;
            return mBudgets.indexOf(budget);
        }

        @NonNull
        @Override
        public BudgetListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated against the parent without attaching it, so the RecyclerView's layout
            // params apply and the RecyclerView itself adds the row.
            View view = layoutInflater.inflate(R.layout.list_item_budget, parent, false);
            return new BudgetListHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BudgetListHolder holder, int position) {
            Budget budget = mBudgets.get(position);
            // Passes the adapter so the holder can look up its own position when expanding
            // history.
            holder.bind(budget, this);
        }

        @Override
        public int getItemCount() {
            return mBudgets.size();
        }

        public void setBudgets(final List<Budget> budgets) {
            mBudgets = budgets;
        }
    }
}
