package valnovex.personalaccounting.others;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.utils.Utils;

/**
 * Totals of an account (or of all accounts) over a period: in-stock, income, outcome, balance
 * and out-stock, formatted for display.
 */
public class TotalsHelper {

    /**
     * Passed by the callers that show the totals; the totals are always read from the database.
     */
    public static final int ARTICLE_AMOUNTS_NEED_RE_CALC = 1;

    /**
     * The totals of the period from dateFrom to dateTo (both included). In-stock is the balance
     * before dateFrom; the balance is income minus outcome; out-stock is in-stock plus balance.
     * A single account counts in its own currency (amount_original; amount when it is in the base
     * currency). Account.ALL_ACCOUNTS_ID counts all accounts but the fictive ones, in the base
     * currency (amount); a group counts its member accounts in the base currency (amount).
     * Deleted transactions are left out; the two sides of a transfer count as
     * the income and the outcome of their accounts. Returns null when the account is not found
     * or there is no database connection.
     */
    public static TotalsDataFormatted getTotalsFormatted(Date dateFrom, Date dateTo, Integer accountId, int articleAmountsReCalc, Context context) {
        if (Utils.isNullVarArgs(dateFrom, dateTo, accountId, context)) {
            return null;
        }
        SQLiteDatabase db = DbSchemaHelper.get(context).getOperationDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        String baseCurrencyId = FinanceHelper.getBaseCurrencyId(context);
        String currencyId;
        String amountColumn;
        String accountCondition;
        long accountArg;
        Account account = null;
        if (Account.ALL_ACCOUNTS_ID.equals(accountId)) {
            currencyId = baseCurrencyId;
            amountColumn = Cols.AMOUNT;
            accountCondition = Cols.ACCOUNT_ID + " in (select " + DbSchema.AccountsTable.Cols.ID + " from " + DbSchema.AccountsTable.NAME +
                    " where " + DbSchema.AccountsTable.Cols.FICTIVE + " is null or " + DbSchema.AccountsTable.Cols.FICTIVE + " <> ?)";
            accountArg = DbSchema.FICTIVE;
        } else {
            account = AccountDbHelper.get(context).getAccountById(accountId);
            if (Utils.isNull(account)) {
                return null;
            }
            currencyId = account.getCurrID();
            amountColumn = Utils.isEquals(currencyId, baseCurrencyId) ? Cols.AMOUNT : Cols.AMOUNT_ORIGINAL;
            accountCondition = Cols.ACCOUNT_ID + " = ?";
            accountArg = accountId;
        }
        long[] sums;
        if (!Utils.isNull(account) && DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType())) {
            // A group counts its member accounts, in the group's (base) currency.
            sums = new long[3];
            if (!Utils.isNull(account.getGroupAccountIDs())) {
                for (Integer memberId : account.getGroupAccountIDs()) {
                    long[] member = getSums(db, Cols.AMOUNT, accountCondition, memberId, dateFrom, dateTo);
                    for (int i = 0; i < sums.length; i++)
                        sums[i] += member[i];
                }
            }
        } else {
            sums = getSums(db, amountColumn, accountCondition, accountArg, dateFrom, dateTo);
        }
        return new TotalsDataFormatted(currencyId, sums[0], sums[1], sums[2], CurrencyHelper.getFractionDigits(currencyId, context));
    }

    /**
     * In-stock before dateFrom, then income and outcome from dateFrom to dateTo, of the accounts
     * the condition selects.
     */
    private static long[] getSums(SQLiteDatabase db, String amountColumn, String accountCondition, long accountArg, Date dateFrom, Date dateTo) {
        String from = " from " + DbSchema.TransactionsTable.NAME +
                " where (" + Cols.DELETED + " is null or " + Cols.DELETED + " <> ?) and " + accountCondition;

        SQLiteStatement inStockStatement = db.compileStatement("select coalesce(sum(case " + Cols.DIRECTION +
                " when ? then " + amountColumn + " when ? then -" + amountColumn + " else 0 end), 0)" + from +
                " and " + Cols.POSTING_DATE + " < ?");
        inStockStatement.bindLong(1, DbSchema.INCOME);
        inStockStatement.bindLong(2, DbSchema.OUTCOME);
        inStockStatement.bindLong(3, DbSchema.DELETED);
        inStockStatement.bindLong(4, accountArg);
        inStockStatement.bindLong(5, dateFrom.getTime());
        long inStock = inStockStatement.simpleQueryForLong();
        inStockStatement.close();

        long income = getPeriodSum(db, amountColumn, from, DbSchema.INCOME, accountArg, dateFrom, dateTo);
        long outcome = getPeriodSum(db, amountColumn, from, DbSchema.OUTCOME, accountArg, dateFrom, dateTo);

        return new long[]{inStock, income, outcome};
    }

    private static long getPeriodSum(SQLiteDatabase db, String amountColumn, String from, Integer direction, long accountArg, Date dateFrom, Date dateTo) {
        SQLiteStatement statement = db.compileStatement("select coalesce(sum(" + amountColumn + "), 0)" + from +
                " and " + Cols.DIRECTION + " = ? and " + Cols.POSTING_DATE + " >= ? and " + Cols.POSTING_DATE + " <= ?");
        statement.bindLong(1, DbSchema.DELETED);
        statement.bindLong(2, accountArg);
        statement.bindLong(3, direction);
        statement.bindLong(4, dateFrom.getTime());
        statement.bindLong(5, dateTo.getTime());
        long sum = statement.simpleQueryForLong();
        statement.close();
        return sum;
    }

    /**
     * Totals in minor units of the currency, with their display texts. The texts carry the
     * currency's fraction digits; the rounded texts are whole numbers.
     */
    public static class TotalsDataFormatted {

        private final String mCurrency;
        private final long mInStock;
        private final long mIncome;
        private final long mOutcome;
        private final int mFractionDigits;

        public TotalsDataFormatted(String currency, long inStock, long income, long outcome, int fractionDigits) {
            mCurrency = currency;
            mInStock = inStock;
            mIncome = income;
            mOutcome = outcome;
            mFractionDigits = fractionDigits;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public String getInStock() {
            return format(mInStock);
        }
        public String getIncome() {
            return format(mIncome);
        }
        public String getOutcome() {
            return format(mOutcome);
        }
        public String getBalance() {
            return format(mIncome - mOutcome);
        }
        public String getOutStock() {
            return format(mInStock + mIncome - mOutcome);
        }

        public String getInStockRounded() {
            return formatRounded(mInStock);
        }
        public String getIncomeRounded() {
            return formatRounded(mIncome);
        }
        public String getOutcomeRounded() {
            return formatRounded(mOutcome);
        }
        public String getBalanceRounded() {
            return formatRounded(mIncome - mOutcome);
        }
        public String getOutStockRounded() {
            return formatRounded(mInStock + mIncome - mOutcome);
        }

        public double getIncomeAmount() {
            return toAmount(mIncome);
        }
        public double getOutcomeAmount() {
            return toAmount(mOutcome);
        }
        public double getBalanceAmount() {
            return toAmount(mIncome - mOutcome);
        }
        public double getOutStockAmount() {
            return toAmount(mInStock + mIncome - mOutcome);
        }

        private double toAmount(long minorUnits) {
            return minorUnits / Math.pow(10, mFractionDigits);
        }

        private String format(long minorUnits) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(mFractionDigits);
            numberFormat.setMaximumFractionDigits(mFractionDigits);
            return numberFormat.format(toAmount(minorUnits));
        }

        private String formatRounded(long minorUnits) {
            NumberFormat numberFormat = NumberFormat.getIntegerInstance();
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
            return numberFormat.format(toAmount(minorUnits));
        }
    }
}
