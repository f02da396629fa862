package valnovex.personalaccounting.database.accounts;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.AccountsTable.Cols;
import valnovex.personalaccounting.model.Account;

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
        return account;
    }
}
