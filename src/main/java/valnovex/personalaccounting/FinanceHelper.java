package valnovex.personalaccounting;

import android.content.Context;

import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.DbSettings;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.Utils;

/**
 * Finance-wide lookups: the base currency and the state of the data for cloud sync.
 */
public class FinanceHelper {

    /**
     * The base currency of the Settings table, or null when it is not set or not found.
     */
    public static LocalCurrency getBaseCurrency(Context context) {
        String baseCurrencyId = getBaseCurrencyId(context);
        if (Utils.isNull(baseCurrencyId)) {
            return null;
        }
        return LocalCurrencyDbHelper.get(context).getCurrencyById(baseCurrencyId);
    }

    public static String getBaseCurrencyId(Context context) {
        DbSettings dbSettings = DbSettingsDbHelper.get(context).getSettings();
        return Utils.isNull(dbSettings) ? null : dbSettings.getBaseCurrID();
    }

    /**
     * The newest change time (milliseconds) of the transactions and articles, 0 when none has
     * one.
     */
    public static long getMaxTransactionsArticlesTimeStamp(Context context) {
        return Math.max(TransactionDbHelper.get(context).getMaxTimeStamp(), ArticleDbHelper.get(context).getMaxTimeStamp());
    }

    /**
     * True when a transaction or an article changed after the last upload to the cloud.
     */
    public static boolean hasDataForUploadingToCloud(Context context) {
        return getMaxTransactionsArticlesTimeStamp(context) > Settings.get(context).getSyncCloudLastUploadTimeStamp();
    }
}
