/*
 * First-run welcome screen that lets the user choose a language and a base currency and enter
 * opening balances for accounts 1 and 2. onCreateView binds the views and wires three click paths.
 * The language path translates stored names and then closes. The currency path opens a dialog
 * whose result arrives in onActivityResult, moves both accounts to the base currency and then
 * refreshes the screen. The apply path stores the balances as income transactions, sets the
 * welcome-finished flag in Settings and closes with a restart. onResume reads that same flag, so
 * once it is set the screen closes whenever it is resumed.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleDescriptor;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubDescriptor;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EditTextHelper;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.LanguageHelper;
import valnovex.personalaccounting.utils.LanguageUtils;
import valnovex.personalaccounting.utils.LocaleHelper;
import valnovex.personalaccounting.utils.Utils;

public class WelcomeFragment extends BaseFragment {

    private static final String TAG = "InitFragment";
    /**
     * Request code passed to the currency dialog through setTargetFragment; onActivityResult
     * matches it to tell the dialog's result apart from other results.
     */
    private static final int REQUEST_DIALOG_BASE_CURRENCY = 1;


    /**
     * Kept so a later result (request code 8) can reload the currency list in the dialog that is
     * already open; stays null until the currency dialog is first shown.
     */
    private BaseCurrencyDialogFragment          mBaseCurrencyDialogFragment = null;

    private ViewGroup                           language_frame;
    private TextView                            language_text_view;

    private ViewGroup                           currency_frame;
    private TextView                            currency_text_view;

    private ImageView                           account1_image_view;
    private TextView                            account1_text_view;
    private EditText                            account1_amount_edit_text;
    private TextView                            account1_currency_text_view;

    private ImageView                           account2_image_view;
    private TextView                            account2_text_view;
    private EditText                            account2_amount_edit_text;
    private TextView                            account2_currency_text_view;

    private ViewGroup                           apply_frame;

    /**
     * Holds the fragment itself because inside the anonymous ActivityEnabledListener in
     * showBaseCurrencyDialog, this would refer to the listener, not to the fragment needed as the
     * dialog's target.
     */
    private WelcomeFragment                     forCallback = this;


    public WelcomeFragment() {
        super();
    }

    public static WelcomeFragment newInstance() {
        // no arguments
        return new WelcomeFragment();
    }

    @Override
    public boolean onBackPressed() {
        // Marks the welcome as finished even though the user skipped the apply step, so no
        // balances are stored and the screen is not offered again after the restart.
        Settings.get(getContext()).setWelcomeFinished(true);
        setActivityResultOKAndCloseNeedRestart();
        return super.onBackPressed();
    }

    // Sets the base currency to the cash (id 1) and bank (id 2) accounts.
    private void processAccountsWithCurrency() {
        LocalCurrency       baseCurrency;

        // The base currency is read from the stored settings each time, so the value chosen in the
        // dialog is the one applied. If no currency matches, both accounts are left unchanged.
        baseCurrency = LocalCurrencyDbHelper.get(getContext()).getCurrencyById(DbSettingsDbHelper.get(getContext()).getSettings().getBaseCurrID());
        if(Utils.isNull(baseCurrency)) {
            Log.e(TAG, "The base currency is not defined. Please redefine base currency.");
            return;
        }

        Account cashAccount = AccountDbHelper.get(getContext()).getAccountById(1);
        // Both starting accounts get the same currency ID, which is why updateUI shows one
        // base-currency code next to both amount fields.
        cashAccount.setCurrID(baseCurrency.getID());
        AccountDbHelper.get(getContext()).update(cashAccount);

        Account bankAccount = AccountDbHelper.get(getContext()).getAccountById(2);
        bankAccount.setCurrID(baseCurrency.getID());
        AccountDbHelper.get(getContext()).update(bankAccount);
    }

    private void processWelcomeTransactions() {
        LocalCurrency       baseCurrency;
        long                account1Amount;
        long                account2Amount;

        // Returns before reading the inputs when no base currency is set, so nothing is stored,
        // the welcome flag stays unset and the screen stays open.
        baseCurrency = LocalCurrencyDbHelper.get(getContext()).getCurrencyById(DbSettingsDbHelper.get(getContext()).getSettings().getBaseCurrID());
        if (Utils.isNull(baseCurrency)) {
            Log.e(TAG, "The base currency is not defined. Please redefine base currency.");
            return;
        }

        String account1Value = account1_amount_edit_text.getText().toString();
        account1Value = DecimalUtils.prepareForParseDoubleFromAnyLocale(account1Value);
        // The text goes through DecimalUtils before parsing, and the result is scaled by the
        // helper's factor and rounded to a whole number of minor units. For example, with a factor
        // of 100, an input of 12.345 gives 1234.5, which Math.round turns into 1235.
        account1Amount = Math.round(DecimalUtils.parseDouble(account1Value) * CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()));

        String account2Value = account2_amount_edit_text.getText().toString();
        account2Value = DecimalUtils.prepareForParseDoubleFromAnyLocale(account2Value);
        account2Amount = Math.round(DecimalUtils.parseDouble(account2Value) * CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()));

        // Account IDs 1 and 2 match the accounts shown in updateUI. An amount of zero creates no
        // transaction.
        createTransactionObject(account1Amount, 1, baseCurrency);
        createTransactionObject(account2Amount, 2, baseCurrency);

        // The flag is set only after both inserts, so a return from the base-currency check above
        // leaves the welcome unfinished.
        Settings.get(getContext()).setWelcomeFinished(true);

        setActivityResultOKAndCloseNeedRestart();
    }

    private void createTransactionObject(long amount, Integer accountId, LocalCurrency baseCurrency) {
        Transaction transaction;

        // Skips the insert when the amount is 0. Blank or zero input therefore adds no
        // opening-balance record for that account.
        if (!Utils.isNull(accountId) && !Utils.isNull(baseCurrency) && amount != 0) {
            // Other income
            transaction = new Transaction();
            transaction.setDirection(DbSchema.INCOME);
            transaction.setAccountID(accountId);
            transaction.setArticleID(36);
            transaction.setSubArticleID(null);
            transaction.setCurrID(baseCurrency.getID());
            // The posting date is the moment of the apply click.
            transaction.setPostingDate(Calendar.getInstance().getTime());
            transaction.setAmount(amount);
            // The original amount equals the amount because the transaction is in the base
            // currency itself, so no conversion applies.
            transaction.setAmountOriginal(amount);

            TransactionDbHelper.get(getContext()).insert(transaction);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        language_frame = view.findViewById(R.id.language_frame);
        language_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activeActivity) {
                        // Once the new language is chosen, the stored account, article and
                        // sub-article names are rewritten in that language before the screen
                        // closes. The close here does not set the welcome flag, unlike apply and
                        // back.
                        LanguageHelper.selectLanguage(activeActivity,new LanguageHelper.OnCallback() {
                            @Override
                            public void OnCompleted() {
                                translateRefsToNewLocale();
                                setActivityResultOKAndClose();
                            }
                        });
                    }
                });
            }
        });
        language_text_view = view.findViewById(R.id.language_text_view);

        currency_frame = view.findViewById(R.id.currency_frame);
        currency_frame.setOnClickListener(v -> showBaseCurrencyDialog());
        currency_text_view = view.findViewById(R.id.currency_text_view);

        account1_image_view = view.findViewById(R.id.account1_image_view);
        account1_text_view = view.findViewById(R.id.account1_text_view);
        account1_amount_edit_text = view.findViewById(R.id.account1_amount_edit_text);
        // Both amount fields get the decimal key listener, so their text is the input that
        // processWelcomeTransactions parses.
        EditTextHelper.setKeyDecimalListener(account1_amount_edit_text);
        account1_currency_text_view = view.findViewById(R.id.account1_currency_text_view);

        account2_image_view = view.findViewById(R.id.account2_image_view);
        account2_text_view = view.findViewById(R.id.account2_text_view);
        account2_amount_edit_text = view.findViewById(R.id.account2_amount_edit_text);
        EditTextHelper.setKeyDecimalListener(account2_amount_edit_text);
        account2_currency_text_view = view.findViewById(R.id.account2_currency_text_view);

        apply_frame = view.findViewById(R.id.apply_frame);
        apply_frame.setOnClickListener(v -> processWelcomeTransactions());

        // Called after every view field is assigned, because updateUI writes into these views
        // without null checks apart from the language and currency labels.
        updateUI();

        return view;
    }

    /** @noinspection deprecation*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped here, before the switch, so the superclass
        // never sees it either.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_DIALOG_BASE_CURRENCY:
                if(!Utils.isNull(data)) {
                    if(!Utils.isNull(data.getExtras())) {
                        // Only a result whose extras hold the "BaseCurrency" key counts as a
                        // confirmed choice. The accounts are updated before updateUI so the
                        // refreshed screen shows the new currency.
                        if (data.getExtras().containsKey("BaseCurrency")) {
                            processAccountsWithCurrency();
                            updateUI();
                        }
                    }
                }
                break;
            case 8:
                // currency list was changed: reload it in the opened dialog
                if(!Utils.isNull(mBaseCurrencyDialogFragment)) {
                    mBaseCurrencyDialogFragment.loadCurrencies();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag set by apply or back persists in Settings, so resuming the fragment after that
        // closes it straight away with a restart.
        if(Settings.get(getContext()).isWelcomeFinished()) {
            setActivityResultOKAndCloseNeedRestart();
        }
    }

    private void updateLanguageUI() {
        if(Utils.isNull(language_text_view) || Utils.isNull(getContext())) {
            return;
        }

        language_text_view.setText(LanguageUtils.getCurrentDisplayLanguage(getContext()));
    }

    private void updateBaseCurrencyUI(LocalCurrency baseCurrency) {
        if(Utils.isNull(currency_text_view) || Utils.isNull(getContext()) || Utils.isNull(baseCurrency)) {
            return;
        }
        // The label has two lines: the currency ID on the first, and the name followed by a
        // trailing space on the second.
        currency_text_view.setText(String.format("%s\n%s ", baseCurrency.getID(), baseCurrency.getName()));
    }

    @Override
    public void updateUI() {
        super.updateUI();
        LocalCurrency baseCurrency;

        // Runs before the context check because updateLanguageUI has its own guard and returns
        // quietly without a context.
        updateLanguageUI();

        if (Utils.isNull(getContext())) {
            return;
        }
        // When the base currency is not found, the currency label keeps its previous text and both
        // currency code labels are set to empty strings.
        baseCurrency = LocalCurrencyDbHelper.get(getContext()).getCurrencyById(DbSettingsDbHelper.get(getContext()).getSettings().getBaseCurrID());
        updateBaseCurrencyUI(baseCurrency);

        Account cashAccount;
        // The icon and name of account 1 are loaded from the database, so after a language change
        // they show the translated name stored by translateAccountName.
        cashAccount = AccountDbHelper.get(getContext()).getAccountById(1);
        account1_image_view.setImageResource(ImageResourceUtils.getImageResourceId(cashAccount.getImageResourceId(),getContext()));
        account1_text_view.setText(cashAccount.getName());
        account1_currency_text_view.setText(Utils.isNull(baseCurrency) ? "" : baseCurrency.getID());

        Account bankAccount;
        bankAccount = AccountDbHelper.get(getContext()).getAccountById(2);
        account2_image_view.setImageResource(ImageResourceUtils.getImageResourceId(bankAccount.getImageResourceId(),getContext()));
        account2_text_view.setText(bankAccount.getName());
        account2_currency_text_view.setText(Utils.isNull(baseCurrency) ? "" : baseCurrency.getID());
    }

    private void showBaseCurrencyDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activeActivity) {
                mBaseCurrencyDialogFragment = new BaseCurrencyDialogFragment();
                // The target fragment with REQUEST_DIALOG_BASE_CURRENCY routes the dialog's result
                // back to onActivityResult here. The "BaseCurrency" tag names the dialog within
                // the fragment manager.
                mBaseCurrencyDialogFragment.setTargetFragment(forCallback, REQUEST_DIALOG_BASE_CURRENCY);

                mBaseCurrencyDialogFragment.show(activeActivity.getSupportFragmentManager(),
                        "BaseCurrency");
            }
        });
    }

    /**
     * Looks up the string resource in the given configuration, not the context's current one, so
     * the name is written in the newly chosen locale. A missing account is skipped without error.
     */
    private void translateAccountName(Integer accountId, @StringRes Integer stringResID, Configuration configuration) {
        if(Utils.isNull(getContext())) {
            return;
        }
        Account account = AccountDbHelper.get(getContext()).getAccountById(accountId);
        if(Utils.isNull(account)) {
            return;
        }

        String name = LocaleHelper.getStringByConfiguration(stringResID, configuration, getContext());
        account.setName(name);
        AccountDbHelper.get(getContext()).update(account);
    }

    /**
     * Same pattern as translateAccountName, applied to an article. Articles that are not in the
     * database are skipped.
     */
    private void translateArticleName(Integer articleId, @StringRes Integer stringResID, Configuration configuration) {
        if(Utils.isNull(getContext())) {
            return;
        }
        Article article = ArticleDbHelper.get(getContext()).getArticleById(articleId);
        if(Utils.isNull(article)) {
            return;
        }

        String name = LocaleHelper.getStringByConfiguration(stringResID, configuration, getContext());
        article.setName(name);
        ArticleDbHelper.get(getContext()).update(article);
    }

    private void translateFoodSubArticles(Configuration configuration) {
        if(Utils.isNull(getContext())) {
            return;
        }
        // Only article 14 gets its sub-articles rebuilt. If it is absent, the method returns and
        // no sub-articles change.
        Article article = ArticleDbHelper.get(getContext()).getArticleById(14);
        if(Utils.isNull(article)) {
            return;
        }

        List<ArticleSub> subArticles = new ArrayList<>();

        // Builds a new list from ARTICLE_SUB_DEFAULTS rather than editing the stored sub-articles.
        // ID, image and deleted flag come from each descriptor, and the name and voucher parsing
        // rules are resolved in the new configuration.
        for (ArticleSubDescriptor subArticleDescriptor : ArticleSubDescriptor.ARTICLE_SUB_DEFAULTS) {
            ArticleSub articleSub = new ArticleSub(
                    subArticleDescriptor.getID(),
                    LocaleHelper.getStringByConfiguration(subArticleDescriptor.getNameResId().intValue(), configuration, getContext()),
                    subArticleDescriptor.getImageResourceId(),
                    subArticleDescriptor.getDeleted(),
                    LocaleHelper.getStringByConfiguration(subArticleDescriptor.getVoucherParsingRulesResId().intValue(), configuration, getContext())
            );
            subArticles.add(articleSub);
        }
        // The article's sub-article list is replaced as a whole by the rebuilt default list before
        // the update is saved.
        article.setSubArticles(subArticles);
        ArticleDbHelper.get(getContext()).update(article);
    }

    private void translateRefsToNewLocale() {
        if(Utils.isNull(getContext())) {
            return;
        }
        // The configuration is built from the locale that is current after the language selection,
        // and the three translate helpers below share it. If none can be built, nothing is
        // rewritten.
        Configuration configuration = LocaleHelper.getConfigurationByLocale(LocaleHelper.getCurrentLocale(getContext()), getContext());
        if(Utils.isNull(configuration)) {
            return;
        }

        translateAccountName(1,R.string.account_cash,configuration);
        translateAccountName(2,R.string.account_bank,configuration);

        // Every default article descriptor is translated by its article ID and name resource, so
        // the names of all default articles in the database follow the new language.
        for (ArticleDescriptor articleDescriptor : ArticleDescriptor.ARTICLE_DEFAULTS) {
            translateArticleName(articleDescriptor.getArticleID(),articleDescriptor.getAticleNameResId(),configuration);
        }

        translateFoodSubArticles(configuration);
    }

}
