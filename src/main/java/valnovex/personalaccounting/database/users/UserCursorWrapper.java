package valnovex.personalaccounting.database.users;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.UsersTable.Cols;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.utils.Utils;

public class UserCursorWrapper extends DbCursorWrapper {

    public UserCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The Users row of a fresh install has no column defaults, so NULL values read as the
     * defaults that upgrade_4 and upgrade_5 give: PIN_ATTEMPTS_COUNT tries and question 1.
     */
    public User getUser() {
        User user = new User(getInteger(Cols.ID));
        user.setPin(getStringValue(Cols.PIN));
        user.setPinAttempts(Utils.coalesce(getInteger(Cols.PIN_ATTEMPTS), DbSchema.PIN_ATTEMPTS_COUNT));
        user.setSecretQuestionID(Utils.coalesce(getInteger(Cols.SECRET_QUESTION_ID), 1));
        user.setSecretAnswer(getStringValue(Cols.SECRET_ANSWER));
        user.setSecretAttempts(Utils.coalesce(getInteger(Cols.SECRET_ATTEMPTS), DbSchema.PIN_ATTEMPTS_COUNT));
        user.setSecretLastFailedTimeStamp(getDate(Cols.SECRET_LAST_FAILED_TIME_STAMP));
        return user;
    }
}
