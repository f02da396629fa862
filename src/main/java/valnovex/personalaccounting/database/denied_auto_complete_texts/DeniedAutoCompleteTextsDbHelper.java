/*
 * Keeps a set of texts in one table: insert adds a text, delete removes it and isDenied tests
 * whether it is present. A single lazily created instance is shared. Each call fetches the
 * connection anew and skips its work when there is no connection or the text is null.
 */
package valnovex.personalaccounting.database.denied_auto_complete_texts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valnovex.personalaccounting.database.DbSchema.DeniedAutoCompleteTextsTable;
import valnovex.personalaccounting.database.DbSchema.DeniedAutoCompleteTextsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.utils.Utils;

/**
 * The comment texts taken out of the auto-complete suggestions, one row per text. Without a
 * connection (database being copied) reads return false and writes do nothing.
 */
public class DeniedAutoCompleteTextsDbHelper {

    /**
     * Set by the first get call and reused afterwards.
     */
    private static DeniedAutoCompleteTextsDbHelper sDeniedAutoCompleteTextsDbHelper;

    private final Context mContext;

    private DeniedAutoCompleteTextsDbHelper(Context context) {
        // The application context is kept so the static instance holds no Activity.
        mContext = context.getApplicationContext();
    }

    public static DeniedAutoCompleteTextsDbHelper get(Context context) {
        if (Utils.isNull(sDeniedAutoCompleteTextsDbHelper)) {
            sDeniedAutoCompleteTextsDbHelper = new DeniedAutoCompleteTextsDbHelper(context);
        }
        return sDeniedAutoCompleteTextsDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched per call and never cached, since it may be null at some moments.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * Denies the text; a text already denied stays as it is.
     */
    public void insert(String text) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, text)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.AUTO_COMPLETE_TEXT, text);
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and the call
        // returns -1 instead of throwing. Whether a duplicate is skipped depends on the table
        // having a unique constraint on the text column.
        db.insertWithOnConflict(DeniedAutoCompleteTextsTable.NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Allows the text again.
     */
    public void delete(String text) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, text)) {
            return;
        }
        // Removes every row equal to the text. A text that is not denied matches nothing, and the
        // call has no effect.
        db.delete(DeniedAutoCompleteTextsTable.NAME, Cols.AUTO_COMPLETE_TEXT + " = ?", new String[]{text});
    }

    /**
     * True when the text is denied.
     */
    public boolean isDenied(String text) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, text)) {
            return false;
        }
        // Only the text column is selected, since just the existence of a row matters.
        Cursor cursor = db.query(DeniedAutoCompleteTextsTable.NAME, new String[]{Cols.AUTO_COMPLETE_TEXT},
                Cols.AUTO_COMPLETE_TEXT + " = ?", new String[]{text}, null, null, null);
        try {
            // moveToFirst is true when at least one row matched.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
