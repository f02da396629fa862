/*
 * Builds PDF finance reports for one period and one account, then opens the result in an external
 * PDF viewer. Each public entry point lays out a title, the account name, rows of articles or
 * transactions with icons and formatted amounts, then a totals block from addTotalStatistics, and
 * finally passes its builder to startReportPDFActivity. Every element goes through one
 * PdfReportBuilder per report, which keeps a current Y position that advances on writeln. The
 * order of write and writeln calls is therefore the page layout. Exceptions thrown while building
 * are caught in the entry points, logged, and shown to the user in a message box on
 * callerActivity.
 */
package valnovex.personalaccounting.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.TransactionData;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.FileUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.PdfReportBuilder;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Stateless holder of static report builders; nothing is kept between calls, so each report
 * queries the database and settings afresh.
 */
public class ReportsFinanceHelper {
    /**
     * Log tag used by both catch blocks.
     */
    private static final String TAG = "PdfReportsFinanceHelper";

    /**
     * Draws the closing summary block: begin stock, total income, total outcome, balance and end
     * stock. Labels start at x=178 and amounts are right-aligned at x=565. Returns without drawing
     * on any null argument or when no totals are available.
     */
    private static void addTotalStatistics(PdfReportBuilder builder, PageItemContent periodContent, Integer accountID, Context context) {
        if (Utils.isNullVarArgs(builder, periodContent, accountID, context)) {
            return;
        }

        // Uses the same recalculation flag as the callers, so the summary figures match the
        // section totals drawn above it.
        TotalsHelper.TotalsDataFormatted totalsFormatted = TotalsHelper.getTotalsFormatted(periodContent, accountID, TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context);
        if(Utils.isNull(totalsFormatted)) {
            return;
        }

        // Four blank lines separate the summary from the last section total.
        builder.writeln();
        builder.writeln();
        builder.writeln();
        builder.writeln();


        // Every row of the block is gated on the balance being non-blank, not on its own value.
        // With a blank balance, only the four blank lines above are written; with a balance
        // present, an income or outcome row is drawn even if that figure is blank.
        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            // (int)178.5 truncates to 178, so the rule runs from the label column to the right
            // edge of the amounts.
            builder.drawLineMiddle((int)178.5, builder.getCurrentY(), 565, builder.getCurrentY());
            builder.writeln();
        }

        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            builder.write(context.getString(R.string.report_begin_stock), (int)178.5, Paint.Align.LEFT, 16.0F);
            builder.writeln(totalsFormatted.getInStockAmount(), 565, Paint.Align.RIGHT, 16.0F);
            builder.writeln();
        }

        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            builder.write(context.getString(R.string.amount_total_income), (int)178.5, Paint.Align.LEFT, 16.0F);
            builder.writeln(totalsFormatted.getIncome(), 565, Paint.Align.RIGHT, 16.0F);
            builder.writeln();
        }

        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            builder.write(context.getString(R.string.amount_total_outcome), (int)178.5, Paint.Align.LEFT, 16.0F);
            builder.writeln(totalsFormatted.getOutcome(), 565, Paint.Align.RIGHT, 16.0F);
            builder.writeln();
        }

        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            builder.write(context.getString(R.string.report_total_balance), (int)178.5, Paint.Align.LEFT, 16.0F);
            builder.writeln(totalsFormatted.getBalance(), 565, Paint.Align.RIGHT, 16.0F);
            builder.writeln();
        }


        if(!StringUtils.isNullOrBlank(totalsFormatted.getBalance())) {
            builder.write(context.getString(R.string.report_end_stock), (int)178.5, Paint.Align.LEFT, 16.0F);
            // Ends with write rather than writeln, so Y is not advanced. Nothing is drawn after
            // this row before rendering.
            builder.write(totalsFormatted.getOutStockAmount(), 565, Paint.Align.RIGHT, 16.0F);
        }
    }


    /**
     * Basic report: income per article, then outcome per article with a sub-article breakdown,
     * then totals and the summary, then the viewer opens. Any exception is logged and shown in a
     * message box, and no viewer opens.
     */
    public static void createBasicReport(PageItemContent periodContent, Integer accountId,
                                         List<TransactionData> listOutcome,
                                         List<TransactionData> listIncome,
                                         Bitmap logo,
                                         Activity callerActivity,
                                         Context context) {

        try {
            // Returns without a message or a viewer. The catch block dereferences callerActivity,
            // so this guard must run before anything that can throw.
            if(Utils.isNull(callerActivity) || Utils.isNull(context)) {
                return;
            }


            // Totals are fetched once here and feed both section totals. addTotalStatistics
            // fetches them again for the summary.
            TotalsHelper.TotalsDataFormatted totalsFormatted = TotalsHelper.getTotalsFormatted(periodContent, accountId, TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context);
            PdfReportBuilder builder = new PdfReportBuilder();


            // Centered title: x is half the page width with CENTER alignment.
            builder.writeln(periodContent.getPeriodTitle(), builder.getPageWidth()/2, Paint.Align.CENTER, 18.0F);

            // Account name
            Account currentAccount = Account.ALL_ACCOUNTS_ID.equals(accountId) ? AccountDbHelper.get(context).getAllAccountsTemplate() : AccountDbHelper.get(context).getAccountById(accountId);
            // A missing account only drops the name line; the report still builds.
            if(!Utils.isNull(currentAccount)) {
                builder.writeln(currentAccount.getName(), builder.getPageWidth() / 2, Paint.Align.CENTER, 16.0F);
            }

            if(!Utils.isNull(logo)) {
                // Logo is drawn scaled below the header, before the income section.
                builder.drawBitmapScaleln(logo, 0);
            }

            builder.writeln();

            // The heading is printed only when there is at least one income row to follow.
            if(!Utils.isNull(listIncome) && listIncome.size() > 0) {
                builder.writeln(context.getString(R.string.amount_income_title), builder.getPageWidth() / 2, Paint.Align.CENTER, 16.0F);
            }

            boolean isFirstItem = true;
            // A null list is iterated as an empty list, so the section is simply left out.
            for(TransactionData transactionData: Utils.isNull(listIncome) ? Collections.<TransactionData>emptyList() : listIncome) {
                if(Utils.isNull(transactionData.getArticle())) {
                    continue;
                }

                // With all accounts selected, income rows of article ID 1 are skipped.
                if(Account.ALL_ACCOUNTS_ID.equals(accountId) && 1 == transactionData.getArticle().getID()) {
                    continue;
                }

                // Icon is drawn at x=40, 3 units above the current line, before the text, so it
                // sits left of the name at x=65.
                builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(transactionData.getArticle(), 70, context), 40, -3);

                // The article's amount comes from PageContentHelper for the chosen account, not
                // from the transaction fields directly.
                double articleAmount = PageContentHelper.getAmountByArticleAmount(transactionData, accountId, context);

                // Separator is drawn above every row except the first, 5 units above the current
                // Y.
                if(!isFirstItem) {
                    builder.drawLine(40, builder.getCurrentY()-5, 565, builder.getCurrentY()-5);
                }

                // write does not advance Y, so the right-aligned amount and the name written by
                // writeln share one line. The digit count follows the account's currency.
                builder.write(DecimalUtils.formatDecimal(articleAmount, CurrencyHelper.getFractionDigitsByAccountID(accountId, context)), 565, Paint.Align.RIGHT, 16.0F);
                builder.writeln(transactionData.getArticle().getName(), 65, Paint.Align.LEFT, 16.0F);
                builder.writeln();

                isFirstItem = false;
            }

            // The income total is drawn only when totals exist and the income string is non-blank.
            if(!Utils.isNull(totalsFormatted) && !StringUtils.isNullOrBlank(totalsFormatted.getIncome())) {
                builder.drawLine((int)178.5, builder.getCurrentY(), 565, builder.getCurrentY());
                builder.writeln();

                builder.write(context.getString(R.string.report_total), (int)178.5, Paint.Align.LEFT, 16.0F);
                builder.writeln(totalsFormatted.getIncome(), 565, Paint.Align.RIGHT, 16.0F);
            }

            builder.writeln();
            builder.writeln();

            if(!Utils.isNull(listOutcome) && listOutcome.size() > 0) {
                builder.writeln(context.getString(R.string.amount_outcome_title), builder.getPageWidth() / 2, Paint.Align.CENTER, 16.0F);
                builder.writeln();
            }

            isFirstItem = true;
            // Same layout as the income loop, but each outcome article may add indented
            // sub-article rows beneath it.
            for(TransactionData transactionData: Utils.isNull(listOutcome) ? Collections.<TransactionData>emptyList() : listOutcome) {
                // A row is printed unless all accounts are selected and the article ID is 2.
                if(!Account.ALL_ACCOUNTS_ID.equals(accountId) || 2 != transactionData.getArticle().getID()) {
                    builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(transactionData.getArticle(), 70, context), 40, -3);

                    double articleAmount = PageContentHelper.getAmountByArticleAmount(transactionData, accountId, context);

                    if (!isFirstItem) {
                        builder.drawLine(40, builder.getCurrentY() - 5, 565, builder.getCurrentY() - 5);
                    }

                    builder.write(DecimalUtils.formatDecimal(articleAmount, CurrencyHelper.getFractionDigitsByAccountID(accountId, context)), 565, Paint.Align.RIGHT, 16.0F);
                    builder.writeln(transactionData.getArticle().getName(), 65, Paint.Align.LEFT, 16.0F);
                    builder.writeln();

                    // Reloads the outcome transactions of this article alone for the period, using
                    // the filter tags and sort mode from Settings. These feed the sub-article
                    // breakdown.
                    List<TransactionData> listOutcomeSubArticles = TransactionDbHelper.get(context).getTransactionsData(accountId, transactionData.getArticle().getID(), periodContent.getDateFrom(),
                            periodContent.getDateTo(), DbSchema.OUTCOME, null, Settings.get(context).getFilterTags(), false, true,
                            Settings.get(context).getSortMode("map_articles_sort_mode"));

                    // Orders the sub rows with the same sort mode used for the query.
                    TransactionData.sortBySubArticles(listOutcomeSubArticles, transactionData.getArticle(), Settings.get(context).getSortMode("map_articles_sort_mode"));

                    // true when at least one transaction of the article has a sub-article
                    boolean hasSubArticles = false;
                    if(!Utils.isNull(listOutcomeSubArticles)) {
                        for (TransactionData subTransactionData : listOutcomeSubArticles) {
                            if(!Utils.isNull(subTransactionData.getTransaction().getSubArticleID()) && !subTransactionData.getTransaction().getSubArticleID().equals(0)) {
                                hasSubArticles = true;
                                break;
                            }
                        }
                    }
                    // When no transaction has a sub-article, the article line stands alone.
                    // isFirstItem is still cleared, so the next article gets a separator.
                    if(!hasSubArticles) {
                        isFirstItem = false;
                        continue;
                    }

                    if(!Utils.isNull(listOutcomeSubArticles)) {
                        for (TransactionData subTransactionData : listOutcomeSubArticles) {
                            // Starts from ArticleSub(0), so the icon call always gets an object,
                            // even for rows without a sub-article.
                            ArticleSub articleSub = new ArticleSub(0);
                            // The parent article is reloaded on each iteration to look up its
                            // sub-articles by ID.
                            Article article = ArticleDbHelper.get(context).getArticleById(transactionData.getArticle().getID());
                            String subArticleName = StringUtils.EMPTY_STRING;

                            double subArticleAmount = PageContentHelper.getAmountByArticleAmount(subTransactionData.getTransaction(), accountId, context);

                            // Sub rows whose amount is exactly zero are left out.
                            if (subArticleAmount == 0.0D) {
                                continue;
                            }

                            // A real sub-article shows its own name. Otherwise the row is labelled
                            // with the article name plus the "other" suffix resource, giving the
                            // form "<article> <suffix>".
                            if(!Utils.isNull(subTransactionData.getTransaction().getSubArticleID()) && !subTransactionData.getTransaction().getSubArticleID().equals(0)) {
                                articleSub = article.getSubArticleById(subTransactionData.getTransaction().getSubArticleID());
                                if (!Utils.isNull(articleSub)) {
                                    subArticleName = articleSub.getName();
                                }
                            } else {
                                subArticleName = String.format("%s %s", transactionData.getArticle().getName(), context.getString(R.string.article_title_other_suffix));
                            }


                            // A smaller icon (width 50) at x=65 and 12pt text at x=90 indent the
                            // sub row under its parent row, which uses width 70, x=40 and 16pt.
                            builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(articleSub, 50, context), 65, 0);


                            // Every sub row gets a separator, 4 units above the current Y.
                            builder.drawLine(40, builder.getCurrentY() - 4, 565, builder.getCurrentY() - 4);

                            builder.write(DecimalUtils.formatDecimal(subArticleAmount, CurrencyHelper.getFractionDigitsByAccountID(accountId, context)), 565, Paint.Align.RIGHT, 12.0F);
                            builder.writeln(subArticleName, 90, Paint.Align.LEFT, 12.0F);
                            builder.writeln();
                        }
                    }

                    isFirstItem = false;
                }
            }

            // The outcome total gets an extra blank line first, because the last row may already
            // be followed by sub rows.
            if(!Utils.isNull(totalsFormatted) && !StringUtils.isNullOrBlank(totalsFormatted.getOutcome())) {
                builder.writeln();
                builder.drawLine((int)178.5, builder.getCurrentY(), 565, builder.getCurrentY());
                builder.writeln();

                builder.write(context.getString(R.string.report_total), (int)178.5, Paint.Align.LEFT, 16.0F);
                builder.writeln(totalsFormatted.getOutcome(), 565, Paint.Align.RIGHT, 16.0F);
            }


            // The summary is drawn after both sections, so it ends the document.
            addTotalStatistics(builder, periodContent, accountId, context);

            // The PDF is rendered and opened only when every step above succeeded.
            startReportPDFActivity(builder, callerActivity);
        }
        catch (Exception e) {
            // Debug.getStackTrace is appended because getMessage alone may be null. The user sees
            // the exception's toString in the message box.
            Log.e(TAG, e.getMessage()+"\n"+ Debug.getStackTrace(e));
            MessageUtils.showMessageBox(callerActivity.getString(R.string.no_pdf_title), String.valueOf(e), R.mipmap.ic_error, callerActivity);
        }
    }

    /**
     * Transactions report: outcome transactions, newest posting date first, grouped under
     * posting-date headers, each with its sub-article, comment, voucher line and child rows. Any
     * exception is logged and shown in a message box.
     */
    public static void createTransactionsReport(PageItemContent periodContent, Integer accountId,
                                                Activity callerActivity,
                                                Context context) {
        try {
            if(Utils.isNull(callerActivity) || Utils.isNull(context)) {
                return;
            }

            // Loads every outcome transaction of the period (article filter null) with the
            // settings' filter tags, sorted by timestamp descending. The list then goes through
            // TransactionData.processChilds, whose result is iterated below, and child rows come
            // from getChilds.
            List<TransactionData> transactionsDataList = TransactionData.processChilds(TransactionDbHelper.get(context)
                    .getTransactionsData(accountId, null, periodContent.getDateFrom(), periodContent.getDateTo(), DbSchema.OUTCOME, null,
                            Settings.get(context).getFilterTags(), false, false, Settings.ListSortModes.SORT_TIMESTAMP_DESC));

            // With no transactions, the method returns without a PDF and without a message.
            if(Utils.isNull(transactionsDataList) || transactionsDataList.isEmpty()) {
                return;
            }
            // Newest posting date first, so the transactions of one day follow each other.
            Collections.sort(transactionsDataList, (o1, o2) -> o2.getTransaction().getPostingDate().compareTo(o1.getTransaction().getPostingDate()));

            // From here on the header matches createBasicReport, but without a logo.
            PdfReportBuilder builder = new PdfReportBuilder();


            builder.writeln(periodContent.getPeriodTitle(), builder.getPageWidth()/2, Paint.Align.CENTER, 18.0F);

            // Account name
            Account currentAccount = Account.ALL_ACCOUNTS_ID.equals(accountId) ? AccountDbHelper.get(context).getAllAccountsTemplate() : AccountDbHelper.get(context).getAccountById(accountId);
            if(!Utils.isNull(currentAccount)) {
                builder.writeln(currentAccount.getName(), builder.getPageWidth() / 2, Paint.Align.CENTER, 16.0F);
            }

            builder.writeln();

            // The outcome heading is unconditional here, since the list was already checked to be
            // non-empty.
            builder.writeln(context.getString(R.string.amount_outcome_title), builder.getPageWidth() / 2, Paint.Align.CENTER, 16.0F);
            builder.writeln();


            TransactionData previousTransactionData = null; // for add date to caption in PDF file
            for(TransactionData transactionData: transactionsDataList) {
                // With all accounts selected, transactions of article ID 2 are skipped, matching
                // the outcome filter of the basic report.
                if(Account.ALL_ACCOUNTS_ID.equals(accountId) && 2 == transactionData.getArticle().getID()) {
                    continue;
                }

                // A date header is printed whenever the posting day differs from the previously
                // printed transaction. Grouping relies on transactions of the same posting day
                // being adjacent in the list.
                if(Utils.isNull(previousTransactionData) || !DateUtils.resetTimeToDateStart(previousTransactionData.getTransaction().getPostingDate()).equals(DateUtils.resetTimeToDateStart(transactionData.getTransaction().getPostingDate()))) {
                    // Date header: two blank lines, then the posting date at 18pt, then a blank
                    // line before the first transaction of that day.
                    builder.writeln();
                    builder.writeln();
                    builder.writeln(DateUtils.getMiddleDateFormattedLocaleDefault(transactionData.getTransaction().getPostingDate()), 40, Paint.Align.LEFT, 18.0F);
                    builder.writeln();
                }

                // Each transaction, including the first of a day, gets a separator 5 units above
                // the current Y.
                builder.drawLine(40, builder.getCurrentY()-5, 565, builder.getCurrentY()-5);

                // The posting date is reduced to the day start, so the comparison below is by
                // calendar day.
                Date timeStamp = transactionData.getTransaction().getTimeStamp();
                Date postingDate = DateUtils.resetTimeToDateStart(transactionData.getTransaction().getPostingDate());
                // needToShowDate is true when a transaction was posted on one day but timestamped
                // on another. Its time line then carries the timestamp's short date, because the
                // header above shows only the posting day.
                boolean needToShowDate = !Utils.isNull(postingDate) && !postingDate.equals(DateUtils.resetTimeToDateStart(timeStamp));

                // Time line at 12pt, x=65, printed above the article name.
                builder.writeln(String.format("%s%s", needToShowDate ? DateUtils.getMiddleSmallDateFormattedLocaleDefault(timeStamp) : StringUtils.EMPTY_STRING,
                        DateUtils.getTimeFormattedLocaleDefault(timeStamp, context)),
                        65, Paint.Align.LEFT, 12.0F);
                builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(transactionData.getArticle(), 70, context), 40, -3);

                // Uses the original amount when it is positive and otherwise the source original
                // amount. Coalescing to 0 means a missing value prints as zero.
                Long amountOriginalCoalesece = Utils.coalesce(transactionData.getTransaction().getAmountOriginal()>0 ? transactionData.getTransaction().getAmountOriginal() : transactionData.getTransaction().getAmountOriginalSrc(), 0L);
                if(!Utils.isNull(amountOriginalCoalesece)) {
                    // Stored amounts are integers in minor units. Dividing by the currency's
                    // fraction amount gives the display value: for example, 12345 with a fraction
                    // amount of 100 becomes 123.45. That value is formatted with the transaction's
                    // own currency digits, not the account's.
                    double fractionAmount = CurrencyHelper.getFractionDigitsAmountByCurrID(transactionData.getTransaction().getCurrID(), context);
                    double originalAmount = (double) amountOriginalCoalesece / fractionAmount;
                    builder.write(DecimalUtils.formatDecimal(originalAmount, CurrencyHelper.getFractionDigits(transactionData.getTransaction().getCurrID(), context)), 565, Paint.Align.RIGHT, 16.0F);
                }




                // writeln here shares the line with the amount written just before, then advances.
                builder.writeln(transactionData.getArticle().getName(), 65, Paint.Align.LEFT, 16.0F);

                Integer subArticleID = transactionData.getTransaction().getSubArticleID();
                // A sub-article ID of null or 0 means no sub-article, so no sub line is drawn.
                if(!Utils.isNull(subArticleID) && !subArticleID.equals(0)) {
                    Article article = ArticleDbHelper.get(context).getArticleById(transactionData.getArticle().getID());
                    ArticleSub articleSub = article.getSubArticleById(subArticleID);
                    if(!Utils.isNull(articleSub)) {
                        // Sub-article icon is drawn at x=48, under the article icon, with its name
                        // at 12pt.
                        builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(articleSub, 50, context), 48, 0);
                        builder.writeln(articleSub.getName(), 65, Paint.Align.LEFT, 12.0F);
                    }
                }

                // A non-blank comment is printed in 8pt under the article.
                if(!StringUtils.isNullOrBlank(transactionData.getTransaction().getComment())) {
                    builder.writeln(transactionData.getTransaction().getComment(), 65, Paint.Align.LEFT, 8.0F);
                }

                // The voucher line is filled from a format resource. When the shop is present, it
                // is trimmed and followed by one space so it separates from the next field;
                // otherwise it is empty.
                if(transactionData.getTransaction().isVoucherExists()) {
                    String voucherShop = !Utils.isNull(transactionData.getTransaction().getVoucherShop()) ? transactionData.getTransaction().getVoucherShop().trim()+ StringUtils.ONE_SPACE_STRING : StringUtils.EMPTY_STRING;

                    builder.writeln(context.getString(R.string.voucher_info_format, transactionData.getTransaction().getVoucherNumber(),
                            transactionData.getTransaction().getVoucherDate(), voucherShop,
                            transactionData.getTransaction().getVoucherINN()), 65, Paint.Align.LEFT, 8.0F);
                }

                builder.writeln();

                // childs
                if(transactionData.hasChilds()) {
                    List<TransactionData> childs = transactionData.getChilds();
                    if(!Utils.isNull(childs) && !childs.isEmpty()) {
                        for (TransactionData child : childs) {
                            ArticleSub articleSub = new ArticleSub(0);
                            // Each child's own article is looked up, which may differ from the
                            // parent's.
                            Article article = ArticleDbHelper.get(context).getArticleById(child.getArticle().getID());
                            String subArticleName = StringUtils.EMPTY_STRING;

                            double subArticleAmount = PageContentHelper.getAmountByArticleAmount(child.getTransaction(), accountId, context);

                            // Child rows with a zero amount are left out.
                            if (subArticleAmount == 0.0D) {
                                continue;
                            }

                            if(!Utils.isNull(child.getTransaction().getSubArticleID()) && !child.getTransaction().getSubArticleID().equals(0)) {
                                articleSub = article.getSubArticleById(child.getTransaction().getSubArticleID());
                                if (!Utils.isNull(articleSub)) {
                                    subArticleName = articleSub.getName();
                                }
                            } else {
                                subArticleName = String.format("%s %s", child.getArticle().getName(), context.getString(R.string.article_title_other_suffix));
                            }

                            builder.drawBitmap(EmojiHelper.getBitmapByImageObjectScaleToFitWidth(articleSub, 50, context), 65, 0);
                            builder.drawLine(40, builder.getCurrentY() - 4, 565, builder.getCurrentY() - 4);

                            builder.write(DecimalUtils.formatDecimal(subArticleAmount, CurrencyHelper.getFractionDigitsByAccountID(accountId, context)), 565, Paint.Align.RIGHT, 12.0F);
                            builder.writeln(subArticleName, 90, Paint.Align.LEFT, 12.0F);
                            if (!StringUtils.isNullOrBlank(child.getTransaction().getComment())) {
                                builder.writeln(child.getTransaction().getComment(), 90, Paint.Align.LEFT, 8.0F);
                            }

                            builder.writeln();
                        }
                    }
                }




                // Updated only for printed transactions, so skipped rows never trigger or suppress
                // a date header.
                previousTransactionData = transactionData;
            }


            // Totals are fetched after the loop. The outcome total row appears only when the
            // outcome string is non-blank.
            TotalsHelper.TotalsDataFormatted totalsFormatted = TotalsHelper.getTotalsFormatted(periodContent, accountId, TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context);
            if(!Utils.isNull(totalsFormatted) && !StringUtils.isNullOrBlank(totalsFormatted.getOutcome())) {
                builder.writeln();
                builder.drawLine((int)178.5, builder.getCurrentY(), 565, builder.getCurrentY());
                builder.writeln();

                builder.write(context.getString(R.string.report_total), (int)178.5, Paint.Align.LEFT, 16.0F);
                builder.writeln(totalsFormatted.getOutcome(), 565, Paint.Align.RIGHT, 16.0F);
            }

            addTotalStatistics(builder, periodContent, accountId, context);

            startReportPDFActivity(builder, callerActivity);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage()+"\n"+ Debug.getStackTrace(e));
            MessageUtils.showMessageBox(callerActivity.getString(R.string.no_pdf_title), String.valueOf(e), R.mipmap.ic_error, callerActivity);
        }
    }

    /**
     * Renders the builder into a temp file named report.pdf and opens it with any installed PDF
     * viewer. A null temp file returns silently. IOException and other failures propagate to the
     * caller's catch block.
     */
    private static void startReportPDFActivity(PdfReportBuilder builder, Activity callerActivity) throws IOException {
        File file = FileUtils.getTempFile("report.pdf", callerActivity);
        if(Utils.isNull(file)) {
            return;
        }
        // Rendering happens before the URI is built, so the viewer opens a complete file.
        builder.renderToFile(file);

        // The authority is the package name plus a fixed suffix. It must match the declared
        // FileProvider, or getUriForFile throws IllegalArgumentException, which the callers catch.
        Uri uri = FileProvider.getUriForFile(callerActivity, callerActivity.getPackageName() + ".valnovex.personalaccounting.provider", file);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        // NEW_TASK starts the viewer in its own task. The read grant lets it open the content URI
        // without any file permission.
        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager pm = callerActivity.getPackageManager();
        // Resolving the intent first avoids ActivityNotFoundException; with no viewer installed,
        // the user gets an informational box instead.
        List<ResolveInfo> activities = pm.queryIntentActivities(pdfIntent, 0);
        if (activities.size() == 0) {
            MessageUtils.showMessageBox(R.string.no_pdf_title, R.string.no_pdf_message, R.mipmap.ic_pdf, callerActivity);
        } else {
            callerActivity.startActivity(pdfIntent);
        }
    }
}
