/*
 * Keeps, for each widget id, the id of the account that widget shows, through one shared instance
 * that fetches the operation database from DbSchemaHelper on each call. Each method returns null
 * or does nothing when that database, the widget or its id is missing. update changes no row when
 * the id has none yet, so the first save of a widget needs insert, and getWidgetById returning
 * null tells a caller which case it is in.
 */
package valnovex.personalaccounting.database.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valnovex.personalaccounting.database.DbSchema.WidgetsTable;
import valnovex.personalaccounting.database.DbSchema.WidgetsTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.Widget;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Widgets table: which account a placed widget shows.
 */
public class WidgetDbHelper {

    /**
     * Created on the first get call and then kept for the life of the process.
     */
    private static WidgetDbHelper sWidgetDbHelper;

    private final Context mContext;

    private WidgetDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static WidgetDbHelper get(Context context) {
        if (Utils.isNull(sWidgetDbHelper)) {
            sWidgetDbHelper = new WidgetDbHelper(context);
        }
        return sWidgetDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The stored widget, or null when the widget has no row yet.
     */
    public Widget getWidgetById(Long id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        Cursor cursor = db.query(WidgetsTable.NAME, null, Cols.ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The widget takes the requested id, and only the account column is read from the row.
            Widget widget = new Widget(id);
            int index = cursor.getColumnIndex(Cols.ACCOUNT_ID);
            // The isNull check keeps a NULL account as null; getInt alone would give 0.
            widget.setAccountID(cursor.isNull(index) ? null : cursor.getInt(index));
            return widget;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a row for the widget with the account it shows.
     */
    public void insert(Widget widget) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, widget) || Utils.isNull(widget.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        // The caller supplies the key, unlike a transaction, whose id comes back from insert. If
        // the table rejects the row, db.insert returns -1, and that result is not checked here.
        values.put(Cols.ID, widget.getID());
        values.put(Cols.ACCOUNT_ID, widget.getAccountID());
        db.insert(WidgetsTable.NAME, null, values);
    }

    /**
     * Writes the account the widget shows into its row.
     */
    public void update(Widget widget) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, widget) || Utils.isNull(widget.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        // Only the account changes; the row is found by the widget id.
        values.put(Cols.ACCOUNT_ID, widget.getAccountID());
        db.update(WidgetsTable.NAME, values, Cols.ID + " = ?", new String[]{String.valueOf(widget.getID())});
    }

}
