package valnovex.personalaccounting.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Schema helpers for the upgrade steps.
 */
public class DbUtils {

    public static void addColumn(SQLiteDatabase db, String table, String column) {
        addColumn(db, table, column, null);
    }

    /**
     * Adds the column unless the table already has it. column may carry its type
     * ("voucher_number INTEGER"); typeDefault, when given, is appended as it is
     * (" INTEGER DEFAULT 0"). Steps replay on tables rebuilt from the current create clauses,
     * so an existing column is skipped.
     */
    public static void addColumn(SQLiteDatabase db, String table, String column, String typeDefault) {
        String columnName = column.trim().split("\\s+")[0];
        if (isColumnExists(db, table, columnName)) {
            return;
        }
        String typeDefaultClause = StringUtils.isNullOrBlank(typeDefault) ? StringUtils.EMPTY_STRING : " " + typeDefault.trim();
        db.execSQL("alter table " + table + " add column " + column.trim() + typeDefaultClause);
    }

    /**
     * Creates the table with the given statement unless it exists.
     */
    public static void addTable(SQLiteDatabase db, String table, String sqlCreateClause) {
        if (!isTableExists(db, table)) {
            db.execSQL(sqlCreateClause);
        }
    }

    public static boolean isTableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name = ?", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static boolean isColumnExists(SQLiteDatabase db, String table, String columnName) {
        Cursor cursor = db.query(table, null, null, null, null, null, null, "0");
        try {
            return cursor.getColumnIndex(columnName) >= 0;
        } finally {
            cursor.close();
        }
    }
}
