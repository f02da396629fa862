/*
 * Converts between the app's stored transactions and a 16-column CSV layout, and hands the files
 * it writes to other apps through a share intent. The export and the template writer each write
 * the header row and then one row per record into a file in the backup directory, then pass that
 * file to shareCSVFile. Import reads a file row by row. For each row it finds the currency,
 * account, category, sub-category and tags by name in the database and creates any that are
 * missing. A dry-run mode only counts what would be created. The header array and the
 * headerIndexes enum must list the columns in the same order, because every cell is read and
 * written by enum ordinal.
 */
package valnovex.personalaccounting.csv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.PermissionsHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.CurrencyUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.SpinnerProgress;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Stateless helper: every member is static, and each call opens and closes its own file, so calls
 * share no state.
 */
public class CSVHelper {
    private final static String TAG = "CSVHelper";

    /**
     * Column titles written as the first row of every exported file; import skips that row without
     * checking its contents.
     */
    private static final String[] header = {
            "ID",
            "ParentID",
            "Account",
            "Category",
            "SubCategory",
            "Currency",
            "Date",
            "Amount",
            "Amount Original",
            "Direction",
            "Tag1",
            "Tag2",
            "Tag3",
            "Tag4",
            "Tag5",
            "Comment",
    };

    /**
     * Ordinals give each column's position in a row and must follow the order of the header array;
     * reordering one without the other shifts every cell.
     */
    private enum headerIndexes {
        ID,
        ParentID,
        Account,
        Category,
        SubCategory,
        Currency,
        Date,
        Amount,
        Amount_Original,
        Direction,
        Tag1,
        Tag2,
        Tag3,
        Tag4,
        Tag5,
        Comment,
        /**
         * Not a column: its ordinal (16) is the number of real columns, used to size export rows
         * and to reject short rows on import.
         */
        ColumnsCount,
    }

    /**
     * Writes a template file of three sample rows dated today, with amounts formatted to the
     * fraction digits of USD, then shares it. It does nothing if the activity is null, finishing,
     * or lacks the app permissions.
     */
    public static void exampleCSV(Activity activity) {
        if (Utils.isNull(activity))
            return;
        if (activity.isFinishing())
            return;
        if (!PermissionsHelper.checkAppPermissions(activity))
            return;

        File fileDir = BackupUtils.getBackupDirectory(
                "Personal finance", activity);
        // The fixed file name means each call replaces the previous template instead of adding a
        // new file.
        File csvFile = new File(fileDir, "transactions_template.csv");
        if (csvFile.exists())
            csvFile.delete();

        try {
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8)); //output: CSV File
            CSVWriter csvWriter = new CSVWriter(writer);
            csvWriter.writeNext(header);
            // ID and ParentID are left blank, so on import these rows create top-level
            // transactions and none becomes a child.
            String[] lineOutcome = new String[]{
                    StringUtils.EMPTY_STRING, //id
                    StringUtils.EMPTY_STRING, //parent_id
                    activity.getString(R.string.account_cash), //account
                    activity.getString(R.string.article_food), //article
                    StringUtils.EMPTY_STRING, //sub_article
                    "USD", //currency
                    DateUtils.getShortDateFormatted(Calendar.getInstance().getTime()), // date
                    DecimalUtils.formatDecimal(10.49, CurrencyHelper.getFractionDigits("USD", activity)), //amount
                    DecimalUtils.formatDecimal(10.49, CurrencyHelper.getFractionDigits("USD", activity)), //amount_original
                    StringUtils.toString(DbSchema.OUTCOME), //direction
                    StringUtils.EMPTY_STRING, //tag1
                    StringUtils.EMPTY_STRING, //tag2
                    StringUtils.EMPTY_STRING, //tag3
                    StringUtils.EMPTY_STRING, //tag4
                    StringUtils.EMPTY_STRING, //tag5
                    activity.getString(R.string.example_transaction_comment) //comment
            };
            String[] lineIncome = new String[]{
                    StringUtils.EMPTY_STRING, //id
                    StringUtils.EMPTY_STRING, //parent_id
                    activity.getString(R.string.account_cash), //account
                    activity.getString(R.string.article_salary), //article
                    StringUtils.EMPTY_STRING, //sub_article
                    "USD", //currency
                    DateUtils.getShortDateFormatted(Calendar.getInstance().getTime()), // date
                    DecimalUtils.formatDecimal(500.0, CurrencyHelper.getFractionDigits("USD", activity)), //amount
                    DecimalUtils.formatDecimal(500.0, CurrencyHelper.getFractionDigits("USD", activity)), //amount_original
                    StringUtils.toString(DbSchema.INCOME), //direction
                    StringUtils.EMPTY_STRING, //tag1
                    StringUtils.EMPTY_STRING, //tag2
                    StringUtils.EMPTY_STRING, //tag3
                    StringUtils.EMPTY_STRING, //tag4
                    StringUtils.EMPTY_STRING, //tag5
                    StringUtils.EMPTY_STRING, //comment
            };
            String[] lineOutcomeWithTransfer = new String[]{
                    StringUtils.EMPTY_STRING, //id
                    StringUtils.EMPTY_STRING, //parent_id
                    activity.getString(R.string.account_cash), //account
                    activity.getString(R.string.article_food), //article
                    StringUtils.EMPTY_STRING, //sub_article
                    "USD", //currency
                    DateUtils.getShortDateFormatted(Calendar.getInstance().getTime()), // date
                    DecimalUtils.formatDecimal(29.99, CurrencyHelper.getFractionDigits("USD", activity)), //amount
                    DecimalUtils.formatDecimal(29.99, CurrencyHelper.getFractionDigits("USD", activity)), //amount_original
                    StringUtils.toString(DbSchema.OUTCOME), //direction
                    StringUtils.EMPTY_STRING, //tag1
                    StringUtils.EMPTY_STRING, //tag2
                    StringUtils.EMPTY_STRING, //tag3
                    StringUtils.EMPTY_STRING, //tag4
                    StringUtils.EMPTY_STRING, //tag5
                    activity.getString(R.string.example_transaction_comment) //comment
            };
            csvWriter.writeNext(lineOutcome);
            csvWriter.writeNext(lineIncome);
            csvWriter.writeNext(lineOutcomeWithTransfer);
            // Closing flushes the buffered writer; the file must be complete before it is handed
            // to another app.
            csvWriter.close();

            shareCSVFile(csvFile, activity);
        } catch (Exception ex) {
            // Failures are only logged here, with no message to the user, and nothing is shared.
            Log.e(TAG, "exampleCSV: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Writes every active transaction to a new CSV file in the backup directory and shares it.
     * Names are written in place of database IDs, so the file can be read back by importFromCSV on
     * another database. Errors while writing are shown in a message box.
     */
    public static void exportToCSV(Activity activity) {
        if (Utils.isNull(activity))
            return;
        if (activity.isFinishing())
            return;
        if (!PermissionsHelper.checkAppPermissions(activity))
            return;

        // The list is loaded before the file is prepared; each row then needs further lookups for
        // its account, category and tags.
        List<Transaction> transactions = TransactionDbHelper.get(activity).getActiveTransactions();
        File fileDir = BackupUtils
                .getBackupDirectory("Personal finance", activity);
        // A fresh file name per export keeps earlier exports in the directory.
        File csvFile = new File(fileDir, FileUtils.getNewFileName("transactions_", "csv"));
        if (csvFile.exists())
            csvFile.delete();
        // If the transaction list is null, no file is written, and the sharing step below finds no
        // file and does nothing.
        if (!Utils.isNull(transactions)) {
            try {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8)); //output: CSV File
                CSVWriter csvWriter = new CSVWriter(writer);
                csvWriter.writeNext(header);
                for (Transaction transaction : transactions) {
                    // Amounts are stored as whole minor units; dividing by the currency's factor
                    // restores the decimal value. For example, 1049 stored with a factor of 100
                    // gives 10.49.
                    double amount =
                            ((double) transaction.getAmount()) /
                                    CurrencyHelper.getFractionDigitsAmountBaseCurrency(activity);
                    // The original amount uses the factor of the transaction's own currency, while
                    // Amount uses the base currency's factor.
                    double amountOriginal =
                            ((double) transaction.getAmountOriginal()) /
                                    CurrencyHelper.getFractionDigitsAmountByCurrID(transaction.getCurrID(), activity);
                    Account account = AccountDbHelper.get(activity).getAccountById(transaction.getAccountID());
                    Article article = ArticleDbHelper.get(activity).getArticleById(transaction.getArticleID());
                    // The sub-category is looked up inside its category, so it stays null whenever
                    // the category is missing.
                    ArticleSub articleSub = Utils.isNull(article) ? null : article.getSubArticleById(transaction.getSubArticleID());
                    Tag tag1 = TagDbHelper.get(activity).getTagById(transaction.getTag1ID());
                    Tag tag2 = TagDbHelper.get(activity).getTagById(transaction.getTag2ID());
                    Tag tag3 = TagDbHelper.get(activity).getTagById(transaction.getTag3ID());
                    Tag tag4 = TagDbHelper.get(activity).getTagById(transaction.getTag4ID());
                    Tag tag5 = TagDbHelper.get(activity).getTagById(transaction.getTag5ID());
                    // Transactions whose account or category cannot be found are left out of the
                    // file without any notice.
                    if (Utils.isNull(account) || Utils.isNull(article))
                        continue;
                    String[] line = new String[headerIndexes.ColumnsCount.ordinal()];

                    line[headerIndexes.ID.ordinal()] = StringUtils.toString(transaction.getID());
                    // A null or zero parent becomes an empty cell, which import reads as "no
                    // parent".
                    line[headerIndexes.ParentID.ordinal()] = Utils.isNull(transaction.getParentTransactionID()) ||
                            transaction.getParentTransactionID().equals(0L) ?
                            StringUtils.EMPTY_STRING : StringUtils.toString(transaction.getParentTransactionID());
                    line[headerIndexes.Account.ordinal()] = account.getName();
                    line[headerIndexes.Category.ordinal()] = article.getName();
                    line[headerIndexes.SubCategory.ordinal()] = Utils.isNull(articleSub) ? StringUtils.EMPTY_STRING : StringUtils.toString(articleSub.getName());
                    line[headerIndexes.Currency.ordinal()] = transaction.getCurrID();
                    line[headerIndexes.Date.ordinal()] = DateUtils.getShortDateFormatted(transaction.getPostingDate());
                    // Each amount is formatted with the fraction digits of the currency it was
                    // scaled by above.
                    line[headerIndexes.Amount.ordinal()] = DecimalUtils.formatDecimal(amount, CurrencyHelper.getFractionDigitsBaseCurrency(activity));
                    line[headerIndexes.Amount_Original.ordinal()] = DecimalUtils.formatDecimal(amountOriginal, CurrencyHelper.getFractionDigits(transaction.getCurrID(), activity));
                    line[headerIndexes.Direction.ordinal()] = StringUtils.toString(transaction.getDirection());
                    line[headerIndexes.Tag1.ordinal()] = Utils.isNull(tag1) ? StringUtils.EMPTY_STRING : StringUtils.toString(tag1.getName());
                    line[headerIndexes.Tag2.ordinal()] = Utils.isNull(tag2) ? StringUtils.EMPTY_STRING : StringUtils.toString(tag2.getName());
                    line[headerIndexes.Tag3.ordinal()] = Utils.isNull(tag3) ? StringUtils.EMPTY_STRING : StringUtils.toString(tag3.getName());
                    line[headerIndexes.Tag4.ordinal()] = Utils.isNull(tag4) ? StringUtils.EMPTY_STRING : StringUtils.toString(tag4.getName());
                    line[headerIndexes.Tag5.ordinal()] = Utils.isNull(tag5) ? StringUtils.EMPTY_STRING : StringUtils.toString(tag5.getName());
                    line[headerIndexes.Comment.ordinal()] = StringUtils.toString(transaction.getComment());
                    csvWriter.writeNext(line);
                }
                // Closing flushes the rows to disk before the existence check and the share.
                csvWriter.close();
            } catch (Exception ex) {
                Log.e(TAG, "exportToCSV: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
                MessageUtils.showMessageBox(
                        activity.getString(R.string.csv_error_title),
                        ex.toString(),
                        R.mipmap.ic_error,
                        activity);
                // Returning here keeps a partly written file from being shared after an error.
                return;
            }
        }
        // The file exists only if the write above ran, so an export with no transaction list
        // shares nothing.
        if (csvFile.exists()) {
            shareCSVFile(csvFile, activity);
        }
    }

    /**
     * Runs exportToCSV off the UI thread, with a spinner meanwhile.
     */
    public static void exportToCSVOnSeparateThread(FragmentActivity activity) {
        // Nothing starts for a null activity, so no spinner is left running.
        if (Utils.isNull(activity))
            return;
        SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.wait, activity);
        new Thread(() -> {
            try {
                exportToCSV(activity);
            } finally {
                // In finally so the spinner is removed even if exportToCSV throws.
                spinnerProgress.stop();
            }
        }).start();
    }

    /**
     * Reads the CSV at uri and returns counts of the records it creates. When onlySymulate is
     * true, nothing is written to the database, but the same counts are produced. Returns null if
     * the URI gives no path or the file does not exist. Any failure is logged and rethrown; rows
     * imported before the failure stay in the database.
     */
    public static ImportResultDescriptor importFromCSV(Uri uri, boolean onlySymulate, Context context) throws Exception {
        String path = FileUtils.getPathFromUri(context, uri);
        if(StringUtils.isNullOrBlank(path))
            return null;
        File file = new File(path);
        if (!file.exists())
            return null;
        // try-with-resources closes both the CSV reader and the file reader, whether the loop
        // finishes or throws.
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
             CSVReader csvReader = new CSVReader(reader)) {
            // The first row is taken as the header and never checked against the expected titles.
            csvReader.readNext(); //skip header
            // These caches hold only records created during this import, keyed by their trimmed
            // name. A name seen again in a later row reuses the cached object, and their sizes
            // become the counts in the result.
            HashMap<String, Account> mapNewAccounts = new HashMap<>();
            HashMap<String, Article> mapNewArticles = new HashMap<>();
            HashMap<String, ArticleSub> mapNewSubArticles = new HashMap<>();
            HashMap<String, LocalCurrency> mapNewCurrencies = new HashMap<>();
            HashMap<String, Tag> mapNewTags = new HashMap<>();
            // Maps the ID column of each imported row to the ID of the inserted transaction, so
            // later rows can refer to it through ParentID.
            HashMap<String, Long> mapNewTransactionIdsBy_ID = new HashMap<>();
            List<Transaction> transactions = new ArrayList<>();
            String[] nextLine;
            // Counts data rows only, so 1 is the first row after the header.
            long lineNum = 0;
            List<java.util.Currency> allCurrencies = CurrencyUtils.getAllCurrencies(true);
            while ((nextLine = csvReader.readNext()) != null) {
                lineNum++;
                // A short first data row is taken as a wrong file format and stops the import.
                // Later short rows are skipped and not counted.
                if (nextLine.length < headerIndexes.ColumnsCount.ordinal()) {
                    if (lineNum == 1)
                        throw new Exception(
                                String.format("Wrong CSV file format.\nLine: %d\nColumns found: %d\nExpected: %d",
                                        lineNum, nextLine.length, headerIndexes.ColumnsCount.ordinal()));
                    else
                        continue;
                }
                String id = nextLine[headerIndexes.ID.ordinal()];
                String currencyCode = StringUtils.trim(nextLine[headerIndexes.Currency.ordinal()]);
                // The currency is searched for in order: database, this import's cache, then the
                // full currency list. A code found in none of them falls back to the base
                // currency, and that fallback is cached under the unknown code, so it counts once
                // as a new currency.
                LocalCurrency currency = LocalCurrencyDbHelper.get(context).getCurrencyById(currencyCode);
                if (Utils.isNull(currency)) {
                    currency = mapNewCurrencies.get(currencyCode);
                    if (Utils.isNull(currency)) {
                        java.util.Currency curr = CurrencyUtils.find(allCurrencies, currencyCode);
                        if (!Utils.isNull(curr)) {
                            currency = new LocalCurrency(curr);
                            if (!onlySymulate) {
                                LocalCurrencyDbHelper.get(context).insert(currency);
                            }
                            mapNewCurrencies.put(currencyCode, currency);
                        } else {
                            // unknown currency code: fall back to the base currency
                            currency = new LocalCurrency(CurrencyHelper.getBaseCurrID(context));
                            // The fallback is cached but never inserted, in either mode.
                            mapNewCurrencies.put(currencyCode, currency);
                        }
                    }
                }
                String accountName = StringUtils.trim(nextLine[headerIndexes.Account.ordinal()]);
                // A new account takes the row's currency and fixed defaults; in dry-run mode it
                // has no database ID.
                Account account = AccountDbHelper.get(context).getAccountByName(accountName);
                if (Utils.isNull(account)) {
                    account = mapNewAccounts.get(accountName);
                    if (Utils.isNull(account)) {
                        account = new Account();
                        account.setName(accountName);
                        account.setCurrID(currency.getID());
                        account.setDeleted(DbSchema.ACTIVE);
                        account.setFictive(DbSchema.REGULAR);
                        account.setImageResourceId("ic_unknown_article");
                        if (!onlySymulate) {
                            account.setID((int) AccountDbHelper.get(context).insert(account));
                        }
                        mapNewAccounts.put(accountName, account);
                    }
                }
                // A blank or non-numeric Direction makes Integer.valueOf throw, which ends the
                // import through the catch below.
                int direction = Integer.valueOf(StringUtils.trim(nextLine[headerIndexes.Direction.ordinal()]));
                // Any value other than INCOME is treated as OUTCOME, so for example 2 or -1 both
                // become OUTCOME.
                direction = direction == DbSchema.INCOME ? DbSchema.INCOME : DbSchema.OUTCOME;
                String category = StringUtils.trim(nextLine[headerIndexes.Category.ordinal()]);
                // When a category is created, it takes the direction of the first row that names
                // it.
                Article article = ArticleDbHelper.get(context).getArticleByName(category);
                if (Utils.isNull(article)) {
                    article = mapNewArticles.get(category);
                    if (Utils.isNull(article)) {
                        article = new Article();
                        article.setName(category);
                        article.setDirection(direction);
                        article.setImageResourceId("ic_unknown_article");
                        article.setDeleted(DbSchema.ACTIVE);
                        article.setSystem(DbSchema.ARTICLE_USER);
                        if (!onlySymulate) {
                            article.setID((int) ArticleDbHelper.get(context).insert(article));
                        }
                        mapNewArticles.put(category, article);
                    }
                }
                String subArticle = StringUtils.trim(nextLine[headerIndexes.SubCategory.ordinal()]);
                ArticleSub articleSub = null;
                if (!StringUtils.isNullOrBlank(subArticle)) {
                    // Sub-categories are found by name within the row's category. A new one takes
                    // the category's next sub-category ID and is saved by updating the whole
                    // category.
                    articleSub = article.getSubArticleByName(subArticle);
                    if(Utils.isNull(articleSub)) {
                        articleSub = new ArticleSub(article.getNextSubArticleId());
                        articleSub.setName(subArticle);
                        articleSub.setImageResourceId("ic_unknown_article");
                        articleSub.setDeleted(DbSchema.ACTIVE);
                        article.addSubArticle(articleSub);
                        if (!onlySymulate) {
                            ArticleDbHelper.get(context).update(article);
                        }
                        // keyed by category and name, as equal names in two categories are two
                        // sub-categories
                        mapNewSubArticles.put(category + "\n" + subArticle, articleSub);
                    }
                }
                String date = StringUtils.trim(nextLine[headerIndexes.Date.ordinal()]);
                // The date text is parsed with DateUtils, the same helper used to format it on
                // export.
                Date postingDate = DateUtils.parseDate(date);
                String tag1 = StringUtils.trim(nextLine[headerIndexes.Tag1.ordinal()]);
                // Each tag cell is resolved on its own; a blank cell gives null, and that tag slot
                // is left unset.
                Long tagID1 = processTag(tag1, mapNewTags, onlySymulate, context);
                String tag2 = StringUtils.trim(nextLine[headerIndexes.Tag2.ordinal()]);
                Long tagID2 = processTag(tag2, mapNewTags, onlySymulate, context);
                String tag3 = StringUtils.trim(nextLine[headerIndexes.Tag3.ordinal()]);
                Long tagID3 = processTag(tag3, mapNewTags, onlySymulate, context);
                String tag4 = StringUtils.trim(nextLine[headerIndexes.Tag4.ordinal()]);
                Long tagID4 = processTag(tag4, mapNewTags, onlySymulate, context);
                String tag5 = StringUtils.trim(nextLine[headerIndexes.Tag5.ordinal()]);
                Long tagID5 = processTag(tag5, mapNewTags, onlySymulate, context);
                Transaction transaction = new Transaction();
                // In dry-run mode, a newly created account or category has no database ID yet, so
                // the transaction takes whatever ID the object holds.
                transaction.setAccountID(account.getID());
                transaction.setArticleID(article.getID());
                if(!Utils.isNull(articleSub)){
                    transaction.setSubArticleID(articleSub.getID());
                }
                transaction.setCurrID(currency.getID());
                transaction.setDirection(direction);
                transaction.setPostingDate(postingDate);
                if (!Utils.isNull(tagID1))
                    transaction.setTag1ID(tagID1);
                if (!Utils.isNull(tagID2))
                    transaction.setTag2ID(tagID2);
                if (!Utils.isNull(tagID3))
                    transaction.setTag3ID(tagID3);
                if (!Utils.isNull(tagID4))
                    transaction.setTag4ID(tagID4);
                if (!Utils.isNull(tagID5))
                    transaction.setTag5ID(tagID5);
                // Math.abs drops any sign, since the Direction column carries income versus
                // outcome. With a factor of 100, "10.49" and "-10.49" both become 1049.
                transaction.setAmount(Math.round(Math.abs(DecimalUtils.parseDouble(
                        DecimalUtils.prepareForParseDoubleFromAnyLocale(StringUtils.trim(nextLine[headerIndexes.Amount.ordinal()]))))
                        * CurrencyHelper.getFractionDigitsAmountBaseCurrency(context)));
                // The original amount is scaled with the factor of the row's resolved currency. If
                // the currency fell back to the base currency, that is the base currency's factor.
                transaction.setAmountOriginal(Math.round(Math.abs(DecimalUtils.parseDouble(
                        DecimalUtils.prepareForParseDoubleFromAnyLocale(StringUtils.trim(nextLine[headerIndexes.Amount_Original.ordinal()]))))
                        * CurrencyHelper.getFractionDigitsAmountByCurrID(transaction.getCurrID(), context)));
                // The ParentID cell is used untrimmed, matching how the ID column is stored as a
                // key at insert time.
                String parentID = nextLine[headerIndexes.ParentID.ordinal()];
                if (!StringUtils.isNullOrBlank(parentID)) {
                    // A parent is found only if its row came earlier in the file and was inserted.
                    // In dry-run mode the map stays empty, so no row gets a parent.
                    Long parentTransactionID = mapNewTransactionIdsBy_ID.get(parentID);
                    if (!Utils.isNull(parentTransactionID) && !parentTransactionID.equals(0L)) {
                        transaction.setParentTransactionID(parentTransactionID);
                        if (!onlySymulate) {
                            Transaction parentTransaction = TransactionDbHelper.get(context).getTransactionById(parentTransactionID);
                            if (!Utils.isNull(parentTransaction)) {
                                parentTransaction.setHasChilds(DbSchema.HAS_CHILDS);
                                // The parent's source totals add each child's amounts; for
                                // example, an AmountSrc of 1000 plus a child of 1049 becomes 2049.
                                parentTransaction.setAmountSrc(parentTransaction.getAmountSrc() + transaction.getAmount());
                                parentTransaction.setAmountOriginalSrc(parentTransaction.getAmountOriginalSrc() + transaction.getAmountOriginal());
                                TransactionDbHelper.get(context).update(parentTransaction);
                            }
                        }
                    }
                }
                String comment = StringUtils.trim(nextLine[headerIndexes.Comment.ordinal()]);
                transaction.setComment(comment);
                // Insertion happens only outside dry-run mode, so the ID mapping for parent links
                // is filled only then.
                if (!onlySymulate) {
                    Long transactionID = TransactionDbHelper.get(context).insert(transaction);
                    transaction.setID(transactionID);
                    mapNewTransactionIdsBy_ID.put(id, transactionID);
                }
                // Rows are collected in both modes, so the transaction count is the same for a dry
                // run and for a real import of the same file.
                transactions.add(transaction);
            }
            return new ImportResultDescriptor(
                    mapNewAccounts.size(),
                    mapNewArticles.size(),
                    mapNewSubArticles.size(),
                    mapNewCurrencies.size(),
                    mapNewTags.size(),
                    transactions.size());
        } catch (Exception ex) {
            // The exception is logged and rethrown, so the caller decides how to report it.
            Log.e(TAG, "importFromCSV: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
            throw ex;
        }
    }

    /**
     * Returns the ID of an active tag with this name, or of a tag already created by this import,
     * or else creates one. Returns null for a blank name, and also for a new tag in dry-run mode,
     * since it is never inserted.
     */
    private static Long processTag(String tag, HashMap<String, Tag> mapNewTags,
                                   boolean onlySymulate, Context context) {
        if (StringUtils.isNullOrBlank(tag))
            return null;
        else {
            // Only active tags match; a name used only by a deleted tag leads to a new tag.
            Tag gettedTag = TagDbHelper.get(context).getActiveTagByName(tag);
            if (!Utils.isNull(gettedTag))
                return gettedTag.getID();
            // In dry-run mode the cached tag has a null ID, so each later row using it also gets
            // null.
            Tag mappedTag = mapNewTags.get(tag);
            if (!Utils.isNull(mappedTag)) {
                return mappedTag.getID();
            } else {
                Tag newTag = new Tag(null);
                newTag.setName(tag);
                newTag.setDeleted(DbSchema.ACTIVE);
                newTag.setTimeStamp(Calendar.getInstance().getTime());
                // A default colour of 0 is taken as "not set", and the tag keeps the colour Tag
                // gives it by default.
                if (Settings.get(context).getTagBackgroundColorDefault() != 0)
                    newTag.setColor(Settings.get(context).getTagBackgroundColorDefault());
                Long newTagID = null;
                if (!onlySymulate) {
                    newTagID = TagDbHelper.get(context).insert(newTag);
                    newTag.setID(newTagID);
                }
                mapNewTags.put(tag, newTag);
                // The cache entry is made in both modes, so a name used in several rows or tag
                // columns counts once.
                return newTagID;
            }
        }
    }

    /**
     * Offers the file to any app that accepts attachments, through a FileProvider content URI
     * instead of a file path.
     */
    private static void shareCSVFile(File file, Context context) {
        if (Utils.isNull(context))
            return;
        // SEND_MULTIPLE with an EXTRA_STREAM list is used even for the single file added below.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.csv_send_title));

        // Required to start an activity from a Context that is not an Activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ArrayList<Uri> uris = new ArrayList<>();
        // The authority must match a FileProvider declared in the app manifest, and the file must
        // lie under a path that provider exposes, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".valnovex.personalaccounting.provider", file);
        uris.add(fileUri);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // A wildcard MIME type lets any sharing target accept the file.
        emailIntent.setType("*/*");
        context.startActivity(emailIntent);

    }

    /**
     * Immutable result of importFromCSV: how many accounts, categories, sub-categories,
     * currencies, tags and transactions the import created, or would create in dry-run mode.
     */
    public static class ImportResultDescriptor {
        private final Integer mNewAccountsCount;
        private final Integer mNewArticlesCount;
        private final Integer mNewSubArticlesCount;
        private final Integer mNewCurrenciesCount;
        private final Integer mNewTagsCount;
        private final Integer mNewTransactionsCount;

        /**
         * Values are stored exactly as passed; importFromCSV supplies map and list sizes, so it
         * never passes null.
         */
        public ImportResultDescriptor(Integer newAccountsCount, Integer newArticlesCount,
                                      Integer newSubArticlesCount,
                                      Integer newCurrenciesCount, Integer newTagsCount,
                                      Integer newTransactionsCount) {
            this.mNewAccountsCount = newAccountsCount;
            this.mNewArticlesCount = newArticlesCount;
            this.mNewSubArticlesCount = newSubArticlesCount;
            this.mNewCurrenciesCount = newCurrenciesCount;
            this.mNewTagsCount = newTagsCount;
            this.mNewTransactionsCount = newTransactionsCount;
        }

        public Integer getNewAccountsCount() {
            return mNewAccountsCount;
        }

        public Integer getNewArticlesCount() {
            return mNewArticlesCount;
        }

        public Integer getNewCurrenciesCount() {
            return mNewCurrenciesCount;
        }

        public Integer getNewSubArticlesCount() {
            return mNewSubArticlesCount;
        }

        public Integer getNewTagsCount() {
            return mNewTagsCount;
        }

        public Integer getNewTransactionsCount() {
            return mNewTransactionsCount;
        }
    }
}
