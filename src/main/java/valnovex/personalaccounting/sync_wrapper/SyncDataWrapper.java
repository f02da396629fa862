package valnovex.personalaccounting.sync_wrapper;

import valnovex.personalaccounting.database.DbSchemaHelper;

/**
 * What the clouds sync, as named there.
 */
public class SyncDataWrapper {

    /**
     * The database file's name, locally and on every cloud.
     */
    public static String getDatabaseName() {
        return DbSchemaHelper.DATABASE_NAME;
    }

}
