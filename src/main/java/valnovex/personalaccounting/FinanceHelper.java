package valnovex.personalaccounting;

import android.content.Context;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.dbsettings.DbSettingsDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.AccountCache;
import valnovex.personalaccounting.model.DbSettings;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * Finance-wide lookups and changes: the base currency, the state of the data for cloud sync, and
 * removing, hiding and showing accounts.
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

    /**
     * Marks the account deleted; its row and transactions stay.
     */
    public static void removeAccount(Account account, Context context) {
        account.setDeleted(DbSchema.DELETED);
        saveAccount(account, context);
    }

    /**
     * A hidden account stays in the account list but leaves the other account choices.
     */
    public static void hideAccount(Account account, Context context) {
        account.setHidden(DbSchema.HIDDEN);
        saveAccount(account, context);
    }

    public static void showAccount(Account account, Context context) {
        account.setHidden(DbSchema.NOT_HIDDEN);
        saveAccount(account, context);
    }

    private static void saveAccount(Account account, Context context) {
        AccountDbHelper.get(context).update(account);
        AccountCache.get().clear();
        WidgetHelper.forceUpdateAllWidgets(context);
    }
}
