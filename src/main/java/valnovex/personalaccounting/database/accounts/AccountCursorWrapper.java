/*
 * Builds an Account model from the row at the cursor's current position. Each column is read
 * through the null-aware getters of DbCursorWrapper, so a NULL or absent column passes null to its
 * setter. The caller moves the cursor first, as AccountDbHelper does with moveToFirst or
 * moveToNext.
 */
package valnovex.personalaccounting.database.accounts;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.AccountsTable.Cols;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.utils.Utils;

public class AccountCursorWrapper extends DbCursorWrapper {

    public AccountCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Account getAccount() {
        Account account = new Account(getInteger(Cols.ID));
        account.setName(getStringValue(Cols.NAME));
        account.setCurrID(getStringValue(Cols.CURR_ID));
        account.setImageResourceId(getStringValue(Cols.IMAGE_RESOURCE_ID));
        account.setImageType(getInteger(Cols.IMAGE_TYPE));
        account.setImageEmojiText(getStringValue(Cols.IMAGE_EMOJI_TEXT));
        account.setDeleted(getInteger(Cols.DELETED));
        account.setFictive(getInteger(Cols.FICTIVE));
        account.setHidden(getInteger(Cols.HIDDEN));
        Integer groupAccountType = getInteger(Cols.GROUP_ACCOUNT_TYPE);
        // A NULL or absent group_account_type is read as ACCOUNT_TYPE_REGULAR, so the model never
        // gets null here and equals checks on it hold.
        account.setGroupAccountType(Utils.isNull(groupAccountType) ? DbSchema.ACCOUNT_TYPE_REGULAR : groupAccountType);
        // group_accounts holds the member ids as a JSON list.
        String groupAccounts = getStringValue(Cols.GROUP_ACCOUNTS);
        // When the column is NULL the setter is not called, so the model keeps whatever list the
        // Account constructor gave it.
        if (!Utils.isNull(groupAccounts))
            account.setGroupAccountIDs(AppGson.get().getGson().fromJson(groupAccounts, new TypeToken<ArrayList<Integer>>() {}.getType()));
        return account;
    }
}
