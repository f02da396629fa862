package valnovex.personalaccounting.others;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * What a budget used: the expenses on its articles (and its accounts and tags, when it names
 * any) within one of its periods. The periods follow the start screen's rules (Settings' first
 * day of the week and of the month).
 */
public class BudgetHelper {

    /**
     * The period of the budget's type that contains the date.
     */
    public static PageItemContent getPageItemContentByBudget(Budget budget, Date date, Context context) {
        return PageItemsHolder.get(context).getPageItemByDate(date, budget.getBudgetType().getPeriodType());
    }

    /**
     * The amount used in the budget's period that contains the date.
     */
    public static Long getCurrentBudgetValue(Budget budget, Date date, Context context) {
        return getCurrentBudgetValue(budget, getPageItemContentByBudget(budget, date, context), context);
    }

    /**
     * The sum of the budget's expenses in the period, in minor units of the base currency; the
     * same rows its transaction list shows.
     */
    public static Long getCurrentBudgetValue(Budget budget, PageItemContent pageItemContent, Context context) {
        long used = 0;
        List<Transaction> transactions = getBudgetTransactions(budget, pageItemContent, context);
        if (Utils.isNull(transactions))
            return used;
        for (Transaction transaction : transactions) {
            used += transaction.getAmount();
        }
        return used;
    }

    /**
     * The budget's periods, the oldest first, from the one of its first expense to the current
     * one; only the current one when it has no expense yet.
     */
    public static List<PageItemContent> getBudgetPeriodItems(Budget budget, Context context) {
        List<PageItemContent> items = new ArrayList<>();
        Date now = Calendar.getInstance().getTime();
        List<Transaction> transactions = getBudgetTransactions(budget, null, context);
        Date firstDate = ListUtils.isEmpty(transactions) ? now : ListUtils.getLast(transactions).getPostingDate();
        PageItemContent item = getPageItemContentByBudget(budget, firstDate.before(now) ? firstDate : now, context);
        while (!item.getDateFrom().after(now)) {
            items.add(item);
            item = getPageItemContentByBudget(budget, new Date(item.getDateTo().getTime() + 1), context);
        }
        return items;
    }

    private static List<Transaction> getBudgetTransactions(Budget budget, PageItemContent pageItemContent, Context context) {
        return TransactionDbHelper.get(context).getTransactionsByFilter(pageItemContent, Account.ALL_ACCOUNTS_ID, null, null,
                budget.getArticles(), DbSchema.OUTCOME, budget.getAccountIDs(), null, null, budget.getTagIDs());
    }
}
