/*
 * Turns the current row of a Tags cursor into a Tag, reading each column through the typed getters
 * of DbCursorWrapper.
 */
package valnovex.personalaccounting.database.tags;

import android.database.Cursor;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.TagsTable.Cols;
import valnovex.personalaccounting.model.Tag;

public class TagCursorWrapper extends DbCursorWrapper {

    public TagCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Tag getTag() {
        Tag tag = new Tag(getLongValue(Cols.ID));
        tag.setName(getStringValue(Cols.NAME));
        tag.setColor(getInteger(Cols.COLOR));
        tag.setTextColor(getInteger(Cols.TEXT_COLOR));
        tag.setImageResourceId(getStringValue(Cols.IMAGE_RESOURCE_ID));
        tag.setTimeStamp(getDate(Cols.TIME_STAMP));
        // The deleted flag is passed on as read, null included. TagDbHelper writes a null flag as
        // active.
        tag.setDeleted(getInteger(Cols.DELETED));
        return tag;
    }
}
