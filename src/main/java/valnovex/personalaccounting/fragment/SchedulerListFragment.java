/*
 * Lists the scheduled transactions and edits them in an AlertDialog form. updateUI reloads the
 * active rows from SchedulerTransactionDbHelper and builds a new adapter; it runs on every resume
 * and after each save, delete or cancel. showChangeDialog keeps the edited row in mItem and the
 * form view in mChangeView. The period, date and article pickers write straight into mItem and
 * redraw through updateChangeDialogUI or updateArticleUI, while saveItem reads the name, amount,
 * direction, account and check boxes from the views. The article picker is a separate dialog
 * fragment whose answer comes back through onActivityResult, and saveItem validates, writes,
 * recomputes next posting dates and reloads the list.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.scheduler_transactions.SchedulerTransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.others.AccountSelectSpinnerAdapter;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.DirectionHelperUI;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.scheduler.SchedulerHelper;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DatePickerDialogUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The scheduled transactions: name, direction, on or off, and the next posting date. The add
 * button and a row's tap open the form of a scheduled transaction; the form of a saved one also
 * deletes it.
 */
public class SchedulerListFragment extends BaseFragment {

    /**
     * Request code that ties the article picker's answer to this fragment's onActivityResult.
     */
    private static final int REQUEST_ARTICLE = 50;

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

        /**
         * The click listener passes the bound object itself, so the form edits the same instance
         * the adapter holds. A null next posting date leaves the details line empty.
         */
        public void bind(SchedulerTransaction item) {
            mTitleTextView.setText(item.getName());
            mDirectionTextView.setText(DirectionHelperUI.getDirectionTitleResId(item.getDirection()));
            // Any value other than ENABLED, null included, shows as disabled.
            mEnabledTextView.setText(DbSchema.ENABLED.equals(item.getEnabled()) ? R.string.rule_enabled : R.string.rule_disabled);
            mDetailsTextView.setText(Utils.isNull(item.getNextPostingDate()) ? StringUtils.EMPTY_STRING
                    : getString(R.string.scheduler_next_posting_date, DateFormat.getDateInstance(DateFormat.SHORT).format(item.getNextPostingDate())));
            itemView.setOnClickListener(clickedView -> showChangeDialog(item));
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

    /**
     * Kept as fields because updateUI runs outside onCreateView, from onResume and after dialog
     * actions.
     */
    private RecyclerView scheduler_recycler_view;
    private View scheduler_empty_text_view;

    /**
     * The row of the form that is showing, and the form's views.
     */
    private SchedulerTransaction mItem;
    /**
     * Set by showChangeDialog and read by updateChangeDialogUI, updateArticleUI, saveItem and
     * onActivityResult. It is null until the first form opens, which is why onActivityResult
     * checks it. Each new form replaces it.
     */
    private View mChangeView;

    public static SchedulerListFragment newInstance() {
        return new SchedulerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scheduler_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        // Passing null makes showChangeDialog build a new row with default values.
        UIUtils.setOnClickListener(v.findViewById(R.id.add_scheduler_button), clickedView -> showChangeDialog(null));

        scheduler_empty_text_view = v.findViewById(R.id.scheduler_empty_text_view);
        scheduler_recycler_view = v.findViewById(R.id.scheduler_recycler_view);
        scheduler_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        return v;
    }

    /**
     * The alarm may have posted rows and moved their dates on while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void updateUI() {
        List<SchedulerTransaction> items = SchedulerTransactionDbHelper.get(getContext()).getActiveSchedulerTransactions();
        UIUtils.setVisibility(scheduler_empty_text_view, ListUtils.isEmpty(items));
        // A new adapter on each call rebuilds every row from the fresh query.
        scheduler_recycler_view.setAdapter(new SchedulerAdapter(items));
    }

    /**
     * The form of the row, or of a new monthly expense from today for a null row: OK saves it
     * (refused without an amount or an article) and sets its next posting date; Delete removes a
     * saved one. The form edits the list's row, so Cancel reloads the rows from the database.
     * Hidden accounts are left out of the choice, except the row's own.
     */
    private void showChangeDialog(SchedulerTransaction item) {
        boolean isNew = Utils.isNull(item);
        // Defaults for a new row: outcome, every 1 month, starting at the start of today, enabled.
        if (isNew) {
            item = new SchedulerTransaction(null);
            item.setDirection(DbSchema.OUTCOME);
            item.setPeriodType(SchedulerTransaction.PERIOD_MONTH);
            item.setPeriodValue(1);
            item.setStartDate(PageItemsHolder.getDayStart(new Date()).getTime());
            item.setEnabled(DbSchema.ENABLED);
        }
        // mItem has to be set before updateArticleUI, the account filter and the picker callbacks,
        // because they all read mItem rather than the local item.
        mItem = item;
        View v = mChangeView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_scheduler_change, null);

        ((EditText) v.findViewById(R.id.scheduler_name_edit_text)).setText(item.getName());
        Spinner direction_spinner = v.findViewById(R.id.scheduler_direction_spinner);
        direction_spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.direction_income), getString(R.string.direction_outcome)}));
        // Position 0 is income and 1 is outcome, and any other direction, null included, selects
        // outcome. saveItem and the article picker map the position back the same way.
        direction_spinner.setSelection(DbSchema.INCOME.equals(item.getDirection()) ? 0 : 1);

        List<Account> accounts = AccountDbHelper.get(getContext()).getRegularAccounts();
        // A hidden account stays only if it is the row's own account. When the row has no account
        // id, equals(null) is false, so every hidden account is removed.
        accounts.removeIf(account -> DbSchema.HIDDEN.equals(account.getHidden()) && !account.getID().equals(mItem.getAccountID()));
        Spinner account_spinner = v.findViewById(R.id.scheduler_account_spinner);
        account_spinner.setAdapter(new AccountSelectSpinnerAdapter(getContext(), accounts));
        // When no account matches, for example for a new row, the spinner stays on its first
        // entry.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getID().equals(item.getAccountID()))
                account_spinner.setSelection(i);
        }

        // Shows the row's article, or empty text when it has none.
        updateArticleUI();
        UIUtils.setOnClickListener(v.findViewById(R.id.scheduler_article_text_view), clickedView -> {
            SelectArticleDialogFragment dialog = new SelectArticleDialogFragment();
            Bundle bundle = new Bundle();
            // The picker receives the direction currently chosen in the spinner, not the row's
            // saved one.
            bundle.putInt(SelectArticleDialogFragment.EXTRA_DIRECTION, direction_spinner.getSelectedItemPosition() == 0 ? DbSchema.INCOME : DbSchema.OUTCOME);
            dialog.setArguments(bundle);
            // The target fragment and request code route the picker's result to onActivityResult
            // here.
            dialog.setTargetFragment(SchedulerListFragment.this, REQUEST_ARTICLE);
            dialog.show(getParentFragmentManager(), "Article");
        });

        // The stored minor units are shown in major units by scaling with the currency's fraction
        // digits; for example, 12345 with 2 digits shows as 123.45. A new row leaves the field
        // blank.
        if (!isNew)
            ((EditText) v.findViewById(R.id.scheduler_amount_edit_text)).setText(BigDecimal.valueOf(item.getAmountOriginal(),
                    CurrencyHelper.getFractionDigits(item.getCurrID(), getContext())).toPlainString());
        ((Spinner) v.findViewById(R.id.scheduler_period_type_spinner)).setSelection(Utils.coalesce(item.getPeriodType(), SchedulerTransaction.PERIOD_MONTH));

        // The picker allows 1 to 99 and opens on the current value, or on 1 when none is set.
        UIUtils.setOnClickListener(v.findViewById(R.id.scheduler_period_value_text_view), clickedView ->
                MessageUtils.showPickerTextDialog(getString(R.string.scheduler_period_value_hint), StringUtils.EMPTY_STRING, 1, 99,
                        Utils.coalesce(mItem.getPeriodValue(), 1), null, null, false, getContext(), new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onOKPressed(Integer value) {
                                mItem.setPeriodValue(value);
                                updateChangeDialogUI();
                            }

                            @Override
                            public void onCancelPressed() {
                            }
                        }));
        UIUtils.setOnClickListener(v.findViewById(R.id.scheduler_start_date_text_view), clickedView ->
                DatePickerDialogUtils.show(mItem.getStartDate(), getContext(), date -> {
                    // The chosen date is moved to the start of its day, the same form the default
                    // start date uses.
                    mItem.setStartDate(PageItemsHolder.getDayStart(date).getTime());
                    updateChangeDialogUI();
                }));
        UIUtils.setOnClickListener(v.findViewById(R.id.scheduler_end_date_text_view), clickedView ->
                DatePickerDialogUtils.show(Utils.coalesce(mItem.getEndDate(), mItem.getStartDate()), getContext(), date -> {
                    mItem.setEndDate(DateUtils.resetTimeToDateEnd(date));
                    updateChangeDialogUI();
                }));
        updateChangeDialogUI();

        ((CheckBox) v.findViewById(R.id.scheduler_enabled_check_box)).setChecked(DbSchema.ENABLED.equals(item.getEnabled()));
        ((CheckBox) v.findViewById(R.id.scheduler_notification_same_day_check_box)).setChecked(DbSchema.YES.equals(item.getNotificationSameDay()));
        ((CheckBox) v.findViewById(R.id.scheduler_notification_before_day_check_box)).setChecked(DbSchema.YES.equals(item.getNotificationBeforeDay()));

        // The positive listener is null here and replaced after show, so a failed save can keep
        // the dialog open. Cancel and back both reload the list, which drops the values the
        // pickers wrote into the list's object.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(isNew ? R.string.scheduler_add : R.string.scheduler_change)
                .setView(v)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> updateUI())
                .setOnCancelListener(dialog -> updateUI());
        if (!isNew) {
            // Delete is offered only for a saved row, and it removes the row held in mItem.
            builder.setNeutralButton(R.string.remove_ok_title, (dialog, which) -> {
                SchedulerTransactionDbHelper.get(getContext()).delete(mItem);
                updateUI();
            });
        }
        AlertDialog dialog = builder.show();
        // getButton returns the button only after show. The override closes the dialog only when
        // saveItem returns true; without it, OK would close the form even on invalid input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(clickedView -> {
            if (saveItem())
                dialog.dismiss();
        });
    }

    private void updateChangeDialogUI() {
        // The form shows dates in the MEDIUM style, while the list rows use SHORT.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) mChangeView.findViewById(R.id.scheduler_period_value_text_view)).setText(getString(R.string.scheduler_period_value,
                Utils.coalesce(mItem.getPeriodValue(), 1)));
        ((TextView) mChangeView.findViewById(R.id.scheduler_start_date_text_view)).setText(getString(R.string.scheduler_start_date,
                format.format(mItem.getStartDate())));
        ((TextView) mChangeView.findViewById(R.id.scheduler_end_date_text_view)).setText(Utils.isNull(mItem.getEndDate())
                ? getString(R.string.scheduler_no_end_date) : getString(R.string.scheduler_end_date, format.format(mItem.getEndDate())));
    }

    private void updateArticleUI() {
        TextView article_text_view = mChangeView.findViewById(R.id.scheduler_article_text_view);
        Article article = ArticleDbHelper.get(getContext()).getArticleById(mItem.getArticleID());
        // When no article is found the text is left empty. Otherwise it shows the article, or
        // "article / sub-article", and clears any error saveItem set.
        if (Utils.isNull(article)) {
            article_text_view.setText(StringUtils.EMPTY_STRING);
            return;
        }
        ArticleSub articleSub = article.getSubArticleById(mItem.getSubArticleID());
        article_text_view.setText(Utils.isNull(articleSub) ? article.getName() : article.getName() + " / " + articleSub.getName());
        article_text_view.setError(null);
    }

    /**
     * The amount is in the account's currency (amount_original) and, at the rate 1, in the base
     * currency (amount), both in minor units. False, with the field marked, without an amount or
     * an article.
     */
    private boolean saveItem() {
        View v = mChangeView;
        EditText amount_edit_text = v.findViewById(R.id.scheduler_amount_edit_text);
        double value = DecimalUtils.parseDouble(DecimalUtils.prepareForParseDoubleFromAnyLocale(amount_edit_text.getText().toString()));
        // Only a parsed value of exactly zero is refused; negative values pass this check.
        if (value == 0) {
            amount_edit_text.setError(getString(R.string.input_value_no_amount));
            return false;
        }
        if (Utils.isNull(mItem.getArticleID())) {
            ((TextView) v.findViewById(R.id.scheduler_article_text_view)).setError(getString(R.string.input_value_no_article));
            return false;
        }
        Account account = (Account) ((Spinner) v.findViewById(R.id.scheduler_account_spinner)).getSelectedItem();
        // An empty account list refuses the save without marking any field.
        if (Utils.isNull(account)) {
            return false;
        }
        String name = StringUtils.trim(((EditText) v.findViewById(R.id.scheduler_name_edit_text)).getText().toString());
        mItem.setName(name);
        mItem.setDirection(((Spinner) v.findViewById(R.id.scheduler_direction_spinner)).getSelectedItemPosition() == 0 ? DbSchema.INCOME : DbSchema.OUTCOME);
        mItem.setAccountID(account.getID());
        mItem.setCurrID(account.getCurrID());
        // The same value is scaled by each currency's fraction digits. For example, 12.5 with an
        // account currency of 2 digits gives 1250, and with a base currency of 0 digits gives
        // Math.round(12.5) = 13.
        mItem.setAmountOriginal(Math.round(value * Math.pow(10, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext()))));
        mItem.setAmount(Math.round(value * Math.pow(10, CurrencyHelper.getFractionDigits(FinanceHelper.getBaseCurrencyId(getContext()), getContext()))));
        mItem.setPeriodType(((Spinner) v.findViewById(R.id.scheduler_period_type_spinner)).getSelectedItemPosition());
        mItem.setEnabled(((CheckBox) v.findViewById(R.id.scheduler_enabled_check_box)).isChecked() ? DbSchema.ENABLED : DbSchema.DISABLED);
        mItem.setNotificationSameDay(((CheckBox) v.findViewById(R.id.scheduler_notification_same_day_check_box)).isChecked() ? DbSchema.YES : DbSchema.NO);
        mItem.setNotificationBeforeDay(((CheckBox) v.findViewById(R.id.scheduler_notification_before_day_check_box)).isChecked() ? DbSchema.YES : DbSchema.NO);
        // A row without an id is inserted; any other row is updated.
        if (Utils.isNull(mItem.getID()))
            SchedulerTransactionDbHelper.get(getContext()).insert(mItem);
        else
            SchedulerTransactionDbHelper.get(getContext()).update(mItem);
        // The recalculation runs after the write and before updateUI, so the list shows next
        // posting dates that match the saved settings.
        SchedulerHelper.recalculateSchedulerNextPostingDates(getContext());
        updateUI();
        return true;
    }

    /**
     * The pick of the article dialog: "Article" and "SubArticle" (null for a whole article) ids.
     * Dropped when the form is gone: the picker outlives a rotation, the plain form does not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ARTICLE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The answer is dropped when it was not confirmed, carries no extras, or when no form is
        // open.
        if (resultCode != Activity.RESULT_OK || Utils.isNull(data) || Utils.isNull(data.getExtras()) || Utils.isNull(mItem) || Utils.isNull(mChangeView)) {
            return;
        }
        // The ids are cast from the extras, so a missing entry becomes null.
        mItem.setArticleID((Integer) data.getExtras().getSerializable(SelectArticleDialogFragment.ARTICLE));
        mItem.setSubArticleID((Integer) data.getExtras().getSerializable(SelectArticleDialogFragment.SUB_ARTICLE));
        updateArticleUI();
    }
}
