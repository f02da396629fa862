/*
 * Stores one settings row holding a base currency id, through a single lazily created shared
 * instance. Each call fetches the connection anew and skips its work when there is none.
 * getSettings maps the first row to a DbSettings, update rewrites the base currency of the row
 * with the model's id, and insert adds a row with both columns. Because update changes nothing
 * until a row with that id exists, insert has to run first.
 */
package valnovex.personalaccounting.database.dbsettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valnovex.personalaccounting.database.DbSchema.SettingsTable;
import valnovex.personalaccounting.database.DbSchema.SettingsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.DbSettings;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Settings table, which holds one row (id "Settings") with the base
 * currency. Without a connection reads return null and writes do nothing.
 */
public class DbSettingsDbHelper {

    /**
     * Created by the first get call and kept for the life of the process.
     */
    private static DbSettingsDbHelper sDbSettingsDbHelper;

    private final Context mContext;

    private DbSettingsDbHelper(Context context) {
        // Only the application context is kept, so the static instance holds no Activity.
        mContext = context.getApplicationContext();
    }

    public static DbSettingsDbHelper get(Context context) {
        if (Utils.isNull(sDbSettingsDbHelper)) {
            // The first caller's context is the one kept; contexts passed by later callers are
            // ignored.
            sDbSettingsDbHelper = new DbSettingsDbHelper(context);
        }
        return sDbSettingsDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Looked up on every call rather than cached, because the connection can be null at one
        // moment and present at the next.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The first row, or null when the table is empty.
     */
    public DbSettings getSettings() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        // The limit "1" stops after one row. With no order given, SQLite decides which row comes
        // first when there are several.
        Cursor cursor = db.query(SettingsTable.NAME, null, null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DbSettings settings = new DbSettings(cursor.getString(cursor.getColumnIndex(Cols.ID)));
            settings.setBaseCurrID(cursor.getString(cursor.getColumnIndex(Cols.BASE_CURR_ID)));
            return settings;
        } finally {
            cursor.close();
        }
    }

    public void update(DbSettings settings) {
        SQLiteDatabase db = getDatabase();
        // The id is the key of the where clause, so a null id returns before any write.
        if (Utils.isNullVarArgs(db, settings) || Utils.isNull(settings.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.BASE_CURR_ID, settings.getBaseCurrID());
        // Only the base currency column is set. When no row has the id, zero rows change and that
        // count is dropped.
        db.update(SettingsTable.NAME, values, Cols.ID + " = ?", new String[]{settings.getID()});
    }

    public void insert(DbSettings settings) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, settings)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.ID, settings.getID());
        values.put(Cols.BASE_CURR_ID, settings.getBaseCurrID());
        // A failed insert returns -1, which is dropped, so the caller is not told.
        db.insert(SettingsTable.NAME, null, values);
    }
}
