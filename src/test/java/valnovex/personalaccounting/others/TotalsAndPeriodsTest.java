/*
 * Tests the period and total rules on seeded transactions. Dates are built with the default time
 * zone's Calendar. Amounts are stored in hundredths, so an inserted 5000 reads as "50.00". Two
 * helpers call BudgetHelper with a period or with a date. TotalsHelper is called for one account,
 * for all accounts and for a group over the same period, and the five figures it returns are
 * compared as one joined string.
 */
package valnovex.personalaccounting.others;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.TransactionListActivityTest;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Transaction;

/**
 * The rules the start screen's totals and the budgets rest on: periods start on Settings' first
 * day of the month; transfer sides count as their accounts' income and outcome; fictive
 * accounts stay out of the all-accounts totals.
 */
public class TotalsAndPeriodsTest extends AppTestBase {

    /** Noon of that day. */
    private static Date date(int year, int month, int day) {
        // Adds 12 × 3,600,000 = 43,200,000 ms to midnight, so the date sits well inside its day
        // and never on a period boundary.
        return new Date(dayStart(year, month, day) + 12 * 3600_000L);
    }

    private static long dayStart(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields that getInstance() filled with the current time; without
        // it the result would not be midnight.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aMonthlyBudgetsPeriodStartsOnTheFirstDayOfMonthOfSettings() {
        // With day 10 as the first day, a monthly period runs from the 10th to just before the
        // next month's 10th.
        Settings.get(context()).setFirstDayOfMonth(10);
        Budget budget = new Budget(null);
        budget.setArticles(List.of(new ArticleSubArticleFilter(14)));
        // Expected outcome: 1000 on March 9 falls in the Feb 10–Mar 9 period, 2000 on March 10
        // starts the next period, and 4000 on article 15 is left out by the budget's article-14
        // filter.
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 1000, date(2024, Calendar.MARCH, 9), null);
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 14, null, 2000, date(2024, Calendar.MARCH, 10), null);
        TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 15, null, 4000, date(2024, Calendar.MARCH, 10), null);

        // March 5 is before the 10th, so the period holding it starts on February 10.
        PageItemContent february = BudgetHelper.getPageItemContentByBudget(budget, date(2024, Calendar.MARCH, 5), context());
        assertEquals(dayStart(2024, Calendar.FEBRUARY, 10), february.getDateFrom().getTime());
        // The period ends 1 ms before the next period's start, so midnight of March 10 belongs
        // only to the next period.
        assertEquals(dayStart(2024, Calendar.MARCH, 10) - 1, february.getDateTo().getTime());
        assertEquals(Long.valueOf(1000), BudgetHelper.getCurrentBudgetValue(budget, february, context()));
        // The date overload finds the period itself: March 10 opens Mar 10–Apr 9, which holds only
        // the 2000.
        assertEquals(Long.valueOf(2000), BudgetHelper.getCurrentBudgetValue(budget, date(2024, Calendar.MARCH, 10), context()));
    }

    @Test
    public void transferSidesCountForTheirAccountsAndFictiveAccountsStayOutOfAllAccounts() {
        Account fictive = AccountDbHelper.get(context()).getAccountById(2);
        // Marks account 2 as fictive and saves it, so the all-accounts total is expected to leave
        // it out.
        fictive.setFictive(DbSchema.FICTIVE);
        AccountDbHelper.get(context()).update(fictive);
        Date now = new Date();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Last year's 5000 lies before the current period and becomes the opening balance,
        // "50.00".
        TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 36, null, 5000, lastYear.getTime(), null);
        TransactionListActivityTest.insert(context(), DbSchema.INCOME, 1, 29, null, 50000, now, null);
        // a transfer of 100.00 from account 1 to the fictive account 2
        long from = TransactionListActivityTest.insert(context(), DbSchema.OUTCOME, 1, 2, null, 10000, now, null);
        // The incoming side of the transfer is built by hand and linked to the outgoing row by its
        // parent id. It has the same amount, 10000, on the fictive account.
        Transaction to = new Transaction();
        to.setDirection(DbSchema.INCOME);
        to.setAccountID(2);
        to.setArticleID(1);
        to.setCurrID(fictive.getCurrID());
        to.setPostingDate(now);
        to.setAmount(10000);
        to.setAmountOriginal(10000);
        to.setParentTransactionID(from);
        TransactionDbHelper.get(context()).insert(to);

        PageItemContent period = PageItemsHolder.get(context()).getPageItemByDate(now);
        TotalsHelper.TotalsDataFormatted account1 = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(), 1,
                TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        // Account 1: opening 50.00, income 500.00, transfer out 100.00, balance 500 − 100 =
        // 400.00, closing 50 + 400 = 450.00.
        assertEquals("50.00|500.00|100.00|400.00|450.00", totals(account1));
        TotalsHelper.TotalsDataFormatted account2 = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(), 2,
                TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        // Account 2 holds only the transfer's incoming 100.00 and no opening balance.
        assertEquals("0.00|100.00|0.00|100.00|100.00", totals(account2));
        TotalsHelper.TotalsDataFormatted all = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(), Account.ALL_ACCOUNTS_ID,
                TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        // All accounts equals account 1 alone: the fictive account's 100.00 income is absent,
        // while account 1's outgoing 100.00 still counts.
        assertEquals("50.00|500.00|100.00|400.00|450.00", totals(all));

        // a group counts its members, the fictive one too
        Account group = new Account();
        group.setName("Both");
        group.setCurrID(fictive.getCurrID());
        group.setGroupAccountType(DbSchema.ACCOUNT_TYPE_GROUP);
        group.setGroupAccountIDs(java.util.List.of(1, 2));
        // insert returns a long id, cast to int for the totals call.
        int groupId = (int) AccountDbHelper.get(context()).insert(group);
        TotalsHelper.TotalsDataFormatted both = TotalsHelper.getTotalsFormatted(period.getDateFrom(), period.getDateTo(), groupId,
                TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        // The group adds both members: income 500 + 100 = 600.00, balance 600 − 100 = 500.00,
        // closing 50 + 500 = 550.00.
        assertEquals("50.00|600.00|100.00|500.00|550.00", totals(both));
    }

    private static String totals(TotalsHelper.TotalsDataFormatted totals) {
        // Fixed order: opening, income, outcome, balance, closing, so a single string comparison
        // checks all five figures.
        return totals.getInStock() + "|" + totals.getIncome() + "|" + totals.getOutcome() + "|" + totals.getBalance() + "|" + totals.getOutStock();
    }
}
