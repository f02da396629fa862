/*
 * Stores budgets in the Budgets table through a single helper per process. The helper fetches the
 * operation database from DbSchemaHelper on every call, so it always uses the current connection.
 * All reads go through getBudgets, which runs one query with an optional selection and maps each
 * row through BudgetCursorWrapper. insert and update share getContentValues, which writes the
 * model's lists as JSON text. Readers return null when there is no connection and an empty list
 * when no row matches.
 */
package valnovex.personalaccounting.database.budgets;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.BudgetTable;
import valnovex.personalaccounting.database.DbSchema.BudgetTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Budgets table. Budgets have no deleted flag: delete removes the row.
 * Without a connection (database being copied) reads return null and writes do nothing.
 */
public class BudgetDbHelper {

    /**
     * Created on the first call to get and reused after that.
     */
    private static BudgetDbHelper sBudgetDbHelper;

    private final Context mContext;

    private BudgetDbHelper(Context context) {
        // Keeping the application context instead of the caller's context means this static field
        // does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static BudgetDbHelper get(Context context) {
        if (Utils.isNull(sBudgetDbHelper)) {
            sBudgetDbHelper = new BudgetDbHelper(context);
        }
        return sBudgetDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        // Fetched on every call rather than stored, so each method sees a missing connection as
        // null and returns early.
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * Every budget: the pinned one first, then in the order they were added.
     */
    public List<Budget> getAllBudgets() {
        return getBudgets(null, null);
    }

    /**
     * The enabled budgets, in the order of getAllBudgets.
     */
    public List<Budget> getActiveBudgets() {
        // Rows whose ENABLED value is NULL are also left out, because a comparison with NULL is
        // never true in SQL.
        return getBudgets(Cols.ENABLED + " = ?", new String[]{DbSchema.ENABLED.toString()});
    }

    public Budget getBudgetById(Integer id) {
        if (Utils.isNull(id))
            return null;
        // Takes the first row of the id lookup, and gives null when the lookup finds nothing.
        List<Budget> budgets = getBudgets(Cols.ID + " = ?", new String[]{id.toString()});
        return ListUtils.isEmpty(budgets) ? null : budgets.get(0);
    }

    private List<Budget> getBudgets(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<Budget> budgets = new ArrayList<>();
        BudgetCursorWrapper cursor = new BudgetCursorWrapper(db.query(BudgetTable.NAME, null, selection, selectionArgs,
                null, null, "coalesce(" + Cols.PIN + ", " + DbSchema.UNPINNED + ") desc, " + Cols.ID));
        try {
            while (cursor.moveToNext()) {
                budgets.add(cursor.getBudget());
            }
        } finally {
            cursor.close();
        }
        return budgets;
    }

    /**
     * Inserts the budget, sets its new id on it and returns it; -1 when nothing was inserted.
     */
    public long insert(Budget budget) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, budget)) {
            return -1;
        }
        long id = db.insert(BudgetTable.NAME, null, getContentValues(budget));
        // db.insert returns -1 on failure, and in that case the model keeps its old id.
        if (id != -1) {
            // The row id comes back as a long and is narrowed to the int id the model holds.
            budget.setID((int) id);
        }
        return id;
    }

    public void update(Budget budget) {
        SQLiteDatabase db = getDatabase();
        // A budget without an id cannot match any row, so nothing is written.
        if (Utils.isNullVarArgs(db, budget) || Utils.isNull(budget.getID())) {
            return;
        }
        db.update(BudgetTable.NAME, getContentValues(budget), Cols.ID + " = ?", new String[]{budget.getID().toString()});
    }

    public void delete(Budget budget) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, budget) || Utils.isNull(budget.getID())) {
            return;
        }
        // Removes only the budget row. No other table is changed here.
        db.delete(BudgetTable.NAME, Cols.ID + " = ?", new String[]{budget.getID().toString()});
    }

    /**
     * The fields of the budget; without a time stamp it is stamped with the current time. Empty
     * lists are stored as NULL.
     */
    private static ContentValues getContentValues(Budget budget) {
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, budget.getName());
        values.put(Cols.AMOUNT, budget.getAmount());
        values.put(Cols.AMOUNT_ORIGINAL, budget.getAmountOriginal());
        values.put(Cols.CURR_ID, budget.getCurrID());
        values.put(Cols.ENABLED, budget.getEnabled());
        values.put(Cols.BUDGET_TYPE, Utils.isNull(budget.getBudgetType()) ? null : budget.getBudgetType().getValue());
        values.put(Cols.PIN, budget.getPin());
        // A budget that already has a time stamp keeps it, so update writes back the model's own
        // stamp instead of the current time.
        values.put(Cols.TIME_STAMP, Utils.isNull(budget.getTimeStamp()) ? Calendar.getInstance().getTimeInMillis() : budget.getTimeStamp().getTime());
        // Article filters are serialized with an explicit list type. Account and tag ids are
        // serialized by their runtime type, and BudgetCursorWrapper reads them back as Integer and
        // Long.
        values.put(Cols.ARTICLES, ListUtils.isEmpty(budget.getArticles()) ? null
                : AppGson.get().getGson().toJson(budget.getArticles(), new TypeToken<ArrayList<ArticleSubArticleFilter>>() {}.getType()));
        values.put(Cols.ACCOUNTS, ListUtils.isEmpty(budget.getAccountIDs()) ? null : AppGson.get().getGson().toJson(budget.getAccountIDs()));
        values.put(Cols.TAGS, ListUtils.isEmpty(budget.getTagIDs()) ? null : AppGson.get().getGson().toJson(budget.getTagIDs()));
        return values;
    }
}
