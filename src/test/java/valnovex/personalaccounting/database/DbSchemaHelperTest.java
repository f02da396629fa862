/*
 * Tests the database layer: the seeds of a fresh database, the upgrade of a version 30 file to the
 * current schema, and the totals of a period. The upgrade test builds the old file with a plain
 * SQLiteOpenHelper under the same database name and then lets DbSchemaHelper open it. It then
 * compares each listed table's columns with those that onCreate gives on an in-memory database.
 * Counts go through DatabaseUtils on the helper's operation database. addTransaction inserts
 * through TransactionDbHelper, so rows are stored the way the app stores them. The totals test
 * checks the sums, including the boundaries of the period, and the month bounds that
 * PageItemsHolder returns.
 */
package valnovex.personalaccounting.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleDescriptor;
import valnovex.personalaccounting.model.ArticleSubDescriptor;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.PageItemsHolder;
import valnovex.personalaccounting.others.TotalsHelper;

@RunWith(RobolectricTestRunner.class)
public class DbSchemaHelperTest extends AppTestBase {

    /**
     * Only these tables are compared after the upgrade; a table missing from this list is not
     * checked.
     */
    private static final String[] TABLES = {"Users", "LocalCurrencies", "Settings", "Rates", "Accounts", "Articles",
            "Transactions", "Budgets", "SmsMessages", "SmsMessageParsingRules", "SchedulerTransactions", "Tags",
            "Widgets", "DeniedAutoCompleteTexts"};

    private SQLiteDatabase db() {
        return DbSchemaHelper.get(context()).getOperationDatabase();
    }

    /**
     * A null selection counts every row; args fill the ? placeholders in order.
     */
    private long count(String table, String selection, String... args) {
        return DatabaseUtils.queryNumEntries(db(), table, selection, args);
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new TreeSet<>();
        try (Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (cursor.moveToNext())
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void freshDatabaseHasSeeds() {
        // Set before this test's first db() call, so seeding runs under this locale and the
        // lookups below by plain ids would miss rows written with other digits.
        RuntimeEnvironment.setQualifiers("ar"); // a device in Arabic, whose digits are not ASCII
        assertEquals(DbSchemaHelper.VERSION, db().getVersion());
        assertEquals(1, count("Users", "id = 1"));
        // The Settings table keeps its single row under the key 'Settings'. Its base currency must
        // also be a seeded LocalCurrencies row.
        String baseCurrency = DatabaseUtils.stringForQuery(db(), "select base_curr_id from Settings where id = 'Settings'", null);
        assertEquals(1, count("LocalCurrencies", "id = ?", baseCurrency));
        assertEquals(1, count("LocalCurrencies", "id = 'USD'"));
        assertEquals(1, count("LocalCurrencies", "id = 'EUR'"));
        assertEquals(1, count("Accounts", "id = 1 and name = 'Cash'"));
        assertEquals(1, count("Accounts", "id = 2 and name = 'Bank card'"));
        assertEquals(ArticleDescriptor.ARTICLE_DEFAULTS.length, count("Articles", null));
        // Article 36 is the seeded income article that addTransaction uses for income.
        assertEquals(1, count("Articles", "id = 36 and direction = ?", DbSchema.INCOME.toString()));
        // Seeded sub-articles sit under article 14, the outcome article used elsewhere in these
        // tests.
        assertEquals(ArticleSubDescriptor.ARTICLE_SUB_DEFAULTS.length,
                ArticleDbHelper.get(context()).getArticleById(14).getSubArticles().size());
        // Six seeded parsing rules start disabled.
        assertEquals(6, count("SmsMessageParsingRules", "enabled = 0"));
    }

    @Test
    public void oldVersionUpgradesKeepingRows() {
        // Same file name as the app's database, so DbSchemaHelper later opens this file and sees
        // version 30.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context(), DbSchemaHelper.DATABASE_NAME, null, 30) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table Users(id INTEGER, name, pin, pin_attempts integer DEFAULT 5, secret_question_id integer DEFAULT 1, secret_answer, secret_attempts integer DEFAULT 5, secret_last_failed_time_stamp, last_success_login_time_stamp, PRIMARY KEY (id))");
                db.execSQL("create table LocalCurrencies(id, name, symbol, image_resource_id, deleted integer DEFAULT 0, PRIMARY KEY (id))");
                db.execSQL("create table Settings(id, base_curr_id, PRIMARY KEY (id))");
                db.execSQL("create table Rates(posting_date, curr_id_from, curr_id_to, amount REAL, PRIMARY KEY (posting_date,curr_id_from,curr_id_to))");
                db.execSQL("create table Accounts(id INTEGER, name, curr_id, image_resource_id, deleted INTEGER DEFAULT 0, fictive integer DEFAULT 0, PRIMARY KEY (id))");
                db.execSQL("create table Articles(id INTEGER, name, direction INTEGER, image_resource_id, system INTEGER, deleted INTEGER DEFAULT 0, sub_articles, voucher_parsing_rules, time_stamp, PRIMARY KEY (id))");
                db.execSQL("create table Transactions(id INTEGER, direction INTEGER, account_id INTEGER, article_id INTEGER, curr_id, posting_date INTEGER, amount INTEGER, amount_original INTEGER, comment, time_stamp, qr_barcode_data, voucher_number INTEGER, voucher_date, voucher_shop, voucher_inn, voucher_items, voucher_total_sum INTEGER, parent_transaction_id INTEGER, sub_article_id INTEGER, parent_real_transaction_id INTEGER, has_childs INTEGER DEFAULT 0, amount_src INTEGER, amount_original_src INTEGER, sms_rule_id INTEGER, scheduler_id INTEGER, attachments, tag1_id INTEGER, tag2_id INTEGER, trag3_id INTEGER, trag4_id INTEGER, trag5_id INTEGER, PRIMARY KEY (id))");
                db.execSQL("create table Budgets(id INTEGER, name, amount INTEGER, curr_id, articles, enabled INTEGER DEFAULT 1, budget_type INTEGER, amount_original, to_base_amount_type integer DEFAULT 1, currency_rate REAL DEFAULT 1, pin INTEGER DEFAULT 0, time_stamp, accounts, PRIMARY KEY (id))");
                db.execSQL("create table SmsMessages(id INTEGER, address, body, message_date, rule_id INTEGER, status INTEGER, direction INTEGER, account_source_string, account_id INTEGER, article_id INTEGER, sub_article_id INTEGER, amount INTEGER, amount_original INTEGER, curr_id, transaction_id INTEGER, time_stamp, deleted INTEGER DEFAULT 0, account2_source_string, account2_id INTEGER, transaction2_id INTEGER, PRIMARY KEY (id))");
                db.execSQL("create table SmsMessageParsingRules(id INTEGER, name, address, template_format, direction INTEGER, account_parsing_type INTEGER, account_constant_id INTEGER, article_parsing_type INTEGER, article_constant_id INTEGER, sub_article_constant_id INTEGER, articles, accounts, enabled INTEGER, time_stamp, deleted INTEGER DEFAULT 0, account2_parsing_type INTEGER DEFAULT 0, account2_constant_id INTEGER, address2, PRIMARY KEY (id))");
                db.execSQL("create table SchedulerTransactions(id INTEGER, name, direction INTEGER, account_id INTEGER, article_id INTEGER, sub_article_id INTEGER, curr_id, amount INTEGER, amount_original INTEGER, comment, period_type INTEGER, period_value INTEGER, start_date, end_date, next_posting_date, last_posting_date, enabled INTEGER DEFAULT 1, time_stamp, deleted INTEGER DEFAULT 0, account2_id INTEGER, notification_same_day INTEGER DEFAULT 0, notification_before_day INTEGER DEFAULT 0, PRIMARY KEY (id))");
                db.execSQL("create table Tags(id INTEGER, name, color INTEGER, image_resource_id, time_stamp, deleted INTEGER DEFAULT 0, PRIMARY KEY (id))");
                db.execSQL("create table Widgets(id INTEGER, account_id INTEGER, PRIMARY KEY (id))");
                db.execSQL("insert into Users(id, name) values (1, 'Default')");
                db.execSQL("insert into Accounts(id, name, curr_id, image_resource_id) values (7, 'Wallet', 'USD', 'ic_wallet')");
                db.execSQL("insert into Transactions(id, direction, account_id, article_id, curr_id, posting_date, amount, amount_original, time_stamp) values (5, 1, 7, 36, 'USD', 1000, 1250, 1250, 2000)");
                // The rule's article filter is stored as JSON in this old column. The upgrade is
                // expected to carry the SHOP entry into the Users row.
                db.execSQL("insert into SmsMessageParsingRules(id, direction, articles) values (1, 1, '[{\"mName\":\"SHOP\",\"mArticleId\":14}]')");
            }

            // Never runs, because the file is new and is only created at version 30.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase runs onCreate. close then frees the file before DbSchemaHelper opens
        // and upgrades it.
        old.getWritableDatabase();
        old.close();

        assertEquals(DbSchemaHelper.VERSION, db().getVersion());
        // hidden, deleted and create_time_stamp did not exist at version 30. The old rows get 0
        // and 0, and create_time_stamp takes the old time_stamp of 2000.
        assertEquals(1, count("Accounts", "id = 7 and name = 'Wallet' and hidden = 0"));
        assertEquals(1, count("Transactions", "id = 5 and amount = 1250 and deleted = 0 and create_time_stamp = 2000"));
        assertTrue(DatabaseUtils.stringForQuery(db(), "select parsing_rule_article_filter_income from Users where id = 1", null).contains("SHOP"));

        // A null path gives an in-memory database, so onCreate here leaves the app's file alone.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        DbSchemaHelper.get(context()).onCreate(fresh);
        for (String table : TABLES)
            assertEquals(table, columns(fresh, table), columns(db(), table));
        fresh.close();
    }

    @Test
    public void totalsOfAPeriod() {
        // With the US locale, amounts format as "70.00", with a dot and no other grouping.
        Locale.setDefault(Locale.US);
        Date from = new Date(1_700_000_000_000L);
        Date to = new Date(from.getTime() + 86_400_000L);
        // Account 1 before the period: 10000 - 3000 = 7000, which is 70.00 in stock.
        addTransaction(1, DbSchema.INCOME, 10000, from.getTime() - 1);
        addTransaction(1, DbSchema.OUTCOME, 3000, from.getTime() - 1);
        // Income at exactly from and outcome at exactly to are both counted, so both ends of the
        // period are included.
        addTransaction(1, DbSchema.INCOME, 5000, from.getTime());
        addTransaction(1, DbSchema.OUTCOME, 2000, to.getTime());
        addTransaction(2, DbSchema.OUTCOME, 400, to.getTime());
        long deleted = addTransaction(1, DbSchema.OUTCOME, 999, from.getTime());
        // The 999 row is marked deleted and left out. The 777 row falls 1 ms after to and is left
        // out too.
        db().execSQL("update Transactions set deleted = ? where id = ?", new Object[]{DbSchema.DELETED, deleted});
        addTransaction(1, DbSchema.INCOME, 777, to.getTime() + 1);

        TotalsHelper.TotalsDataFormatted totals = TotalsHelper.getTotalsFormatted(from, to, 1, TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        assertNotNull(totals);
        // Balance 5000 - 2000 = 3000, which is 30.00. Out stock is 70.00 + 30.00 = 100.00.
        assertEquals("70.00", totals.getInStock());
        assertEquals("50.00", totals.getIncome());
        assertEquals("20.00", totals.getOutcome());
        assertEquals("30.00", totals.getBalance());
        assertEquals("100.00", totals.getOutStock());
        // The rounded out stock drops the decimals, giving 100.
        assertEquals("100", totals.getOutStockRounded());
        assertEquals(30.0, totals.getBalanceAmount(), 0.001);

        // Adding account 2's 400 outcome gives an outcome of 2000 + 400 = 24.00 and an out stock
        // of 100.00 - 4.00 = 96.00.
        TotalsHelper.TotalsDataFormatted all = TotalsHelper.getTotalsFormatted(from, to, Account.ALL_ACCOUNTS_ID, TotalsHelper.ARTICLE_AMOUNTS_NEED_RE_CALC, context());
        assertEquals("24.00", all.getOutcome());
        assertEquals("96.00", all.getOutStock());

        // The default period is the month from its first day.
        PageItemContent month = PageItemsHolder.get(context()).getPageItemByDate(new GregorianCalendar(2024, 4, 17, 15, 30).getTime());
        // GregorianCalendar months count from zero, so 4 is May. The period ends at the last
        // millisecond of May, one before June 1.
        assertEquals(new GregorianCalendar(2024, 4, 1).getTime(), month.getDateFrom());
        assertEquals(new GregorianCalendar(2024, 5, 1).getTimeInMillis() - 1, month.getDateTo().getTime());
    }

    /**
     * Income rows go to article 36 and all others to article 14. The currency comes from the
     * account's own row. The new row id is returned so a test can update that row.
     */
    private long addTransaction(int accountId, Integer direction, long amount, long postingDate) {
        Transaction transaction = new Transaction();
        transaction.setDirection(direction);
        transaction.setAccountID(accountId);
        transaction.setArticleID(DbSchema.INCOME.equals(direction) ? 36 : 14);
        transaction.setCurrID(DatabaseUtils.stringForQuery(db(), "select curr_id from Accounts where id = " + accountId, null));
        transaction.setPostingDate(new Date(postingDate));
        transaction.setAmount(amount);
        transaction.setAmountOriginal(amount);
        return TransactionDbHelper.get(context()).insert(transaction);
    }
}
