/*
 * Serves account rows and balances from a single instance per process. The instance holds only the
 * application context and asks DbSchemaHelper for the current connection on every call. Reads map
 * rows through AccountCursorWrapper, and insert and update share putStateValues for the flag and
 * group columns. Balances are computed in SQL by getSum, which adds income and subtracts outcome
 * over transactions not deleted. getAllAccounts reuses getBalance when sorting by amount.
 */
package valnovex.personalaccounting.database.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.AccountsTable;
import valnovex.personalaccounting.database.DbSchema.AccountsTable.Cols;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Accounts table. While the database file is being copied there is no
 * connection: reads return null and writes do nothing.
 */
public class AccountDbHelper {

    private static AccountDbHelper sAccountDbHelper;

    private final Context mContext;

    private AccountDbHelper(Context context) {
        // The application context outlives any activity, so the static instance keeps no activity
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Forgets the helper, so that the next get starts afresh on a replaced database.
     */
    public static void clear() {
        sAccountDbHelper = null;
    }

    public static AccountDbHelper get(Context context) {
        if (Utils.isNull(sAccountDbHelper)) {
            sAccountDbHelper = new AccountDbHelper(context);
        }
        return sAccountDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched on each call rather than kept, so a replaced database is picked up and a null
        // connection reaches each caller's null check.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    public Account getAccountById(Integer id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        AccountCursorWrapper cursor = new AccountCursorWrapper(db.query(AccountsTable.NAME, null,
                Cols.ID + " = ?", new String[]{id.toString()}, null, null, null));
        try {
            return cursor.moveToFirst() ? cursor.getAccount() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The accounts that are neither deleted nor groups, by id.
     */
    public List<Account> getRegularAccounts() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<Account> items = new ArrayList<>();
        // NULL in deleted or group_account_type counts as active and regular, matching how the
        // cursor reads a NULL type.
        AccountCursorWrapper cursor = new AccountCursorWrapper(db.query(AccountsTable.NAME, null,
                "(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?) and (" + Cols.GROUP_ACCOUNT_TYPE + " is null or " + Cols.GROUP_ACCOUNT_TYPE + " = ?)",
                new String[]{DbSchema.ACTIVE.toString(), DbSchema.ACCOUNT_TYPE_REGULAR.toString()},
                null, null, Cols.ID));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getAccount());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The all-accounts entry: id Account.ALL_ACCOUNTS_ID, in the base currency. It is not stored.
     */
    public Account getAllAccountsTemplate() {
        Account account = new Account(Account.ALL_ACCOUNTS_ID);
        account.setName(mContext.getString(R.string.all_accounts));
        account.setCurrID(FinanceHelper.getBaseCurrencyId(mContext));
        account.setImageResourceId("ic_accounts");
        return account;
    }

    /**
     * Writes the fields the model holds and stamps the row with the current time.
     */
    public void update(Account account) {
        SQLiteDatabase db = getDatabase();
        // Without an id there is no row to match, so nothing is written.
        if (Utils.isNullVarArgs(db, account) || Utils.isNull(account.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, account.getName());
        values.put(Cols.CURR_ID, account.getCurrID());
        values.put(Cols.IMAGE_RESOURCE_ID, account.getImageResourceId());
        values.put(Cols.IMAGE_TYPE, account.getImageType());
        values.put(Cols.IMAGE_EMOJI_TEXT, account.getImageEmojiText());
        // spool is not among these columns, so editing an account keeps its place in the manual
        // order.
        putStateValues(values, account);
        // Each update moves the account in the time-stamp sort modes of getAllAccounts.
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        db.update(AccountsTable.NAME, values, Cols.ID + " = ?", new String[]{account.getID().toString()});
    }

    private void putStateValues(ContentValues values, Account account) {
        values.put(Cols.DELETED, account.getDeleted());
        values.put(Cols.FICTIVE, account.getFictive());
        values.put(Cols.HIDDEN, account.getHidden());
        values.put(Cols.GROUP_ACCOUNT_TYPE, account.getGroupAccountType());
        // A null list is written as NULL; otherwise as a JSON array such as [3,7], the form
        // AccountCursorWrapper reads back.
        values.put(Cols.GROUP_ACCOUNTS, Utils.isNull(account.getGroupAccountIDs()) ? null
                : AppGson.get().getGson().toJson(account.getGroupAccountIDs(), new TypeToken<ArrayList<Integer>>() {}.getType()));
    }

    /**
     * Stores a new account at the end of the manual order and returns its new id; -1 when nothing
     * was inserted.
     */
    public long insert(Account account) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, account)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, account.getName());
        values.put(Cols.CURR_ID, account.getCurrID());
        values.put(Cols.IMAGE_RESOURCE_ID, account.getImageResourceId());
        values.put(Cols.IMAGE_TYPE, account.getImageType());
        values.put(Cols.IMAGE_EMOJI_TEXT, account.getImageEmojiText());
        putStateValues(values, account);
        // coalesce turns the NULL max of an empty table into 0, so the first account gets spool 1.
        // With spools 1 to 4 present, the next gets 5.
        SQLiteStatement spool = db.compileStatement("select coalesce(max(" + Cols.SPOOL + "), 0) + 1 from " + AccountsTable.NAME);
        values.put(Cols.SPOOL, spool.simpleQueryForLong());
        spool.close();
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        // No id is put, so SQLite assigns the rowid and insert returns it, or -1 on an insert
        // error.
        return db.insert(AccountsTable.NAME, null, values);
    }

    /**
     * The accounts and groups that are not deleted (the hidden ones only with withHidden), in the
     * accounts' sort mode of the settings.
     */
    public List<Account> getAllAccounts(boolean withHidden) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        String where = "(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)";
        List<String> args = new ArrayList<>();
        args.add(DbSchema.ACTIVE.toString());
        if (!withHidden) {
            where += " and (" + Cols.HIDDEN + " is null or " + Cols.HIDDEN + " = ?)";
            args.add(DbSchema.NOT_HIDDEN.toString());
        }
        Settings.ListSortModes sortMode = Settings.get(mContext).getSortMode(Settings.KEY_MAP_ACCOUNTS_SORT_MODE);
        String orderBy;
        switch (sortMode) {
            case SORT_TIMESTAMP:
                // In ascending order, rows without a time stamp sort first as 0; in descending
                // order they sort last. id breaks ties so the order stays the same between calls.
                orderBy = "coalesce(" + Cols.TIME_STAMP + ", 0), " + Cols.ID;
                break;
            case SORT_TIMESTAMP_DESC:
                orderBy = "coalesce(" + Cols.TIME_STAMP + ", 0) desc, " + Cols.ID + " desc";
                break;
            case SORT_TITLE:
                // NOCASE folds only ASCII letters, so "bank" and "Bank" sort together; id breaks
                // ties.
                orderBy = Cols.NAME + " collate nocase, " + Cols.ID;
                break;
            case SORT_TITLE_DESC:
                orderBy = Cols.NAME + " collate nocase desc, " + Cols.ID + " desc";
                break;
            default:
                // Any other mode, the two amount modes included, loads in manual order. The amount
                // modes are then re-sorted below.
                orderBy = Cols.SPOOL + ", " + Cols.ID;
        }
        List<Account> items = new ArrayList<>();
        AccountCursorWrapper cursor = new AccountCursorWrapper(db.query(AccountsTable.NAME, null, where,
                args.toArray(new String[0]), null, null, orderBy));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getAccount());
            }
        } finally {
            cursor.close();
        }
        // The amount modes compare the balances in the base currency.
        if (Settings.ListSortModes.SORT_AMOUNT.equals(sortMode) || Settings.ListSortModes.SORT_AMOUNT_DESC.equals(sortMode)) {
            // Each comparison calls getBalance twice, and each call queries the database.
            // Collections.sort is stable, so equal balances keep the manual order; reversing for
            // the descending mode puts them in reverse manual order.
            Collections.sort(items, (first, second) -> Long.compare(getBalance(first.getID()), getBalance(second.getID())));
            if (Settings.ListSortModes.SORT_AMOUNT_DESC.equals(sortMode))
                Collections.reverse(items);
        }
        return items;
    }

    /**
     * The all-accounts entry, then getAllAccounts(withHidden).
     */
    public List<Account> getAllAccountsWithALLItem(boolean withHidden) {
        List<Account> accounts = getAllAccounts(withHidden);
        if (Utils.isNull(accounts)) {
            return null;
        }
        // Added after loading and sorting, so the all-accounts entry always leads the list and
        // never takes part in the amount sort.
        accounts.add(0, getAllAccountsTemplate());
        return accounts;
    }

    /**
     * Stores the list's order as the manual (drag-and-drop) order.
     */
    public void updateManualOrder(List<Account> accounts) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, accounts)) {
            return;
        }
        // Positions start at 1, matching the max + 1 numbering of insert.
        for (int i = 0; i < accounts.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(Cols.SPOOL, i + 1);
            db.update(AccountsTable.NAME, values, Cols.ID + " = ?", new String[]{String.valueOf(accounts.get(i).getID())});
        }
    }

    /**
     * The balance in minor units of the account's currency: its income minus its outcome, deleted
     * transactions left out. A group's currency is the base one: its balance is the sum of its
     * members' balances in the base currency.
     */
    public long getBalanceOriginal(Integer accountId) {
        Account account = getAccountById(accountId);
        if (Utils.isNull(account)) {
            return 0;
        }
        if (DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType())) {
            return getBalance(accountId);
        }
        // When the account's currency is the base one, amount is already in that currency, so it
        // is summed instead of amount_original.
        boolean inBase = Utils.isEquals(account.getCurrID(), FinanceHelper.getBaseCurrencyId(mContext));
        return getSum(inBase ? TransactionsTable.Cols.AMOUNT : TransactionsTable.Cols.AMOUNT_ORIGINAL,
                TransactionsTable.Cols.ACCOUNT_ID + " = ?", accountId);
    }

    /**
     * The balance in minor units of the base currency; of a group, the sum of its members'.
     */
    public long getBalance(Integer accountId) {
        Account account = getAccountById(accountId);
        if (Utils.isNull(account)) {
            return 0;
        }
        if (DbSchema.ACCOUNT_TYPE_GROUP.equals(account.getGroupAccountType())) {
            long sum = 0;
            // A group without a member list has balance 0. Each member is summed on its own id, so
            // a member that is itself a group adds only the transactions filed under its own id,
            // not its members'.
            if (!Utils.isNull(account.getGroupAccountIDs())) {
                for (Integer memberId : account.getGroupAccountIDs()) {
                    sum += getSum(TransactionsTable.Cols.AMOUNT, TransactionsTable.Cols.ACCOUNT_ID + " = ?", memberId);
                }
            }
            return sum;
        }
        return getSum(TransactionsTable.Cols.AMOUNT, TransactionsTable.Cols.ACCOUNT_ID + " = ?", accountId);
    }

    /**
     * The balance of all accounts but the fictive ones, in minor units of the base currency.
     */
    public long getBalanceAll() {
        // DbSchema.FICTIVE travels as getSum's account argument and fills the subquery's one
        // placeholder. A NULL fictive value counts as non-fictive.
        return getSum(TransactionsTable.Cols.AMOUNT, TransactionsTable.Cols.ACCOUNT_ID + " in (select " + Cols.ID + " from " + AccountsTable.NAME +
                " where " + Cols.FICTIVE + " is null or " + Cols.FICTIVE + " <> ?)", DbSchema.FICTIVE);
    }

    /**
     * accountCondition must hold exactly one placeholder, which gets accountArg as the fourth
     * binding after the income, outcome and deleted codes. amountColumn is spliced into the SQL
     * text and comes from TransactionsTable.Cols.
     */
    private long getSum(String amountColumn, String accountCondition, Integer accountArg) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, accountArg)) {
            return 0;
        }
        // Per row, INCOME adds the amount, OUTCOME subtracts it and any other direction adds 0, so
        // income 1000 and outcome 250 give 750. coalesce turns "no matching rows" into 0 instead
        // of NULL. Rows whose deleted is NULL still count.
        SQLiteStatement statement = db.compileStatement("select coalesce(sum(case " + TransactionsTable.Cols.DIRECTION +
                " when ? then " + amountColumn + " when ? then -" + amountColumn + " else 0 end), 0) from " + TransactionsTable.NAME +
                " where (" + TransactionsTable.Cols.DELETED + " is null or " + TransactionsTable.Cols.DELETED + " <> ?) and " + accountCondition);
        statement.bindLong(1, DbSchema.INCOME);
        statement.bindLong(2, DbSchema.OUTCOME);
        statement.bindLong(3, DbSchema.DELETED);
        statement.bindLong(4, accountArg);
        long sum = statement.simpleQueryForLong();
        statement.close();
        return sum;
    }
    /**
     * The account not deleted with exactly this name, or null.
     */
    public Account getAccountByName(String name) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, name)) {
            return null;
        }
        // The name is compared with SQLite's default binary collation, so case must match. When
        // several rows match, ordering by id makes the lowest id win.
        AccountCursorWrapper cursor = new AccountCursorWrapper(db.query(AccountsTable.NAME, null,
                Cols.NAME + " = ? and (" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)",
                new String[]{name, DbSchema.ACTIVE.toString()}, null, null, Cols.ID));
        try {
            return cursor.moveToFirst() ? cursor.getAccount() : null;
        } finally {
            cursor.close();
        }
    }
}
