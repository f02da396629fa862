/*
 * Loads and saves the app's user row, which holds the PIN, the secret question and answer, and
 * their attempt counters, through one shared instance that fetches the operation database from
 * DbSchemaHelper on each call. getCurrentUser reads the row with the lowest id through
 * UserCursorWrapper, which fills NULL counters with defaults, and update writes those fields back
 * to the row with the user's id.
 */
package valnovex.personalaccounting.database.users;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import valnovex.personalaccounting.database.DbSchema.UsersTable;
import valnovex.personalaccounting.database.DbSchema.UsersTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.User;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Users table. The app has one user, seeded with id 1.
 * Without a connection reads return null and writes do nothing.
 */
public class UserDbHelper {

    /**
     * Created on the first get call and then kept for the life of the process.
     */
    private static UserDbHelper sUserDbHelper;

    private final Context mContext;

    private UserDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static UserDbHelper get(Context context) {
        if (Utils.isNull(sUserDbHelper)) {
            sUserDbHelper = new UserDbHelper(context);
        }
        return sUserDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The user with the lowest id, or null when there is none.
     */
    public User getCurrentUser() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        // Ordered by id with limit 1, so even a table with several rows yields a single user.
        UserCursorWrapper cursor = new UserCursorWrapper(db.query(UsersTable.NAME, null, null, null, null, null, Cols.ID, "1"));
        try {
            return cursor.moveToFirst() ? cursor.getUser() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every field is overwritten, including null ones, so a caller should change a user read by
     * getCurrentUser and pass it back; the id itself is only used to find the row.
     */
    public void update(User user) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, user) || Utils.isNull(user.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.PIN, user.getPin());
        values.put(Cols.PIN_ATTEMPTS, user.getPinAttempts());
        values.put(Cols.SECRET_QUESTION_ID, user.getSecretQuestionID());
        values.put(Cols.SECRET_ANSWER, user.getSecretAnswer());
        values.put(Cols.SECRET_ATTEMPTS, user.getSecretAttempts());
        // Stored as epoch milliseconds; a null time clears the last failure.
        values.put(Cols.SECRET_LAST_FAILED_TIME_STAMP, Utils.isNull(user.getSecretLastFailedTimeStamp()) ? null : user.getSecretLastFailedTimeStamp().getTime());
        db.update(UsersTable.NAME, values, Cols.ID + " = ?", new String[]{user.getID().toString()});
    }
}
