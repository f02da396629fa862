/*
 * Creates, seeds and migrates the app's local SQLite accounting database, and hands out one shared
 * writable connection to the rest of the app. A single instance comes from get(). SQLiteOpenHelper
 * calls onCreate for a new file, which builds every table and inserts default users, currencies,
 * accounts, articles, sub-articles and SMS parsing rules. For an older file it calls onUpgrade,
 * which runs numbered upgrade steps in ascending order, and some of those steps change app
 * Settings rather than the schema. Other code works through getOperationDatabase and
 * closeOperationDatabase, and a shared atomic copy flag makes getOperationDatabase return null
 * while that flag is set.
 */
package valnovex.personalaccounting.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.budgets.BudgetCursorWrapper;
import valnovex.personalaccounting.database.smsmessages_parsingrules.SmsMessageParsingRuleCursorWrapper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.ArticleDescriptor;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.ArticleSubDescriptor;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.sync.SyncCloudTypesEnum;
import valnovex.personalaccounting.utils.DbUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Extends SQLiteOpenHelper, so the framework chooses onCreate, onUpgrade or onDowngrade by
 * comparing the file's stored version with VERSION when the database is first opened.
 */
public class DbSchemaHelper extends SQLiteOpenHelper {
    private final static String TAG = "DbSchemaHelper";

    public static final int BASE_COL_INDEX = 0;
    /**
     * Schema version given to SQLiteOpenHelper, and it must equal the highest guard in onUpgrade.
     * A new migration needs its own upgrade method, a guard comparing oldVersion with the new
     * number, and a raised value here. Without the raise, the step never runs on existing
     * installs.
     */
    public static final int VERSION = 51;
    public static final String DATABASE_NAME = "accounting.db";

    /**
     * Used to resolve string resources for seeded rows and to reach Settings during upgrades. It
     * is the context passed to the first get call.
     */
    private Context mContext;

    /**
     * Lazily created single instance. Later calls to get reuse it and ignore their context
     * argument.
     */
    private static DbSchemaHelper dbSchemaHelper = null;

    /**
     * Builds the helper on the first call only, so every caller shares the one cached connection
     * behind getOperationDatabase.
     */
    public static DbSchemaHelper get(Context context) {
        if (dbSchemaHelper == null) {
            dbSchemaHelper = new DbSchemaHelper(context);
        }
        return dbSchemaHelper;
    }

    /**
     * Cached writable connection. It is null until first requested and becomes null again after
     * closeOperationDatabase.
     */
    private SQLiteDatabase mOperationDatabase;

    /**
     * Atomic, so a value written by setDatabaseCoping on one thread is seen at once by threads
     * calling getOperationDatabase.
     */
    private final AtomicBoolean mIsDatabaseCoping = new AtomicBoolean(false);

    private DbSchemaHelper(Context context) {
        // This handler replaces the framework default, which deletes the database file on
        // corruption. This one only logs, so the file stays on disk.
        super(context, DATABASE_NAME, null, VERSION, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                Log.w(TAG, "DbSchemaHelper.onCorruption() possibly it's fake corruption due to downloading and replacing database file");
            }
        });
        // Kept for resource lookups in onCreate and the upgrade steps, which the framework calls
        // later, when the database is first opened.
        mContext = context;
    }

    /**
     * Runs only when the file has no stored version yet. It builds the current schema directly, so
     * new installs run none of the upgrade steps.
     */
    public void onCreate(SQLiteDatabase db) {
        createSchemaTables(db);
    }

    /**
     * Each guard tests oldVersion alone, so every step newer than the stored version runs, in
     * ascending order, within one call. For example, a file at version 48 skips every guard up to
     * oldVersion < 49 and then runs upgrade_49, upgrade_50 and upgrade_51. The framework wraps
     * this call in a transaction and stores VERSION afterwards. Steps that catch their own
     * exceptions let the later steps continue.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading db...");
        // The first step is guarded by oldVersion < 2 and the next by oldVersion < 3, so a version
        // 1 file runs upgrade_1 and then upgrade_3.
        if(oldVersion < 2) {
            upgrade_1(db);
        }
        if(oldVersion < 3) {
            upgrade_3(db);
        }
        if(oldVersion < 4) {
            upgrade_4(db);
        }
        if(oldVersion < 5) {
            upgrade_5(db);
        }
        if(oldVersion < 6) {
            upgrade_6(db);
        }
        if(oldVersion < 7) {
            upgrade_7(db);
        }
        if(oldVersion < 8) {
            upgrade_8(db);
        }
        if(oldVersion < 9) {
            upgrade_9(db);
        }
        if(oldVersion < 10) {
            upgrade_10(db);
        }
        if(oldVersion < 11) {
            upgrade_11(db);
        }
        if(oldVersion < 12) {
            upgrade_12(db);
        }
        if(oldVersion < 13) {
            upgrade_13(db);
        }
        if(oldVersion < 14) {
            upgrade_14(db);
        }
        if(oldVersion < 15) {
            upgrade_15(db);
        }
        if(oldVersion < 16) {
            upgrade_16(db);
        }
        if(oldVersion < 17) {
            upgrade_17(db);
        }
        if(oldVersion < 18) {
            upgrade_18(db);
        }
        if(oldVersion < 19) {
            upgrade_19(db);
        }
        if(oldVersion < 20) {
            upgrade_20(db);
        }
        if(oldVersion < 21) {
            upgrade_21(db);
        }
        if(oldVersion < 22) {
            upgrade_22(db);
        }
        if(oldVersion < 23) {
            upgrade_23(db);
        }
        if(oldVersion < 24) {
            upgrade_24(db);
        }
        if(oldVersion < 25) {
            upgrade_25(db);
        }
        if(oldVersion < 26) {
            upgrade_26(db);
        }
        if(oldVersion < 27) {
            upgrade_27(db);
        }
        if(oldVersion < 28) {
            upgrade_28(db);
        }
        if(oldVersion < 29) {
            upgrade_29(db);
        }
        if(oldVersion < 30) {
            upgrade_30(db);
        }
        if(oldVersion < 31) {
            upgrade_31(db);
        }
        if(oldVersion < 32) {
            upgrade_32(db);
        }
        if(oldVersion < 33) {
            upgrade_33(db);
        }
        if(oldVersion < 34) {
            upgrade_34(db);
        }
        if(oldVersion < 35) {
            upgrade_35(db);
        }
        if(oldVersion < 36) {
            upgrade_36(db);
        }
        if(oldVersion < 37) {
            upgrade_37(db);
        }
        if(oldVersion < 38) {
            upgrade_38(db);
        }
        if(oldVersion < 39) {
            upgrade_39(db);
        }
        if(oldVersion < 40) {
            upgrade_40(db);
        }
        if(oldVersion < 41) {
            upgrade_41(db);
        }
        if(oldVersion < 42) {
            upgrade_42(db);
        }
        if(oldVersion < 43) {
            upgrade_43(db);
        }
        if(oldVersion < 44) {
            upgrade_44(db);
        }
        if(oldVersion < 45) {
            upgrade_45(db);
        }
        if(oldVersion < 46) {
            upgrade_46(db);
        }
        if(oldVersion < 47) {
            upgrade_47(db);
        }
        if(oldVersion < 48) {
            upgrade_48(db);
        }
        if(oldVersion < 49) {
            upgrade_49(db);
        }
        if(oldVersion < 50) {
            upgrade_50(db);
        }
        if(oldVersion < 51) {
            upgrade_51(db);
        }
    }

    /**
     * Leaves the schema as it is when an older build opens a newer file. The framework then
     * records the lower version, so a later newer build reruns every step above it against the
     * columns that already exist.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding to avoid Exception
        Log.i(TAG, "Downgrading db skipping...");
    }

    /**
     * Creates each table before seeding it, because every insert below needs its target table to
     * exist.
     */
    private void createSchemaTables(SQLiteDatabase db) {
        // The single default user gets id 1, and upgrade_47_migrate writes into this same id on
        // upgraded files.
        db.execSQL("create table Users(id INTEGER, name, pin, pin_attempts INTEGER, secret_question_id INTEGER, secret_answer, secret_attempts INTEGER, secret_last_failed_time_stamp, last_success_login_time_stamp, parsing_rule_article_filter_income, parsing_rule_article_filter_outcome, PRIMARY KEY (id))");
        db.execSQL("insert into Users(id, name) values (1, 'Default' ) ");
        db.execSQL(DbSchema.LocalCurrenciesTable.SQL_CREATE_CLAUSE);
        // The default currency is computed once here and reused for the Settings row. USD and EUR
        // are added only when they differ from it, which avoids a duplicate key. A Russian locale
        // yields RUB, USD and EUR (three rows), while a US locale yields USD and EUR (two rows).
        Currency currency = getDefaultCurrency();
        addCurrency(currency, db);
        if(!currency.getCurrencyCode().equals("USD"))   { addCurrency(Currency.getInstance(Locale.US), db); }
        if(!currency.getCurrencyCode().equals("EUR"))   { addCurrency(Currency.getInstance(Locale.GERMANY), db); }
        db.execSQL("create table Settings(id, base_curr_id, PRIMARY KEY (id))");
        // Concatenating the Currency object writes its ISO code, because Currency.toString returns
        // getCurrencyCode, e.g. 'RUB'.
        db.execSQL("insert into Settings(id, base_curr_id) values ('Settings', '" + currency + "' ) ");
        db.execSQL("create table Rates(posting_date, curr_id_from, curr_id_to, amount REAL, PRIMARY KEY (posting_date,curr_id_from,curr_id_to))");
        db.execSQL(DbSchema.AccountsTable.SQL_CREATE_CLAUSE);
        // Both seeded accounts take their names from string resources in the current language and
        // use the default currency, which addAccount computes again.
        addAccount(1,  R.string.account_cash, "ic_cash", db);
        addAccount(2,  R.string.account_bank, "ic_bank_card", db);
        // The article rows must exist before addFoodSubArticles runs, because its update otherwise
        // matches no row and stores nothing.
        db.execSQL(DbSchema.ArticlesTable.SQL_CREATE_CLAUSE);
        for (ArticleDescriptor articleDescriptor : ArticleDescriptor.ARTICLE_DEFAULTS) {
            addArticle(articleDescriptor, db);
        }
        addFoodSubArticles(db);
        db.execSQL(DbSchema.TransactionsTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.BudgetTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.SmsMessageTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.SmsMessageParsingRulesTable.SQL_CREATE_CLAUSE);
        // Six example rules are seeded with both address fields. The fifth argument sets the
        // direction, and the next two choose how the account and the article are parsed.
        addSmsParsingRule(1, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example1, DbSchema.INCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_CONSTANT, db);
        addSmsParsingRule(2, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example2, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_CONSTANT, db);
        addSmsParsingRule(3, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example3, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_LIST, db);
        addSmsParsingRule(4, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example4, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_LIST, db);
        addSmsParsingRule(5, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example5, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_LIST, db);
        addSmsParsingRule(6, R.string.sms_address_example, R.string.sms_address2_example, R.string.sms_template_example0, DbSchema.INCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_LIST, db);
        db.execSQL(DbSchema.SchedulerTransactionsTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.TagsTable.SQL_CREATE_CLAUSE);
        db.execSQL("create table Widgets(id INTEGER, account_id INTEGER, PRIMARY KEY (id))");
        db.execSQL("create table DeniedAutoCompleteTexts(auto_complete_text, PRIMARY KEY (auto_complete_text))");
    }

    private void dropSchemaTables(SQLiteDatabase db) {
    }

    /**
     * Returns null while the copy flag is set, so every caller must handle a null connection.
     * Otherwise it opens the writable database on first use and returns the same object on later
     * calls.
     */
    public SQLiteDatabase getOperationDatabase() {
        if(isDatabaseCoping()) {
            return null;
        } else {
            if(Utils.isNull(mOperationDatabase)) {
                mOperationDatabase = this.getWritableDatabase();
                // Write-ahead logging lets readers proceed while a write is in progress. It is
                // switched on only when the connection is first opened, since the field then keeps
                // that connection.
                mOperationDatabase.enableWriteAheadLogging();
            }
        }
        return mOperationDatabase;
    }

    /**
     * Clearing the field after closing lets the next getOperationDatabase open a new connection. A
     * second call finds null and only resets the field again.
     */
    public void closeOperationDatabase() {
        if(!Utils.isNull(mOperationDatabase)) {
            mOperationDatabase.close();
        }
        mOperationDatabase = null;
    }

    public boolean isDatabaseCoping() {
        return mIsDatabaseCoping.get();
    }

    /**
     * Setting true makes getOperationDatabase return null. It does not close an open connection,
     * so closeOperationDatabase is a separate call.
     */
    public void setDatabaseCoping(boolean isDatabaseCoping) {
        mIsDatabaseCoping.set(isDatabaseCoping);
    }

    /**
     * No exception is caught here, so a failing account insert propagates out of
     * createSchemaTables.
     */
    private void addAccount(Integer id, Integer nameResourceId, String imageResourceId, SQLiteDatabase db) {
        db.execSQL("insert into Accounts(id, name, curr_id, image_resource_id) values (" + id + ", '" + mContext.getString(nameResourceId) + "', '"+ getDefaultCurrency() + "', '" + imageResourceId + "') ");
    }

    /**
     * Unpacks a default descriptor into the positional overload below.
     */
    private void addArticle(ArticleDescriptor descr, SQLiteDatabase db) {
        addArticle(descr.getArticleID(), descr.getDirection(), descr.getAticleNameResId(), descr.getArticleImageResId(), descr.getSystem(), db);
    }

    private void addArticle(Integer id, Integer direction, Integer nameResourceId, String imageResourceId, Integer system, SQLiteDatabase db) {
        try {
            // The resolved name passes through StringUtils.string2SQL before it is placed inside
            // quotes. A failing insert is logged, and the loop in createSchemaTables moves on to
            // the next article.
            db.execSQL("insert into Articles(id, name, direction, image_resource_id, system) values (" + id + ", '" + StringUtils.string2SQL(mContext.getString(nameResourceId)) + "', " + direction + ", '" + imageResourceId + "', " + system + ") ");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Resolves each default sub-article's name and voucher parsing rules from string resources,
     * serializes the list to JSON and stores it in one Articles row. It is called from
     * createSchemaTables and from upgrade_16, both after the sub_articles column exists. Any
     * failure is logged and the seeding is skipped.
     */
    private void addFoodSubArticles(SQLiteDatabase db) {
        try {
            List<ArticleSub> subArticles = new ArrayList<>();
            for(ArticleSubDescriptor subArticle : ArticleSubDescriptor.ARTICLE_SUB_DEFAULTS) {
                ArticleSub articleSub = new ArticleSub(subArticle.getID(),
                                                        mContext.getString(subArticle.getNameResId()),
                                                        subArticle.getImageResourceId(),
                                                        subArticle.getDeleted(),
                                                        mContext.getString(subArticle.getVoucherParsingRulesResId()));
                subArticles.add(articleSub);
            }
            // The TypeToken gives Gson the full generic type ArrayList<ArticleSub> for
            // serialization.
            Type type = new TypeToken<ArrayList<ArticleSub>>() {}.getType();
            String strSubArticles = AppGson.get().getGson().toJson(subArticles, type);
            // sub articles belong to the food article (id 14)
            db.execSQL("update Articles set sub_articles = ? where id = ?", new Object[]{strSubArticles, 14});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    private void addCurrency(Currency currency, SQLiteDatabase db)   {
        // A null currency or a null database makes this a no-op.
        if(Utils.isNull(currency) || Utils.isNull(db)) { return; }
        try {
            // Bound arguments carry the code, display name, symbol and image name, so quotes
            // inside them need no escaping.
            db.execSQL("insert into LocalCurrencies(id, name, symbol, image_resource_id) values (?, ?, ?, ?) ",
                    new Object[]{currency.getCurrencyCode(), currency.getDisplayName(), currency.getSymbol(), getCurrencyImageResId(currency.getCurrencyCode())});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            // When the insert fails, it retries through the overload that leaves out the symbol
            // column.
            addCurrency(currency.getCurrencyCode(), currency.getDisplayName(), db);
        }
    }

    /**
     * Same insert without a symbol. A second failure is only logged.
     */
    private void addCurrency(String currencyCode, String currencyDisplayName, SQLiteDatabase db)   {
        if(Utils.isNull(db)) { return; }
        try {
            db.execSQL("insert into LocalCurrencies(id, name, image_resource_id) values (?, ?, ?) ",
                    new Object[]{currencyCode, currencyDisplayName, getCurrencyImageResId(currencyCode)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Seeds a rule with both address columns. enabled and time_stamp are written as the literal 0,
     * so seeded rules start with enabled set to 0.
     */
    private void addSmsParsingRule(Integer id,
                                Integer addressResId,
                                Integer address2ResId,
                                Integer templateFormatResId,
                                Integer direction,
                                Integer accountParsingType,
                                Integer articleParsingType,
                                SQLiteDatabase db) {
        try {
            db.execSQL("insert into SmsMessageParsingRules(id," +
                                                       " address," +
                                                       " address2," +
                                                       " template_format," +
                                                       " direction," +
                                                       " account_parsing_type," +
                                                       " article_parsing_type," +
                                                       " enabled," +
                                                       " time_stamp)" +
                    " values (" + id + ", '" + mContext.getString(addressResId) +
                                          "', '" +  mContext.getString(address2ResId) +
                                          "', '" +  mContext.getString(templateFormatResId) +
                                          "', " + direction.toString() +
                                          ", " + accountParsingType.toString() +
                                          ", " + articleParsingType.toString() +
                                          ", 0" +
                                          ", 0" +
                    ") ");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Variant without address2, used by upgrade_19 to seed rules, which then get no address2
     * value.
     */
    private void addSmsParsingRule(Integer id,
                                   Integer addressResId,
                                   Integer templateFormatResId,
                                   Integer direction,
                                   Integer accountParsingType,
                                   Integer articleParsingType,
                                   SQLiteDatabase db) {
        try {
            db.execSQL("insert into SmsMessageParsingRules(id," +
                            " address," +
                            " template_format," +
                            " direction," +
                            " account_parsing_type," +
                            " article_parsing_type," +
                            " enabled," +
                            " time_stamp)" +
                            " values (" + id + ", '" + mContext.getString(addressResId) +
                            "', '" +  mContext.getString(templateFormatResId) +
                            "', " + direction.toString() +
                            ", " + accountParsingType.toString() +
                            ", " + articleParsingType.toString() +
                            ", 0" +
                            ", 0" +
                            ") ");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Takes the currency of the first system locale from Resources.getSystem rather than from the
     * app's own configuration. Currency.getInstance throws for a locale without a supported
     * country, such as a language-only one, and the catch then falls back to the US dollar.
     */
    private Currency getDefaultCurrency() {
        Currency currency;
        try {
            currency = Currency.getInstance(ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));
        } catch (Exception e) {
            currency = Currency.getInstance(Locale.US);
        }
        return currency;
    }

    /**
     * Maps ISO codes to drawable names. Any other code, e.g. GBP, gets ic_question.
     */
    private String getCurrencyImageResId(String currencyCode) {
        switch (currencyCode) {
            case "USD":
                return "ic_usd";
            case "EUR":
                return "ic_eur";
            case "RUB":
                return "ic_rub";
            default:
                return "ic_question";
        }
    }

    private void upgrade_1(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Accounts", "fictive", " integer DEFAULT " + DbSchema.REGULAR);
    }

    private void upgrade_3(SQLiteDatabase db) {
        DbUtils.addColumn(db, "LocalCurrencies", "symbol");
        DbUtils.addColumn(db, "LocalCurrencies", "deleted", " integer DEFAULT " + DbSchema.ACTIVE);
    }

    private void upgrade_4(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Users", "pin");
        // pin_attempts here, and secret_attempts in upgrade_5, share the
        // DbSchema.PIN_ATTEMPTS_COUNT default.
        DbUtils.addColumn(db, "Users", "pin_attempts", " integer DEFAULT " + DbSchema.PIN_ATTEMPTS_COUNT);
        DbUtils.addColumn(db, "Users", "secret_question_id", " integer DEFAULT 1");
        DbUtils.addColumn(db, "Users", "secret_answer");
    }

    private void upgrade_5(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Users", "secret_attempts", " integer DEFAULT " + DbSchema.PIN_ATTEMPTS_COUNT);
        DbUtils.addColumn(db, "Users", "secret_last_failed_time_stamp");
    }

    private void upgrade_6(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Users", "last_success_login_time_stamp");
    }

    /**
     * Drops Budgets and recreates it from the current create clause, so budget rows stored before
     * version 7 are discarded.
     */
    private void upgrade_7(SQLiteDatabase db) {
        db.execSQL("drop table if exists Budgets");
        db.execSQL(DbSchema.BudgetTable.SQL_CREATE_CLAUSE);
    }

    private void upgrade_8(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "amount_original");
        DbUtils.addColumn(db, "Budgets", "to_base_amount_type", " integer DEFAULT 1");
        // The copy must follow the column addition. It fills amount_original with each budget
        // row's existing amount.
        db.execSQL("update Budgets set amount_original=amount");
    }

    private void upgrade_9(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "currency_rate", " REAL DEFAULT 1");
    }

    private void upgrade_10(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "pin", " INTEGER DEFAULT " + DbSchema.UNPINNED);
        DbUtils.addColumn(db, "Budgets", "time_stamp");
    }

    private void upgrade_11(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "accounts");
    }

    private void upgrade_12(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "qr_barcode_data");
    }

    private void upgrade_13(SQLiteDatabase db) {
        // In these calls the SQL type is written inside the column string rather than passed as a
        // separate argument.
        DbUtils.addColumn(db, "Transactions", "voucher_number INTEGER");
        DbUtils.addColumn(db, "Transactions", "voucher_date");
        DbUtils.addColumn(db, "Transactions", "voucher_shop");
        DbUtils.addColumn(db, "Transactions", "voucher_inn");
        DbUtils.addColumn(db, "Transactions", "voucher_items");
    }

    private void upgrade_14(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "voucher_total_sum INTEGER");
    }

    private void upgrade_15(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "parent_transaction_id INTEGER");
    }

    /**
     * sub_articles is added before addFoodSubArticles runs, because that method writes into it.
     */
    private void upgrade_16(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Articles", "sub_articles");
        DbUtils.addColumn(db, "Transactions", "sub_article_id INTEGER");
        addFoodSubArticles(db);
    }

    private void upgrade_17(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "parent_real_transaction_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "has_childs INTEGER DEFAULT " + DbSchema.NO_CHILDS);
        DbUtils.addColumn(db, "Transactions", "amount_src INTEGER");
        DbUtils.addColumn(db, "Transactions", "amount_original_src INTEGER");
    }

    /**
     * Reads every budget through the wrapper's getOld mapping, then rewrites the articles column
     * as JSON of ArticleSubArticleFilter items. All rows are read into the list before any update
     * is issued.
     */
    private void upgrade_18(SQLiteDatabase db) {
        List<Budget> items = new ArrayList<>();
        BudgetCursorWrapper cursor  = null;
        try {
            cursor  = new BudgetCursorWrapper(db.query("Budgets", null, null, null, null, null, null));
            while(cursor.moveToNext()) {
                items.add(cursor.getOld());
            }

            // An empty table returns here, and the finally block still closes the cursor.
            if(ListUtils.isEmpty(items)) { return; }

            for(Budget item : items) {
                // Budgets with no articles keep their stored value.
                if(!Utils.isNull(item.getArticles())) {
                    Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>() {}.getType();
                    String strArticles = AppGson.get().getGson().toJson(item.getArticles(), type);
                    db.execSQL(" update Budgets set articles = '" + strArticles +
                            "' where id=" + item.getID());
                }
            }
        } catch (Exception e) {
            // A failure is logged at debug level and swallowed, so onUpgrade continues with
            // upgrade_19 even if some budgets were not rewritten.
            Log.d(TAG, "upgrade_18: " + e.toString());
        } finally {
            if(!Utils.isNull(cursor)) { cursor.close(); }
        }
    }

    /**
     * Drops and rebuilds both SMS tables, discarding stored messages and user rules. It then seeds
     * three example rules without address2 values.
     */
    private void upgrade_19(SQLiteDatabase db) {
        db.execSQL("drop table if exists SmsMessages");
        db.execSQL(DbSchema.SmsMessageTable.SQL_CREATE_CLAUSE);
        db.execSQL("drop table if exists SmsMessageParsingRules");
        db.execSQL(DbSchema.SmsMessageParsingRulesTable.SQL_CREATE_CLAUSE);
        addSmsParsingRule(1, R.string.sms_address_example, R.string.sms_template_example1, DbSchema.INCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_CONSTANT, db);
        addSmsParsingRule(2, R.string.sms_address_example, R.string.sms_template_example2, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_CONSTANT, db);
        addSmsParsingRule(3, R.string.sms_address_example, R.string.sms_template_example3, DbSchema.OUTCOME, DbSchema.ACCOUNT_PARSING_TYPE_LIST, DbSchema.ARTICLE_PARSING_TYPE_LIST, db);
    }

    private void upgrade_20(SQLiteDatabase db) {
        // SchedulerTransactions is rebuilt empty from its current create clause before the link
        // columns are added to Transactions.
        db.execSQL("drop table if exists SchedulerTransactions");
        db.execSQL(DbSchema.SchedulerTransactionsTable.SQL_CREATE_CLAUSE);
        DbUtils.addColumn(db, "Transactions", "sms_rule_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "scheduler_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "deleted", " INTEGER DEFAULT " + DbSchema.ACTIVE);
    }

    private void upgrade_21(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "attachments");
    }

    private void upgrade_22(SQLiteDatabase db) {
        // Creates the scheduler table only when it is absent, so a file where upgrade_20 already
        // built it keeps its rows.
        if(!DbUtils.isTableExists(db, "SchedulerTransactions")) {
            db.execSQL(DbSchema.SchedulerTransactionsTable.SQL_CREATE_CLAUSE);
        }
    }

    private void upgrade_23(SQLiteDatabase db) {
        DbUtils.addTable(db, "Tags", DbSchema.TagsTable.SQL_CREATE_CLAUSE);
        DbUtils.addColumn(db, "Transactions", "tag1_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "tag2_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "trag3_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "trag4_id INTEGER");
        DbUtils.addColumn(db, "Transactions", "trag5_id INTEGER");
    }

    private void upgrade_24(SQLiteDatabase db) {
        // The second-account parsing type is declared with the constant type as its default.
        DbUtils.addColumn(db, "SmsMessageParsingRules", "account2_parsing_type", " INTEGER DEFAULT " + DbSchema.ACCOUNT_PARSING_TYPE_CONSTANT);
        DbUtils.addColumn(db, "SmsMessageParsingRules", "account2_constant_id", " INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "account2_source_string");
        DbUtils.addColumn(db, "SmsMessages", "account2_id", " INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "transaction2_id", " INTEGER");
    }

    private void upgrade_25(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SchedulerTransactions", "account2_id", " INTEGER");
        DbUtils.addColumn(db, "SchedulerTransactions", "notification_same_day", " INTEGER DEFAULT " + DbSchema.NO);
        DbUtils.addColumn(db, "SchedulerTransactions", "notification_before_day", " INTEGER DEFAULT " + DbSchema.NO);
    }

    private void upgrade_26(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Articles", "voucher_parsing_rules");
    }

    private void upgrade_27(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SmsMessageParsingRules", "address2");
    }

    private void upgrade_28(SQLiteDatabase db) {
        // Uses the same Widgets definition as createSchemaTables, so upgraded and new files get
        // the same table.
        DbUtils.addTable(db, "Widgets", "create table Widgets(id INTEGER, account_id INTEGER, PRIMARY KEY (id))");
    }

    private void upgrade_29(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Articles", "time_stamp");
    }

    /**
     * Changes app Settings only: any install upgraded from below version 30 is marked as having
     * finished the welcome flow. The database argument is unused.
     */
    private void upgrade_30(SQLiteDatabase db) {
        Settings.get(mContext).setWelcomeFinished(true);
    }

    private void upgrade_31(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "deleted", " INTEGER DEFAULT " + DbSchema.ACTIVE);
    }

    private void upgrade_32(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Accounts", "time_stamp");
    }

    private void upgrade_33(SQLiteDatabase db) {
        // Users whose Google Drive option is on are moved to the GOOGLE_DRIVE sync cloud type.
        // Everyone else keeps their current setting.
        if(Settings.get(mContext).isGoogleDriveEnable()) {
            Settings.get(mContext).setSyncCloudType(SyncCloudTypesEnum.GOOGLE_DRIVE);
        }
    }

    private void upgrade_34(SQLiteDatabase db) {
        // fraction_digits is declared with a default of 2.
        DbUtils.addColumn(db, "LocalCurrencies", "fraction_digits", " INTEGER DEFAULT " + 2);
        DbUtils.addColumn(db, "LocalCurrencies", "rate_id");
        DbUtils.addColumn(db, "LocalCurrencies", "time_stamp");
    }

    private void upgrade_35(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SchedulerTransactions", "year_month", " INTEGER DEFAULT 1");
    }

    private void upgrade_36(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SmsMessageParsingRules", "amount_constant_enabled", " INTEGER DEFAULT " + DbSchema.DISABLED);
        DbUtils.addColumn(db, "SmsMessageParsingRules", "amount_constant", " INTEGER DEFAULT 0");
    }

    private void upgrade_37(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SmsMessageParsingRules", "deleted", " INTEGER DEFAULT " + DbSchema.ACTIVE);
    }

    private void upgrade_38(SQLiteDatabase db) {
        // Same DeniedAutoCompleteTexts definition as in createSchemaTables.
        DbUtils.addTable(db, "DeniedAutoCompleteTexts", "create table DeniedAutoCompleteTexts(auto_complete_text, PRIMARY KEY (auto_complete_text))");
    }

    private void upgrade_39(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Accounts", "image_type", " INTEGER DEFAULT " + DbSchema.IMAGE_TYPE_REGULAR);
        DbUtils.addColumn(db, "Accounts", "image_emoji_text");
        DbUtils.addColumn(db, "Articles", "image_type", " INTEGER DEFAULT " + DbSchema.IMAGE_TYPE_REGULAR);
        DbUtils.addColumn(db, "Articles", "image_emoji_text");
        DbUtils.addColumn(db, "SmsMessages", "amount_source_string", StringUtils.EMPTY_STRING);
        DbUtils.addColumn(db, "SmsMessages", "message_type", " INTEGER DEFAULT " + DbSchema.MESSAGE_TYPE_SMS);
        DbUtils.addColumn(db, "Transactions", "message_type", " INTEGER DEFAULT " + DbSchema.MESSAGE_TYPE_SMS);
    }

    private void upgrade_40(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Tags", "text_color", " INTEGER DEFAULT 0");
    }

    private void upgrade_41(SQLiteDatabase db) {
        // Adds five tag id columns to each of the scheduler, parsing rule and SMS message tables.
        DbUtils.addColumn(db, "SchedulerTransactions", "tag1_id INTEGER");
        DbUtils.addColumn(db, "SchedulerTransactions", "tag2_id INTEGER");
        DbUtils.addColumn(db, "SchedulerTransactions", "tag3_id INTEGER");
        DbUtils.addColumn(db, "SchedulerTransactions", "tag4_id INTEGER");
        DbUtils.addColumn(db, "SchedulerTransactions", "tag5_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "tag1_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "tag2_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "tag3_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "tag4_id INTEGER");
        DbUtils.addColumn(db, "SmsMessageParsingRules", "tag5_id INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "tag1_id INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "tag2_id INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "tag3_id INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "tag4_id INTEGER");
        DbUtils.addColumn(db, "SmsMessages", "tag5_id INTEGER");
    }

    private void upgrade_42(SQLiteDatabase db) {
        // The group type column is declared with the regular account type as its default, and
        // spool with 0.
        DbUtils.addColumn(db, "Accounts", "group_account_type", " INTEGER DEFAULT " + DbSchema.ACCOUNT_TYPE_REGULAR);
        DbUtils.addColumn(db, "Accounts", "group_accounts");
        DbUtils.addColumn(db, "Accounts", "spool", " INTEGER DEFAULT 0");
        DbUtils.addColumn(db, "Transactions", "voucher_type", " INTEGER DEFAULT " + DbSchema.VOUCHER_TYPE_REGULAR);
    }

    private void upgrade_43(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "tags");
    }

    private void upgrade_44(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "account_balance_amount_original", " INTEGER");
    }

    private void upgrade_45(SQLiteDatabase db) {
        DbUtils.addColumn(db, "SmsMessageParsingRules", "inner_package_name");
    }

    private void upgrade_46(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Budgets", "do_not_show_warn", " INTEGER DEFAULT " + DbSchema.DISABLED);
    }

    private void upgrade_47(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Users", "parsing_rule_article_filter_income");
        DbUtils.addColumn(db, "Users", "parsing_rule_article_filter_outcome");
        // Runs after both Users columns are added, because the migration writes into them.
        upgrade_47_migrate(db);
    }

    /**
     * Collects the article filters of every parsing rule into one income list and one outcome
     * list, then stores both as JSON on the Users row with id 1. Rules with any other direction
     * are ignored, and duplicates are kept, e.g. two income rules sharing a filter item give two
     * copies. With no rules, both columns receive empty JSON arrays.
     */
    private void upgrade_47_migrate(SQLiteDatabase db) {
        SmsMessageParsingRuleCursorWrapper cursor  = null;
        List<SmsMessageParsingRule.ArticleFilterItem> itemsIncome = new ArrayList<>();
        List<SmsMessageParsingRule.ArticleFilterItem> itemsOutcome = new ArrayList<>();
        try {
            cursor  = new SmsMessageParsingRuleCursorWrapper(db.query("SmsMessageParsingRules", null, null, null, null, null, null));
            while(cursor.moveToNext()) {
                SmsMessageParsingRule item = cursor.getSmsMessageParsingRule();
                // Calling equals on the constant means a null direction does not throw. Such a
                // rule falls through both branches.
                if(DbSchema.INCOME.equals(item.getDirection())) {
                    if(!ListUtils.isEmpty(item.getArticles())) {
                        itemsIncome.addAll(item.getArticles());
                    }
                } else if(DbSchema.OUTCOME.equals(item.getDirection())) {
                    if(!ListUtils.isEmpty(item.getArticles())) {
                        itemsOutcome.addAll(item.getArticles());
                    }
                }
            }
            // update Users
            db.execSQL(" update Users" +
                         " set parsing_rule_article_filter_income = '" + AppGson.get().getGson().toJson(itemsIncome, new TypeToken<ArrayList<SmsMessageParsingRule.ArticleFilterItem>>() {}.getType()) + "'" +
                         ", parsing_rule_article_filter_outcome = '" + AppGson.get().getGson().toJson(itemsOutcome, new TypeToken<ArrayList<SmsMessageParsingRule.ArticleFilterItem>>() {}.getType()) + "'" +
                         " where id=1");
        } catch (Exception e) {
            // Errors are logged at debug level and swallowed, so the later upgrade steps still
            // run.
            Log.d(TAG, "upgrade_47_migrate: " + e.toString());
        } finally {
            if(!Utils.isNull(cursor)) { cursor.close(); }
        }
    }

    private void upgrade_48(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "rate", " REAL");
        DbUtils.addColumn(db, "SmsMessages", "rate", " REAL");
    }

    private void upgrade_49(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Accounts", "hidden", " INTEGER DEFAULT " + DbSchema.NOT_HIDDEN);
    }

    private void upgrade_50(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "rate_base", " REAL");
    }

    /**
     * Backfills create_time_stamp from time_stamp for every existing transaction, which can only
     * happen after the column is added.
     */
    private void upgrade_51(SQLiteDatabase db) {
        DbUtils.addColumn(db, "Transactions", "create_time_stamp");
        db.execSQL(" update Transactions set create_time_stamp = time_stamp");
    }

}
