package valnovex.personalaccounting.database.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.AccountsTable;
import valnovex.personalaccounting.database.DbSchema.AccountsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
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
        mContext = context.getApplicationContext();
    }

    public static AccountDbHelper get(Context context) {
        if (Utils.isNull(sAccountDbHelper)) {
            sAccountDbHelper = new AccountDbHelper(context);
        }
        return sAccountDbHelper;
    }

    private SQLiteDatabase getDatabase() {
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
        if (Utils.isNullVarArgs(db, account) || Utils.isNull(account.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, account.getName());
        values.put(Cols.CURR_ID, account.getCurrID());
        values.put(Cols.IMAGE_RESOURCE_ID, account.getImageResourceId());
        values.put(Cols.IMAGE_TYPE, account.getImageType());
        values.put(Cols.IMAGE_EMOJI_TEXT, account.getImageEmojiText());
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        db.update(AccountsTable.NAME, values, Cols.ID + " = ?", new String[]{account.getID().toString()});
    }
}
