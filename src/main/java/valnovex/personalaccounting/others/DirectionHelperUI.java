/*
 * Maps a transaction direction code of DbSchema to the string resource of its title.
 */
package valnovex.personalaccounting.others;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;

/**
 * The title of a transaction direction.
 */
public class DirectionHelperUI {

    public static int getDirectionTitleResId(Integer direction) {
        // Codes are compared with equals, so null or any other code gets the outcome title.
        if (DbSchema.INCOME.equals(direction))
            return R.string.direction_income;
        if (DbSchema.TRANSFER.equals(direction))
            return R.string.direction_transfer;
        return R.string.direction_outcome;
    }

}
