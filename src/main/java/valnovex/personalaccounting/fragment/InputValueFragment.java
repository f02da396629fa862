package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.rates.RateDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.AccountSelectSpinnerAdapter;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DatePickerDialogUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * The input of one income or expense: amount, article, account, date and comment. OK saves the
 * Transactions row in the account's currency, refreshes the widgets and closes with OK. Given a
 * transaction id, that row is loaded and updated.
 */
public class InputValueFragment extends BaseFragment {

    public enum InputType {
        INCOME,
        OUTCOME
    }

    /**
     * How the amount is entered. CALCULATOR, the only mode, is the amount typed as a number.
     */
    public enum InputModes {
        CALCULATOR
    }

    private static final String ARG_INPUT_TYPE = "InputType";
    private static final String ARG_ACCOUNT_ID = "AccountID";
    private static final String ARG_DATE = "Date";
    private static final String ARG_ARTICLE_ID = "ArticleID";
    private static final String ARG_SUB_ARTICLE_ID = "SubArticleID";
    private static final String ARG_COMMENT = "Comment";
    private static final String ARG_TRANSACTION_ID = "TransactionID";

    private static final int REQUEST_ARTICLE = 50;

    /**
     * The row being entered; it holds the article, date and comment picked so far.
     */
    private Transaction mTransaction;
    private List<Account> mAccounts;

    private SelectArticleDialogFragment mSelectArticleDialogFragment;

    private EditText amount_edit_text;
    private TextView currency_text_view;
    private TextView article_text_view;
    private Spinner account_spinner;
    private TextView date_text_view;
    private EditText comment_edit_text;

    public static InputValueFragment newInstance(InputType inputType, Integer accountId, Date date, Integer articleId,
                                                 Integer subArticleId, String comment, Long transactionId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_INPUT_TYPE, inputType);
        args.putSerializable(ARG_ACCOUNT_ID, accountId);
        args.putSerializable(ARG_DATE, date);
        args.putSerializable(ARG_ARTICLE_ID, articleId);
        args.putSerializable(ARG_SUB_ARTICLE_ID, subArticleId);
        args.putString(ARG_COMMENT, comment);
        args.putSerializable(ARG_TRANSACTION_ID, transactionId);
        InputValueFragment fragment = new InputValueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A transaction id that is not found starts a new row from the other arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        Long transactionId = (Long) args.getSerializable(ARG_TRANSACTION_ID);
        mTransaction = Utils.isNull(transactionId) ? null : TransactionDbHelper.get(getContext()).getTransactionById(transactionId);
        if (Utils.isNull(mTransaction)) {
            mTransaction = new Transaction();
            mTransaction.setDirection(InputType.INCOME.equals(args.getSerializable(ARG_INPUT_TYPE)) ? DbSchema.INCOME : DbSchema.OUTCOME);
            mTransaction.setAccountID((Integer) args.getSerializable(ARG_ACCOUNT_ID));
            mTransaction.setPostingDate(Utils.coalesce((Date) args.getSerializable(ARG_DATE), Calendar.getInstance().getTime()));
            mTransaction.setArticleID((Integer) args.getSerializable(ARG_ARTICLE_ID));
            mTransaction.setSubArticleID((Integer) args.getSerializable(ARG_SUB_ARTICLE_ID));
            mTransaction.setComment(args.getString(ARG_COMMENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input_value, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        ((TextView) v.findViewById(R.id.title_text_view)).setText(DbSchema.INCOME.equals(mTransaction.getDirection())
                ? R.string.input_value_income_title : R.string.input_value_outcome_title);

        amount_edit_text = v.findViewById(R.id.amount_edit_text);
        amount_edit_text.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));
        if (!Utils.isNull(mTransaction.getID())) {
            amount_edit_text.setText(BigDecimal.valueOf(mTransaction.getAmountOriginal(),
                    CurrencyHelper.getFractionDigits(mTransaction.getCurrID(), getContext())).toPlainString());
        }

        currency_text_view = v.findViewById(R.id.currency_text_view);
        account_spinner = v.findViewById(R.id.account_spinner);
        mAccounts = AccountDbHelper.get(getContext()).getRegularAccounts();
        if (Utils.isNull(mAccounts)) {
            mAccounts = new ArrayList<>();
        }
        mAccounts.removeIf(account -> DbSchema.HIDDEN.equals(account.getHidden()) && !account.getID().equals(mTransaction.getAccountID()));
        account_spinner.setAdapter(new AccountSelectSpinnerAdapter(getContext(), mAccounts));
        account_spinner.setSelection(getAccountPosition());
        account_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCurrencyUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateCurrencyUI();

        article_text_view = v.findViewById(R.id.article_text_view);
        UIUtils.setOnClickListener(article_text_view, clickedView -> selectArticle());
        updateArticleUI();

        date_text_view = v.findViewById(R.id.date_text_view);
        UIUtils.setOnClickListener(date_text_view, clickedView -> DatePickerDialogUtils.show(mTransaction.getPostingDate(), getContext(), date -> {
            mTransaction.setPostingDate(date);
            updateDateUI();
        }));
        updateDateUI();

        comment_edit_text = v.findViewById(R.id.comment_edit_text);
        comment_edit_text.setText(mTransaction.getComment());
        updateCommentSuggestions();

        UIUtils.setOnClickListener(v.findViewById(R.id.ok_frame), clickedView -> saveTransaction());

        return v;
    }

    /**
     * The row's account; else the account entered last (Settings' current input account); else
     * the first one.
     */
    private int getAccountPosition() {
        Integer inputAccountId = Settings.get(getContext()).getCurrentInputAccount();
        int position = 0;
        for (int i = mAccounts.size() - 1; i >= 0; i--) {
            Integer accountId = mAccounts.get(i).getID();
            if (accountId.equals(mTransaction.getAccountID())) {
                return i;
            }
            if (accountId.equals(inputAccountId)) {
                position = i;
            }
        }
        return position;
    }

    private void updateCurrencyUI() {
        Account account = (Account) account_spinner.getSelectedItem();
        currency_text_view.setText(Utils.isNull(account) ? StringUtils.EMPTY_STRING : account.getCurrID());
    }

    /**
     * With auto-complete on, the comment suggests the comments used before on this article.
     */
    private void updateCommentSuggestions() {
        if (!Settings.get(getContext()).isAutoCompleteTextEnableSwitch())
            return;
        String[] texts = TransactionDbHelper.get(getContext()).getAutoCompleteCommentTexts(mTransaction.getArticleID(), true, true);
        if (!Utils.isNull(texts))
            ((AutoCompleteTextView) comment_edit_text).setAdapter(new ArrayAdapter<>(getContext(), R.layout.autocomplete_dropdown_item, texts));
    }

    private void updateArticleUI() {
        if (!Utils.isNull(comment_edit_text))
            updateCommentSuggestions();
        Article article = ArticleDbHelper.get(getContext()).getArticleById(mTransaction.getArticleID());
        if (Utils.isNull(article)) {
            article_text_view.setText(StringUtils.EMPTY_STRING);
            return;
        }
        ArticleSub articleSub = article.getSubArticleById(mTransaction.getSubArticleID());
        article_text_view.setText(Utils.isNull(articleSub) ? article.getName() : article.getName() + " / " + articleSub.getName());
        article_text_view.setError(null);
    }

    private void updateDateUI() {
        date_text_view.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mTransaction.getPostingDate()));
    }

    private void selectArticle() {
        mSelectArticleDialogFragment = new SelectArticleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SelectArticleDialogFragment.EXTRA_DIRECTION, mTransaction.getDirection());
        mSelectArticleDialogFragment.setArguments(bundle);

        mSelectArticleDialogFragment.setTargetFragment(InputValueFragment.this, REQUEST_ARTICLE);
        mSelectArticleDialogFragment.show(getParentFragmentManager(), "Article");
    }

    /**
     * The amount is in the account's currency (amount_original) and in the base currency
     * (amount), both in minor units. Nothing is saved without an amount or an article.
     */
    private void saveTransaction() {
        double value = DecimalUtils.parseDouble(DecimalUtils.prepareForParseDoubleFromAnyLocale(amount_edit_text.getText().toString()));
        if (value <= 0) {
            amount_edit_text.setError(getString(R.string.input_value_no_amount));
            return;
        }
        if (Utils.isNull(mTransaction.getArticleID())) {
            article_text_view.setError(getString(R.string.input_value_no_article));
            return;
        }
        Account account = (Account) account_spinner.getSelectedItem();
        if (Utils.isNull(account)) {
            return;
        }
        String baseCurrencyId = FinanceHelper.getBaseCurrencyId(getContext());
        long amountOriginal = Math.round(value * Math.pow(10, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext())));
        long amount = Utils.isEquals(account.getCurrID(), baseCurrencyId) ? amountOriginal
                : Math.round(value * getRateToBaseCurrency(account.getCurrID(), baseCurrencyId)
                             * Math.pow(10, CurrencyHelper.getFractionDigits(baseCurrencyId, getContext())));

        mTransaction.setAccountID(account.getID());
        mTransaction.setCurrID(account.getCurrID());
        mTransaction.setAmountOriginal(amountOriginal);
        mTransaction.setAmount(amount);
        String comment = StringUtils.trim(comment_edit_text.getText().toString());
        mTransaction.setComment(StringUtils.isNullOrBlank(comment) ? null : comment);
        if (Utils.isNull(mTransaction.getID())) {
            TransactionDbHelper.get(getContext()).insert(mTransaction);
        } else {
            TransactionDbHelper.get(getContext()).update(mTransaction);
        }
        Settings.get(getContext()).setCurrentInputAccount(account.getID());

        WidgetHelper.forceUpdateAllWidgets(getContext());
        setActivityResultOKAndClose();
    }

    /**
     * Base currency units per unit of the currency, from the newest rate of the pair (either
     * way round) not after the posting date; 1 when there is none.
     */
    private double getRateToBaseCurrency(String currencyId, String baseCurrencyId) {
        List<Rate> rates = RateDbHelper.get(getContext()).getRates(currencyId);
        if (Utils.isNullVarArgs(rates, baseCurrencyId)) {
            return 1;
        }
        for (Rate rate : rates) {
            if (Utils.isNullVarArgs(rate.getAmount(), rate.getPostingDate()) || rate.getAmount() == 0
                || rate.getPostingDate().after(mTransaction.getPostingDate())) {
                continue;
            }
            if (currencyId.equals(rate.getCurrIDFrom()) && baseCurrencyId.equals(rate.getCurrIDTo())) {
                return rate.getAmount();
            }
            if (baseCurrencyId.equals(rate.getCurrIDFrom()) && currencyId.equals(rate.getCurrIDTo())) {
                return 1 / rate.getAmount();
            }
        }
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The pick of the article dialog: "Article" and "SubArticle" (null for a whole
            // article) ids.
            case REQUEST_ARTICLE:
                mSelectArticleDialogFragment = null;
                if (resultCode != Activity.RESULT_OK || Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                    return;
                }
                mTransaction.setArticleID((Integer) data.getExtras().getSerializable(SelectArticleDialogFragment.ARTICLE));
                mTransaction.setSubArticleID((Integer) data.getExtras().getSerializable(SelectArticleDialogFragment.SUB_ARTICLE));
                updateArticleUI();
                break;
            // The article dialog's add and edit screens answer through the host activity.
            case 500:
            case 501:
            case 502:
                if (!Utils.isNull(mSelectArticleDialogFragment)) {
                    mSelectArticleDialogFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
