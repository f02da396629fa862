/*
 * Loads or creates mBudget in onCreate, and onCreateView fills the fields and both spinners from
 * it. Articles, accounts and tags are picked in check-list dialogs whose results come back through
 * onActivityResult; these are written straight into mBudget and redrawn by updateUI. Name, amount,
 * currency and period stay in the widgets until saveBudget, which validates them. When no stored
 * rate exists, saveBudget first starts a one-time rate search and calls itself again when it
 * finishes. It then converts the amount into minor units of both currencies and inserts or updates
 * the row.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.currencyconverterapi.CurrencyConverterSearchTask;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.budgets.BudgetDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.database.rates.RateDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.TagHelperUI;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Adds or edits a budget: name, amount and its currency, period, the expense articles it counts,
 * and optionally the accounts and tags it is limited to. OK saves the Budgets row.
 */
public class BudgetChangeFragment extends BaseFragment {

    /**
     * Stored as a Serializable so a null id can be passed.
     */
    private static final String ARG_BUDGET_ID = "BudgetID";

    /**
     * Request codes tell onActivityResult which dialog's result has arrived.
     */
    private static final int REQUEST_ARTICLES = 1;
    private static final int REQUEST_ACCOUNTS = 2;
    private static final int REQUEST_TAGS = 3;

    /**
     * Holds the dialog picks between the dialog and the save. The other fields are copied in from
     * the widgets only when saving.
     */
    private Budget mBudget;

    private EditText budget_name_edit_text;
    private EditText budget_amount_edit_text;
    private Spinner budget_currency_spinner;
    private Spinner budget_type_spinner;
    private TextView budget_articles_text_view;
    private TextView budget_accounts_text_view;
    private TextView budget_tags_text_view;

    /**
     * Same order as the currency spinner's adapter, so the spinner position indexes this list in
     * saveBudget.
     */
    private List<String> mCurrencyIds;
    /**
     * True once the rate service was asked for the missing rate of this form.
     */
    private boolean mRateSearched;

    /**
     * A null id (or one not found) adds a new monthly budget in the base currency.
     */
    public static BudgetChangeFragment newInstance(Integer budgetId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BUDGET_ID, budgetId);
        BudgetChangeFragment fragment = new BudgetChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null id is passed through as well; any null result is replaced below.
        mBudget = BudgetDbHelper.get(getContext()).getBudgetById((Integer) requireArguments().getSerializable(ARG_BUDGET_ID));
        if (Utils.isNull(mBudget)) {
            mBudget = new Budget(null);
            // A new budget starts in the base currency, which makes the spinner select it.
            mBudget.setCurrID(FinanceHelper.getBaseCurrencyId(getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_budget_change, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        ((TextView) v.findViewById(R.id.title_text_view)).setText(Utils.isNull(mBudget.getID()) ? R.string.budget_add : R.string.budget_change);
        UIUtils.setOnClickListener(v.findViewById(R.id.ok_button), view -> saveBudget());

        budget_name_edit_text = v.findViewById(R.id.budget_name_edit_text);
        budget_name_edit_text.setText(mBudget.getName());

        budget_amount_edit_text = v.findViewById(R.id.budget_amount_edit_text);
        // The stored amount is in minor units; BigDecimal.valueOf(12345, 2) gives "123.45", and
        // toPlainString avoids exponent notation.
        if (!Utils.isNull(mBudget.getAmountOriginal())) {
            budget_amount_edit_text.setText(BigDecimal.valueOf(mBudget.getAmountOriginal(),
                    CurrencyHelper.getFractionDigits(mBudget.getCurrID(), getContext())).toPlainString());
        }

        mCurrencyIds = new ArrayList<>();
        List<LocalCurrency> currencies = LocalCurrencyDbHelper.get(getContext()).getActiveCurrencies();
        if (!Utils.isNull(currencies)) {
            for (LocalCurrency currency : currencies)
                mCurrencyIds.add(currency.getID());
        }
        // The budget's own currency is appended when it is not active, so editing never loses its
        // currency from the list.
        if (!Utils.isNull(mBudget.getCurrID()) && !mCurrencyIds.contains(mBudget.getCurrID()))
            mCurrencyIds.add(mBudget.getCurrID());
        budget_currency_spinner = v.findViewById(R.id.budget_currency_spinner);
        budget_currency_spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, mCurrencyIds));
        // A currency not in the list gives index -1, which is clamped to the first entry.
        budget_currency_spinner.setSelection(Math.max(0, mCurrencyIds.indexOf(mBudget.getCurrID())));

        List<String> budgetTypes = new ArrayList<>();
        // Spinner positions follow the enum order, so the ordinal selects the entry and
        // values()[position] maps it back on save.
        for (Budget.BudgetTypes type : Budget.BudgetTypes.values())
            budgetTypes.add(type.toString(getContext()));
        budget_type_spinner = v.findViewById(R.id.budget_type_spinner);
        budget_type_spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, budgetTypes));
        budget_type_spinner.setSelection(mBudget.getBudgetType().ordinal());

        budget_articles_text_view = v.findViewById(R.id.budget_articles_text_view);
        UIUtils.setOnClickListener(budget_articles_text_view, view -> selectArticles());
        budget_accounts_text_view = v.findViewById(R.id.budget_accounts_text_view);
        UIUtils.setOnClickListener(budget_accounts_text_view, view -> selectAccounts());
        budget_tags_text_view = v.findViewById(R.id.budget_tags_text_view);
        UIUtils.setOnClickListener(budget_tags_text_view, view -> selectTags());
        updateUI();

        return v;
    }

    /**
     * Shows the chosen articles, accounts and tags; an empty choice shows the field's hint.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        // Articles that no longer load are skipped. Chosen sub-articles are shown in parentheses,
        // as in "Food (Cafe, Market)".
        List<String> articleNames = new ArrayList<>();
        if (!Utils.isNull(mBudget.getArticles())) {
            for (ArticleSubArticleFilter filter : mBudget.getArticles()) {
                Article article = ArticleDbHelper.get(getContext()).getArticleById(filter.getArticleID());
                if (Utils.isNull(article))
                    continue;
                List<String> subArticleNames = new ArrayList<>();
                for (Integer subArticleId : filter.getSubArticleIDs()) {
                    ArticleSub articleSub = article.getSubArticleById(subArticleId);
                    if (!Utils.isNull(articleSub))
                        subArticleNames.add(articleSub.getName());
                }
                // If none of the sub-article ids load, the article name is shown alone.
                articleNames.add(subArticleNames.isEmpty() ? article.getName()
                        : article.getName() + " (" + TextUtils.join(", ", subArticleNames) + ")");
            }
        }
        budget_articles_text_view.setText(TextUtils.join(", ", articleNames));

        List<String> accountNames = new ArrayList<>();
        if (!Utils.isNull(mBudget.getAccountIDs())) {
            for (Integer accountId : mBudget.getAccountIDs()) {
                Account account = AccountDbHelper.get(getContext()).getAccountById(accountId);
                if (!Utils.isNull(account))
                    accountNames.add(account.getName());
            }
        }
        budget_accounts_text_view.setText(TextUtils.join(", ", accountNames));

        budget_tags_text_view.setText(TagHelperUI.getTagNames(mBudget.getTagIDs(), getContext()));
    }

    private void selectArticles() {
        SelectArticleDialogCheckListFragment dialog = new SelectArticleDialogCheckListFragment();
        Bundle args = new Bundle();
        // Only expense articles are offered.
        args.putInt(SelectArticleDialogCheckListFragment.EXTRA_DIRECTION, DbSchema.OUTCOME);
        // The current choice is passed as JSON, or null when nothing is chosen.
        args.putString(SelectArticleDialogCheckListFragment.EXTRA_ARTICLES, ListUtils.isEmpty(mBudget.getArticles()) ? null
                : AppGson.get().getGson().toJson(mBudget.getArticles(), new TypeToken<ArrayList<ArticleSubArticleFilter>>() {}.getType()));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, REQUEST_ARTICLES);
        dialog.show(getParentFragmentManager(), "Articles");
    }

    private void selectAccounts() {
        SelectAccountDialogCheckListFragment dialog = new SelectAccountDialogCheckListFragment();
        Bundle args = new Bundle();
        // Account ids travel as a JSON array, or null when there are none.
        args.putString(SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS, ListUtils.isEmpty(mBudget.getAccountIDs()) ? null
                : AppGson.get().getGson().toJson(mBudget.getAccountIDs()));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, REQUEST_ACCOUNTS);
        dialog.show(getParentFragmentManager(), "Accounts");
    }

    /**
     * The tag check list, with no limit; OK keeps the checked ones.
     */
    private void selectTags() {
        SelectTagDialogCheckListFragment.show(this, REQUEST_TAGS, mBudget.getTagIDs(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result goes to super and leaves the earlier picks untouched.
        if (resultCode != Activity.RESULT_OK || Utils.isNull(data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case REQUEST_ARTICLES:
                String articles = data.getStringExtra(SelectArticleDialogCheckListFragment.EXTRA_ARTICLES);
                // Blank JSON clears the articles. Clearing the error removes the no-articles mark
                // left by a failed save.
                mBudget.setArticles(StringUtils.isNullOrBlank(articles) ? null
                        : AppGson.get().getGson().fromJson(articles, new TypeToken<ArrayList<ArticleSubArticleFilter>>() {}.getType()));
                budget_articles_text_view.setError(null);
                updateUI();
                break;
            case REQUEST_ACCOUNTS:
                String accounts = data.getStringExtra(SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS);
                // Blank JSON clears the accounts.
                mBudget.setAccountIDs(StringUtils.isNullOrBlank(accounts) ? null
                        : AppGson.get().getGson().fromJson(accounts, new TypeToken<ArrayList<Integer>>() {}.getType()));
                updateUI();
                break;
            case REQUEST_TAGS:
                mBudget.setTagIDs(SelectTagDialogCheckListFragment.getTagIDs(data));
                updateUI();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The amount is kept in its currency (amount_original) and in the base currency (amount) at
     * the newest rate. Nothing is saved without a name, an amount or an article.
     */
    private void saveBudget() {
        String name = StringUtils.trim(budget_name_edit_text.getText().toString());
        if (StringUtils.isNullOrBlank(name)) {
            budget_name_edit_text.setError(getString(R.string.budget_no_name));
            return;
        }
        // A value of zero or less is refused.
        double value = DecimalUtils.parseDouble(DecimalUtils.prepareForParseDoubleFromAnyLocale(budget_amount_edit_text.getText().toString()));
        if (value <= 0) {
            budget_amount_edit_text.setError(getString(R.string.budget_no_amount));
            return;
        }
        if (ListUtils.isEmpty(mBudget.getArticles())) {
            budget_articles_text_view.setError(getString(R.string.budget_no_articles));
            return;
        }
        // The list is empty only when the budget itself has no currency, since onCreateView
        // appends it; in that case the budget's currency is used.
        String currencyId = mCurrencyIds.isEmpty() ? mBudget.getCurrID() : mCurrencyIds.get(budget_currency_spinner.getSelectedItemPosition());
        String baseCurrencyId = FinanceHelper.getBaseCurrencyId(getContext());
        Double rate = getRateToBaseCurrency(currencyId, baseCurrencyId);
        // The search runs at most once per form. The callback saves again, and on that pass a
        // still missing rate falls through and is treated as 1.
        if (Utils.isNull(rate) && !mRateSearched && !Utils.isEquals(currencyId, baseCurrencyId)) {
            // no stored rate: today's rate of the service is stored, then the form is saved again
            mRateSearched = true;
            CurrencyConverterSearchTask.searchAndStoreRate(getContext(), new Date(), currencyId, baseCurrencyId, () -> {
                // Skipped if the fragment was detached while the search ran.
                if (isAdded())
                    saveBudget();
            });
            return;
        }
        // For example, 12.5 in a currency with 2 fraction digits gives 1250.
        long amountOriginal = Math.round(value * Math.pow(10, CurrencyHelper.getFractionDigits(currencyId, getContext())));
        // For example, 10 units at rate 90.5 with a base of 2 fraction digits gives round(10 ×
        // 90.5 × 100) = 90500.
        long amount = Utils.isEquals(currencyId, baseCurrencyId) ? amountOriginal
                : Math.round(value * Utils.coalesce(rate, 1d)
                             * Math.pow(10, CurrencyHelper.getFractionDigits(baseCurrencyId, getContext())));

        mBudget.setName(name);
        mBudget.setCurrID(currencyId);
        mBudget.setAmountOriginal(amountOriginal);
        mBudget.setAmount(amount);
        // Reverses the ordinal mapping used when the spinner was filled.
        mBudget.setBudgetType(Budget.BudgetTypes.values()[budget_type_spinner.getSelectedItemPosition()]);
        // Set to now on every save, for both insert and update.
        mBudget.setTimeStamp(Calendar.getInstance().getTime());
        if (Utils.isNull(mBudget.getID()))
            BudgetDbHelper.get(getContext()).insert(mBudget);
        else
            BudgetDbHelper.get(getContext()).update(mBudget);
        setActivityResultOKAndClose();
    }

    /**
     * Base currency units per unit of the currency, from the newest rate of the pair (either way
     * round); null when there is none.
     */
    private Double getRateToBaseCurrency(String currencyId, String baseCurrencyId) {
        // Returns the first usable rate in list order that matches the pair in either direction.
        List<Rate> rates = RateDbHelper.get(getContext()).getRates(currencyId);
        // Any null input or a null rate list means no rate.
        if (Utils.isNullVarArgs(rates, currencyId, baseCurrencyId))
            return null;
        for (Rate rate : rates) {
            // Null and zero amounts are skipped, which also keeps the inverse below from dividing
            // by zero.
            if (Utils.isNull(rate.getAmount()) || rate.getAmount() == 0)
                continue;
            if (currencyId.equals(rate.getCurrIDFrom()) && baseCurrencyId.equals(rate.getCurrIDTo()))
                return rate.getAmount();
            // A rate stored as base to currency is inverted; for example, 0.01 gives 100 base
            // units per unit.
            if (baseCurrencyId.equals(rate.getCurrIDFrom()) && currencyId.equals(rate.getCurrIDTo()))
                return 1 / rate.getAmount();
        }
        return null;
    }
}
