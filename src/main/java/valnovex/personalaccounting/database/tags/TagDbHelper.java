package valnovex.personalaccounting.database.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.Settings.ListSortModes;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.TagsTable;
import valnovex.personalaccounting.database.DbSchema.TagsTable.Cols;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Tags table. Tags are never removed, only flagged deleted. Without a
 * connection (database being copied) reads return null and writes do nothing.
 */
public class TagDbHelper {

    private static TagDbHelper sTagDbHelper;

    private final Context mContext;

    private TagDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static TagDbHelper get(Context context) {
        if (Utils.isNull(sTagDbHelper)) {
            sTagDbHelper = new TagDbHelper(context);
        }
        return sTagDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    /**
     * The tags not flagged deleted, in the given order. The time stamp orders go by the time the
     * tag was added or renamed, the amount orders by the total of the active transactions that
     * carry the tag; the manual order, which tags do not keep, is by id.
     */
    public List<Tag> getActiveTags(ListSortModes sortMode) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<Tag> items = new ArrayList<>();
        TagCursorWrapper cursor = new TagCursorWrapper(db.rawQuery(
                "select g.* from " + TagsTable.NAME + " g where (g." + Cols.DELETED + " is null or g." + Cols.DELETED + " = ?)" +
                        " order by " + getOrderBy(sortMode),
                new String[]{DbSchema.ACTIVE.toString()}));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getTag());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static String getOrderBy(ListSortModes sortMode) {
        final String amount = "(select coalesce(sum(t." + TransactionsTable.Cols.AMOUNT + "), 0) from " + TransactionsTable.NAME + " t" +
                " where g." + Cols.ID + " in (t." + TransactionsTable.Cols.TAG1_ID + ", t." + TransactionsTable.Cols.TAG2_ID +
                ", t." + TransactionsTable.Cols.TAG3_ID + ", t." + TransactionsTable.Cols.TAG4_ID + ", t." + TransactionsTable.Cols.TAG5_ID + ")" +
                " and (t." + TransactionsTable.Cols.DELETED + " is null or t." + TransactionsTable.Cols.DELETED + " = " + DbSchema.ACTIVE + "))";
        if (Utils.isNull(sortMode)) {
            return "g." + Cols.ID;
        }
        switch (sortMode) {
            case SORT_TIMESTAMP:
                return "g." + Cols.TIME_STAMP + ", g." + Cols.ID;
            case SORT_TIMESTAMP_DESC:
                return "g." + Cols.TIME_STAMP + " desc, g." + Cols.ID + " desc";
            case SORT_TITLE:
                return "g." + Cols.NAME + " collate nocase, g." + Cols.ID;
            case SORT_TITLE_DESC:
                return "g." + Cols.NAME + " collate nocase desc, g." + Cols.ID;
            case SORT_AMOUNT:
                return amount + ", g." + Cols.ID;
            case SORT_AMOUNT_DESC:
                return amount + " desc, g." + Cols.ID;
            default:
                return "g." + Cols.ID;
        }
    }

    /**
     * Inserts the tag, sets its new id on it and returns the id; -1 when nothing was inserted.
     */
    public long insert(Tag tag) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, tag)) {
            return -1;
        }
        long id = db.insert(TagsTable.NAME, null, getContentValues(tag));
        if (id != -1) {
            tag.setID(id);
        }
        return id;
    }

    /**
     * Writes every field of the tag. The time stamp is the tag's own (set when it is added or
     * renamed), or the current time when it has none.
     */
    public void update(Tag tag) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, tag) || Utils.isNull(tag.getID())) {
            return;
        }
        db.update(TagsTable.NAME, getContentValues(tag), Cols.ID + " = ?", new String[]{tag.getID().toString()});
    }

    private static ContentValues getContentValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, tag.getName());
        values.put(Cols.COLOR, tag.getColor());
        values.put(Cols.TEXT_COLOR, tag.getTextColor());
        values.put(Cols.IMAGE_RESOURCE_ID, tag.getImageResourceId());
        values.put(Cols.TIME_STAMP, Utils.isNull(tag.getTimeStamp()) ? Calendar.getInstance().getTimeInMillis() : tag.getTimeStamp().getTime());
        values.put(Cols.DELETED, Utils.isNull(tag.getDeleted()) ? DbSchema.ACTIVE : tag.getDeleted());
        return values;
    }
    /**
     * The tag with this id, deleted or not; null for none or a null id.
     */
    public Tag getTagById(Long id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        TagCursorWrapper cursor = new TagCursorWrapper(db.query(TagsTable.NAME, null,
                Cols.ID + " = ?", new String[]{id.toString()}, null, null, null));
        try {
            return cursor.moveToFirst() ? cursor.getTag() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The tag not deleted with exactly this name, or null.
     */
    public Tag getActiveTagByName(String name) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, name)) {
            return null;
        }
        TagCursorWrapper cursor = new TagCursorWrapper(db.query(TagsTable.NAME, null,
                Cols.NAME + " = ? and (" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)",
                new String[]{name, DbSchema.ACTIVE.toString()}, null, null, Cols.ID));
        try {
            return cursor.moveToFirst() ? cursor.getTag() : null;
        } finally {
            cursor.close();
        }
    }
}
