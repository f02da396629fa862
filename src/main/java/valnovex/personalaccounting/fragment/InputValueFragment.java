/*
 * Collects one income or outcome and stores it as a transaction row. onCreate builds mTransaction
 * from a stored row or from the arguments, and onCreateView fills the views from it. It also wires
 * the account spinner and the pickers for article, date, tags, photo and receipt, whose dialogs
 * and screens answer through onActivityResult by request code and write into mTransaction.
 * saveTransaction checks the amount and article and finds a rate from the account's currency to
 * the base currency, asking the rate service once when none is stored. It converts the amount into
 * minor units of both currencies, writes the row and its attachments, and refreshes the widgets.
 * Across recreation only mPhotoFile is kept in the saved state; mTransaction is rebuilt from the
 * arguments.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.VoucherContentListActivity;
import valnovex.personalaccounting.activity.VoucherFindActivity;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.currencyconverterapi.CurrencyConverterSearchTask;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.rates.RateDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fns.FNSHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Rate;
import valnovex.personalaccounting.model.TagsSupportingBase;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.AccountSelectSpinnerAdapter;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.TagHelperUI;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.CameraUtils;
import valnovex.personalaccounting.utils.DatePickerDialogUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.PackageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * The input of one income or expense: amount, article, account, date and comment. OK saves the
 * Transactions row in the account's currency, refreshes the widgets and closes with OK. Given a
 * transaction id, that row is loaded and updated.
 */
public class InputValueFragment extends BaseFragment {

    /**
     * Chooses the new row's direction (DbSchema.INCOME or OUTCOME) and with it the screen title
     * and the articles offered.
     */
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

    /**
     * Argument keys. All but the comment are stored as Serializable, so each may be passed as
     * null.
     */
    private static final String ARG_INPUT_TYPE = "InputType";
    private static final String ARG_ACCOUNT_ID = "AccountID";
    private static final String ARG_DATE = "Date";
    private static final String ARG_ARTICLE_ID = "ArticleID";
    private static final String ARG_SUB_ARTICLE_ID = "SubArticleID";
    private static final String ARG_COMMENT = "Comment";
    private static final String ARG_TRANSACTION_ID = "TransactionID";
    private static final String STATE_PHOTO_FILE = "PhotoFile";

    /**
     * Request codes for this fragment's own dialogs and screens. They must stay outside 60..63,
     * the range that onVoucherActivityResult claims for the receipt requests.
     */
    private static final int REQUEST_ARTICLE = 50;
    private static final int REQUEST_TAGS = 51;
    private static final int REQUEST_PHOTO_APP = 70;
    private static final int REQUEST_PHOTO = 80;

    /**
     * The row being entered; it holds the article, date and comment picked so far.
     */
    private Transaction mTransaction;
    /**
     * Backs the account spinner in the same order, so a spinner position indexes this list
     * directly.
     */
    private List<Account> mAccounts;
    /**
     * True once the rate service was asked for the missing rate of this input.
     */
    private boolean mRateSearched;

    /**
     * Kept while the article dialog is open, so results with codes 500..502 can be passed on to
     * it.
     */
    private SelectArticleDialogFragment mSelectArticleDialogFragment;

    private EditText amount_edit_text;
    private TextView currency_text_view;
    private TextView article_text_view;
    private Spinner account_spinner;
    private TextView date_text_view;
    private EditText comment_edit_text;
    private TextView tags_text_view;

    /**
     * The file the camera app is asked to write, in the attachments folder. Kept in the saved
     * state, as the activity may be recreated while the camera app runs.
     */
    private File mPhotoFile;

    /**
     * Any argument may be null: a null input type gives an outcome, a null date gives the current
     * date, and a null transaction id starts a new row.
     */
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
        // Only a non-null id is looked up; otherwise the row is built below.
        mTransaction = Utils.isNull(transactionId) ? null : TransactionDbHelper.get(getContext()).getTransactionById(transactionId);
        if (Utils.isNull(mTransaction)) {
            mTransaction = new Transaction();
            // Comparing from the INCOME side makes a null or OUTCOME input type an outcome.
            mTransaction.setDirection(InputType.INCOME.equals(args.getSerializable(ARG_INPUT_TYPE)) ? DbSchema.INCOME : DbSchema.OUTCOME);
            mTransaction.setAccountID((Integer) args.getSerializable(ARG_ACCOUNT_ID));
            mTransaction.setPostingDate(Utils.coalesce((Date) args.getSerializable(ARG_DATE), Calendar.getInstance().getTime()));
            mTransaction.setArticleID((Integer) args.getSerializable(ARG_ARTICLE_ID));
            mTransaction.setSubArticleID((Integer) args.getSerializable(ARG_SUB_ARTICLE_ID));
            mTransaction.setComment(args.getString(ARG_COMMENT));
        }
        // Restores the path of a photo still being taken, so its result can be matched to the file
        // after recreation.
        if (!Utils.isNull(savedInstanceState) && !Utils.isNull(savedInstanceState.getString(STATE_PHOTO_FILE))) {
            mPhotoFile = new File(savedInstanceState.getString(STATE_PHOTO_FILE));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!Utils.isNull(mPhotoFile)) {
            // Only the path is kept; the File is rebuilt from it in onCreate.
            outState.putString(STATE_PHOTO_FILE, mPhotoFile.getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input_value, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        ((TextView) v.findViewById(R.id.title_text_view)).setText(DbSchema.INCOME.equals(mTransaction.getDirection())
                ? R.string.input_value_income_title : R.string.input_value_outcome_title);

        amount_edit_text = v.findViewById(R.id.amount_edit_text);
        // Allows only digits, dot, comma and space, so amounts can be typed with either decimal
        // separator.
        amount_edit_text.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));
        if (!Utils.isNull(mTransaction.getID())) {
            // A stored row shows its amount scaled back from minor units, e.g. 12345 with 2
            // fraction digits gives "123.45".
            amount_edit_text.setText(BigDecimal.valueOf(mTransaction.getAmountOriginal(),
                    CurrencyHelper.getFractionDigits(mTransaction.getCurrID(), getContext())).toPlainString());
        }

        currency_text_view = v.findViewById(R.id.currency_text_view);
        account_spinner = v.findViewById(R.id.account_spinner);
        mAccounts = AccountDbHelper.get(getContext()).getRegularAccounts();
        if (Utils.isNull(mAccounts)) {
            mAccounts = new ArrayList<>();
        }
        // Hidden accounts are dropped except the row's own, so editing a row on a hidden account
        // still shows that account.
        mAccounts.removeIf(account -> DbSchema.HIDDEN.equals(account.getHidden()) && !account.getID().equals(mTransaction.getAccountID()));
        account_spinner.setAdapter(new AccountSelectSpinnerAdapter(getContext(), mAccounts));
        // Set before the listener is attached, so the currency label is filled explicitly a few
        // lines below.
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
        // Runs before comment_edit_text is found, which is why updateArticleUI checks that field
        // for null.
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

        tags_text_view = v.findViewById(R.id.tags_text_view);
        // The tag dialog gets the current tags and the upper limit on how many a row can hold.
        UIUtils.setOnClickListener(tags_text_view, clickedView -> SelectTagDialogCheckListFragment.show(this, REQUEST_TAGS,
                mTransaction.tags2LongList(), TagsSupportingBase.TAGS_COUNT));
        tags_text_view.setText(TagHelperUI.getTagNames(mTransaction.tags2LongList(), getContext()));

        UIUtils.setOnClickListener(v.findViewById(R.id.photo_button), clickedView -> takePhoto());

        UIUtils.setOnClickListener(v.findViewById(R.id.ok_frame), clickedView -> saveTransaction());
        initVoucherButton(v);

        return v;
    }

    /**
     * The row's account; else the account entered last (Settings' current input account); else
     * the first one.
     */
    private int getAccountPosition() {
        Integer inputAccountId = Settings.get(getContext()).getCurrentInputAccount();
        int position = 0;
        // Scanning from the end returns the row's account as soon as it appears; the remembered
        // input account only sets the fallback. E.g. with accounts [A, B, C], no row account and B
        // remembered, the result is 1; with neither found it is 0.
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
        // No accounts leaves the spinner empty and the currency label blank.
        currency_text_view.setText(Utils.isNull(account) ? StringUtils.EMPTY_STRING : account.getCurrID());
    }

    /**
     * With auto-complete on, the comment suggests the comments used before on this article.
     */
    private void updateCommentSuggestions() {
        if (!Settings.get(getContext()).isAutoCompleteTextEnableSwitch())
            return;
        // Suggestions are tied to the current article, so this runs again whenever the article
        // changes.
        String[] texts = TransactionDbHelper.get(getContext()).getAutoCompleteCommentTexts(mTransaction.getArticleID(), true, true);
        if (!Utils.isNull(texts))
            ((AutoCompleteTextView) comment_edit_text).setAdapter(new ArrayAdapter<>(getContext(), R.layout.autocomplete_dropdown_item, texts));
    }

    private void updateArticleUI() {
        // Null during the first fill from onCreateView, before the comment view exists.
        if (!Utils.isNull(comment_edit_text))
            updateCommentSuggestions();
        Article article = ArticleDbHelper.get(getContext()).getArticleById(mTransaction.getArticleID());
        if (Utils.isNull(article)) {
            article_text_view.setText(StringUtils.EMPTY_STRING);
            return;
        }
        ArticleSub articleSub = article.getSubArticleById(mTransaction.getSubArticleID());
        article_text_view.setText(Utils.isNull(articleSub) ? article.getName() : article.getName() + " / " + articleSub.getName());
        // Clears the "no article" error that saveTransaction may have set.
        article_text_view.setError(null);
    }

    private void updateDateUI() {
        date_text_view.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mTransaction.getPostingDate()));
    }

    private void selectArticle() {
        mSelectArticleDialogFragment = new SelectArticleDialogFragment();
        Bundle bundle = new Bundle();
        // The dialog receives the direction of the row.
        bundle.putInt(SelectArticleDialogFragment.EXTRA_DIRECTION, mTransaction.getDirection());
        mSelectArticleDialogFragment.setArguments(bundle);

        // As target fragment, this fragment gets the pick in onActivityResult under
        // REQUEST_ARTICLE.
        mSelectArticleDialogFragment.setTargetFragment(InputValueFragment.this, REQUEST_ARTICLE);
        mSelectArticleDialogFragment.show(getParentFragmentManager(), "Article");
    }

    /**
     * The amount is in the account's currency (amount_original) and in the base currency
     * (amount), both in minor units. Nothing is saved without an amount or an article.
     */
    private void saveTransaction() {
        // The text is normalised for either decimal separator before parsing; zero and negative
        // results are refused.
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
        Double rate = getRateToBaseCurrency(account.getCurrID(), baseCurrencyId);
        // On the rerun after a search, mRateSearched is already true, so the input is saved even
        // if no rate was found.
        if (Utils.isNull(rate) && !mRateSearched && !Utils.isEquals(account.getCurrID(), baseCurrencyId)) {
            // no stored rate on the date: the service's rate is stored, then the input is saved again
            mRateSearched = true;
            CurrencyConverterSearchTask.searchAndStoreRate(getContext(), mTransaction.getPostingDate(), account.getCurrID(),
                    baseCurrencyId, () -> {
                        // The answer may arrive after the screen was closed; then nothing is
                        // saved.
                        if (isAdded())
                            saveTransaction();
                    });
            return;
        }
        // Minor units of the account currency, e.g. 12.5 with 2 fraction digits gives 1250.
        long amountOriginal = Math.round(value * Math.pow(10, CurrencyHelper.getFractionDigits(account.getCurrID(), getContext())));
        // Other currencies are converted at the rate found, e.g. 12.5 at rate 90 into a base
        // currency with 2 digits gives 112500. With no rate found, the factor falls back to 1.
        long amount = Utils.isEquals(account.getCurrID(), baseCurrencyId) ? amountOriginal
                : Math.round(value * Utils.coalesce(rate, 1d)
                             * Math.pow(10, CurrencyHelper.getFractionDigits(baseCurrencyId, getContext())));

        mTransaction.setAccountID(account.getID());
        mTransaction.setCurrID(account.getCurrID());
        mTransaction.setAmountOriginal(amountOriginal);
        mTransaction.setAmount(amount);
        String comment = StringUtils.trim(comment_edit_text.getText().toString());
        mTransaction.setComment(StringUtils.isNullOrBlank(comment) ? null : comment);
        // A row without an id is new and inserted; a loaded row is updated in place.
        if (Utils.isNull(mTransaction.getID())) {
            TransactionDbHelper.get(getContext()).insert(mTransaction);
        } else {
            TransactionDbHelper.get(getContext()).update(mTransaction);
        }
        // Written after the row itself, so a photo added before OK is stored with this save.
        TransactionDbHelper.get(getContext()).updateAttachments(mTransaction);
        // Remembered so that getAccountPosition preselects this account on the next input.
        Settings.get(getContext()).setCurrentInputAccount(account.getID());

        WidgetHelper.forceUpdateAllWidgets(getContext());
        setActivityResultOKAndClose();
    }

    /**
     * Base currency units per unit of the currency, from the newest rate of the pair (either
     * way round) not after the posting date; null when there is none.
     */
    private Double getRateToBaseCurrency(String currencyId, String baseCurrencyId) {
        // The first pair that qualifies in this list's order is returned, so the order of getRates
        // decides which rate wins.
        List<Rate> rates = RateDbHelper.get(getContext()).getRates(currencyId);
        if (Utils.isNullVarArgs(rates, baseCurrencyId)) {
            return null;
        }
        for (Rate rate : rates) {
            // Rates with no amount or date, a zero amount (which would be divided by below) or a
            // date after the posting date are skipped.
            if (Utils.isNullVarArgs(rate.getAmount(), rate.getPostingDate()) || rate.getAmount() == 0
                || rate.getPostingDate().after(mTransaction.getPostingDate())) {
                continue;
            }
            if (currencyId.equals(rate.getCurrIDFrom()) && baseCurrencyId.equals(rate.getCurrIDTo())) {
                return rate.getAmount();
            }
            if (baseCurrencyId.equals(rate.getCurrIDFrom()) && currencyId.equals(rate.getCurrIDTo())) {
                // A rate stored the other way round is inverted, e.g. 0.01 base-to-currency gives
                // 100.
                return 1 / rate.getAmount();
            }
        }
        return null;
    }

    /**
     * The camera app set in Settings takes the photo, or the one picked here when Settings says
     * to choose each time.
     */
    private void takePhoto() {
        // With a single default app, no chooser is shown; a blank default lets any camera app
        // answer.
        if (!Settings.get(getContext()).isMultiPhotoApps()) {
            startCamera(Settings.get(getContext()).getPhotoDefaultApp());
            return;
        }
        // The chooser lists the installed camera apps and answers under REQUEST_PHOTO_APP.
        SelectAppDialogFragment dialog = new SelectAppDialogFragment(
                PackageUtils.processResolveInfoList(CameraUtils.getCameraAppsResolveInfo(getContext()), getContext()),
                true, R.string.camera_app_select, R.mipmap.ic_camera_select);
        dialog.setTargetFragment(this, REQUEST_PHOTO_APP);
        dialog.show(getParentFragmentManager(), "APP_PACKAGE_NAME");
    }

    /**
     * Starts the camera app of the package (any camera app for a blank one) with a new file in
     * the attachments folder as its output, handed over by the app's file provider.
     */
    private void startCamera(String packageName) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!StringUtils.isNullOrBlank(packageName)) {
            intent.setPackage(packageName);
        }
        File directory = BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, getContext());
        // Without an attachments folder or any app that handles the capture intent, only a toast
        // is shown and no file is reserved.
        if (Utils.isNullVarArgs(directory, intent.resolveActivity(requireContext().getPackageManager()))) {
            ToastUtils.showToastLong(R.string.input_value_no_camera_app, getContext());
            return;
        }
        // The current time in milliseconds makes the name unique enough for photos taken one after
        // another.
        mPhotoFile = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
        // FileProvider only builds the URI when this authority matches a provider declared for the
        // app; the flags let the camera app write to it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".valnovex.personalaccounting.provider", mPhotoFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getAvailableActivity(activity -> activity.startActivityForResult(intent, REQUEST_PHOTO));
    }

    /**
     * A photo taken joins the transaction's attachments by its file name.
     */
    private void addPhoto() {
        // Nothing is attached when no photo was started or the camera app wrote no file.
        if (Utils.isNull(mPhotoFile) || !mPhotoFile.exists()) {
            return;
        }
        // A new list is built so the row's stored list is extended rather than changed in place.
        List<String> attachments = new ArrayList<>();
        if (!Utils.isNull(mTransaction.getAttachments())) {
            attachments.addAll(mTransaction.getAttachments());
        }
        // Only the file name is kept; the file itself stays in the attachments folder.
        attachments.add(mPhotoFile.getName());
        mTransaction.setAttachments(attachments);
        ToastUtils.showToastShort(R.string.input_value_photo_added, getContext());
    }

    // region Receipt
    private static final int REQUEST_QR_SCANNER = 60;
    /**
     * Codes 60..63 form the range that onVoucherActivityResult handles, so a new receipt code must
     * extend it.
     */
    private static final int REQUEST_VOUCHER_FIND = 61;
    private static final int REQUEST_QR_SCANNER_APP = 62;
    private static final int REQUEST_VOUCHER_CONTENT = 63;
    /**
     * Extra in which the scanner app returns the scanned text.
     */
    private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    /**
     * With Settings' QR button on: a saved transaction with a receipt opens its receipt screen;
     * else the receipt's QR string comes from the scanner app chosen in Settings (picked now among
     * those installed when several are allowed) or, with none, from the find screen.
     */
    private void initVoucherButton(View v) {
        View voucher_button = v.findViewById(R.id.voucher_button);
        // The button is hidden when Settings turns it off, and the listener below then never runs.
        UIUtils.setVisibility(voucher_button, Settings.get(getContext()).isShowQRBarcodeButton());
        UIUtils.setOnClickListener(voucher_button, clickedView -> {
            if (!Utils.isNull(mTransaction.getID()) && mTransaction.isVoucherExists()) {
                startVoucherActivity(VoucherContentListActivity.newIntent(mTransaction.getID(), getContext()), REQUEST_VOUCHER_CONTENT);
            } else if (!Settings.get(getContext()).isMultiQRScannerApps()) {
                startQRScanner(Settings.get(getContext()).getQRScannerDefaultApp());
            } else if (!requireContext().getPackageManager().queryIntentActivities(new Intent(SelectQRScannerAppDialogFragment.SCAN_ACTION), 0).isEmpty()) {
                SelectQRScannerAppDialogFragment dialog = new SelectQRScannerAppDialogFragment(true);
                dialog.setTargetFragment(InputValueFragment.this, REQUEST_QR_SCANNER_APP);
                dialog.show(getParentFragmentManager(), SelectQRScannerAppDialogFragment.QR_SCANNER_APP_PACKAGE_NAME);
            } else {
                startQRScanner(null);
            }
        });
    }

    private void startQRScanner(String packageName) {
        // A null package leaves the intent open to any app.
        Intent scan = new Intent(SelectQRScannerAppDialogFragment.SCAN_ACTION).setPackage(packageName);
        // a saved scanner that is no longer installed resolves to nothing: the find screen, as with none set
        if (StringUtils.isNullOrBlank(packageName) || Utils.isNull(scan.resolveActivity(requireContext().getPackageManager())))
            startVoucherActivity(VoucherFindActivity.newIntent(getContext()), REQUEST_VOUCHER_FIND);
        else
            startVoucherActivity(scan, REQUEST_QR_SCANNER);
    }

    /**
     * Started through the activity, whose result comes back to onActivityResult.
     */
    private void startVoucherActivity(Intent intent, int requestCode) {
        // The activity must be available; the request code tells onVoucherActivityResult which
        // screen answered.
        getAvailableActivity(activity -> activity.startActivityForResult(intent, requestCode));
    }

    /**
     * Loads the receipt of the QR string into the row: its lines, amount and date.
     */
    private void loadVoucher(String qrBarcodeData) {
        // The selected account goes into the row first, so updateVoucherAmountUI scales the loaded
        // amount by that account's fraction digits.
        Account account = (Account) account_spinner.getSelectedItem();
        if (!Utils.isNull(account))
            mTransaction.setAccountID(account.getID());
        getAvailableActivity(activity -> FNSHelper.loadVoucherFromFNS(qrBarcodeData, mTransaction, true, activity, new FNSHelper.OnCompleted() {
            @Override
            public void onTaskCompleted() {
                // The load may finish after the screen was closed; then the views are not touched.
                if (!isAdded())
                    return;
                updateVoucherAmountUI();
                updateDateUI();
            }

            @Override
            public void onTaskFailed(String errorDescription) {
            }
        }));
    }

    private void updateVoucherAmountUI() {
        amount_edit_text.setText(BigDecimal.valueOf(mTransaction.getAmountOriginal(),
                CurrencyHelper.getFractionDigitsByAccountID(mTransaction.getAccountID(), getContext())).toPlainString());
    }

    /**
     * The results of the receipt's screens and the scanner app; false for any other request.
     */
    private boolean onVoucherActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes outside 60..63 are left to onActivityResult's own switch.
        if (requestCode < REQUEST_QR_SCANNER || requestCode > REQUEST_VOUCHER_CONTENT)
            return false;
        // As && binds tighter than ||, any non-OK result is consumed, and missing data is consumed
        // too except for the receipt screen, which needs no data.
        if (resultCode != Activity.RESULT_OK || Utils.isNull(data) && requestCode != REQUEST_VOUCHER_CONTENT)
            return true;
        switch (requestCode) {
            case REQUEST_QR_SCANNER:
                loadVoucher(data.getStringExtra(EXTRA_SCAN_RESULT));
                break;
            case REQUEST_VOUCHER_FIND:
                // The find screen returns the QR string as a Serializable extra.
                loadVoucher((String) data.getSerializableExtra(VoucherFindFragment.EXTRA_QR_BARCODE_DATA));
                break;
            case REQUEST_QR_SCANNER_APP:
                String packageName = data.getStringExtra(SelectQRScannerAppDialogFragment.QR_SCANNER_APP_PACKAGE_NAME);
                // A checked "save as default" box stores the app and turns the chooser off for the
                // following scans.
                if (data.getBooleanExtra(SelectAppDialogFragment.SAVE_AS_DEFAULT, false)) {
                    Settings.get(getContext()).setQRScannerDefaultApp(packageName);
                    Settings.get(getContext()).setMultiQRScannerApps(false);
                }
                startQRScanner(packageName);
                break;
            case REQUEST_VOUCHER_CONTENT:
                // the receipt screen may have split the row: its amounts are read again
                mTransaction = TransactionDbHelper.get(getContext()).getTransactionById(mTransaction.getID());
                updateVoucherAmountUI();
                // Marks the result OK without closing, so the caller refreshes even if the user
                // then backs out.
                setActivityResultOK();
                break;
        }
        return true;
    }
    // endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receipt codes are handled first and end the dispatch here.
        if (onVoucherActivityResult(requestCode, resultCode, data))
            return;
        switch (requestCode) {
            case REQUEST_TAGS:
                if (resultCode == Activity.RESULT_OK) {
                    mTransaction.setTags(SelectTagDialogCheckListFragment.getTagIDs(data));
                    tags_text_view.setText(TagHelperUI.getTagNames(mTransaction.tags2LongList(), getContext()));
                }
                break;
            // The chooser's camera app; kept as the default when its box was checked, as Settings does.
            case REQUEST_PHOTO_APP:
                // A cancelled chooser starts no camera.
                if (resultCode != Activity.RESULT_OK || Utils.isNull(data)) {
                    return;
                }
                String packageName = data.getStringExtra(SelectAppDialogFragment.APP_PACKAGE_NAME);
                if (data.getBooleanExtra(SelectAppDialogFragment.SAVE_AS_DEFAULT, false)) {
                    Settings.get(getContext()).setPhotoDefaultApp(packageName);
                    Settings.get(getContext()).setMultiPhotoApps(false);
                }
                startCamera(packageName);
                break;
            case REQUEST_PHOTO:
                // On a cancel the reserved file is deleted, and the path is cleared in both cases
                // so a later result cannot reuse it.
                if (resultCode == Activity.RESULT_OK) {
                    addPhoto();
                } else if (!Utils.isNull(mPhotoFile)) {
                    mPhotoFile.delete();
                }
                mPhotoFile = null;
                break;
            // The pick of the article dialog: "Article" and "SubArticle" (null for a whole
            // article) ids.
            case REQUEST_ARTICLE:
                // The dialog has answered, so it is no longer kept for forwarding.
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
                // Forwarded only while the article dialog is kept; otherwise the result is
                // dropped.
                if (!Utils.isNull(mSelectArticleDialogFragment)) {
                    mSelectArticleDialogFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                // Other codes go to BaseFragment's handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
