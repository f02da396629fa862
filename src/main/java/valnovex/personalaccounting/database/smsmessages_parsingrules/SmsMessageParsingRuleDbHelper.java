/*
 * Loads the SMS parsing rules that are not flagged deleted, through one lazily created shared
 * instance, mapping each row with SmsMessageParsingRuleCursorWrapper.
 */
package valnovex.personalaccounting.database.smsmessages_parsingrules;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.DbSchema.SmsMessageParsingRulesTable;
import valnovex.personalaccounting.database.DbSchema.SmsMessageParsingRulesTable.Cols;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads the SmsMessageParsingRules table.
 */
public class SmsMessageParsingRuleDbHelper {

    /**
     * Set by the first get call and reused afterwards.
     */
    private static SmsMessageParsingRuleDbHelper sSmsMessageParsingRuleDbHelper;

    private final Context mContext;

    private SmsMessageParsingRuleDbHelper(Context context) {
        // The application context is kept so the static instance holds no Activity.
        mContext = context.getApplicationContext();
    }

    public static SmsMessageParsingRuleDbHelper get(Context context) {
        if (Utils.isNull(sSmsMessageParsingRuleDbHelper)) {
            sSmsMessageParsingRuleDbHelper = new SmsMessageParsingRuleDbHelper(context);
        }
        return sSmsMessageParsingRuleDbHelper;
    }

    /**
     * The rules not deleted, by id; empty without a connection.
     */
    public List<SmsMessageParsingRule> getActiveRules() {
        // Created before the connection check, so callers can iterate the result without a null
        // test.
        List<SmsMessageParsingRule> result = new ArrayList<>();
        // The connection is looked up on each call rather than stored, since it can be null at
        // some moments.
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        if (Utils.isNull(db)) {
            return result;
        }
        // A NULL deleted column counts as active too. The parentheses keep the "or" grouped as one
        // condition in the where clause.
        SmsMessageParsingRuleCursorWrapper cursor = new SmsMessageParsingRuleCursorWrapper(db.query(SmsMessageParsingRulesTable.NAME, null,
                "(" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)", new String[]{DbSchema.ACTIVE.toString()},
                null, null, Cols.ID));
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getSmsMessageParsingRule());
            }
        } finally {
            // Closed in finally, so a mapping error such as bad filter JSON still releases the
            // cursor.
            cursor.close();
        }
        return result;
    }
}
