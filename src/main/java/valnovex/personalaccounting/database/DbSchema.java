/*
 * Central names and codes for the SQLite storage. The top-level Integer constants are the values
 * stored in flag and type columns. The nested table classes hold table names, Cols classes of
 * column names and, for most tables, the CREATE TABLE text, which splices the same constants into
 * its DEFAULT values. Readers such as AccountCursorWrapper look columns up through Cols, so a
 * renamed constant makes DbCursorWrapper read null for a column that stored tables still have
 * under the old name.
 */
package valnovex.personalaccounting.database;

/**
 * Table names, columns, create clauses and the numeric codes stored in the database.
 * Each SQL_CREATE_CLAUSE holds every column of its table, including the ones that the upgrade
 * steps of DbSchemaHelper add, with the same types and defaults, so a fresh install and an
 * upgraded database end up with the same columns. Dates and time stamps are stored as
 * milliseconds, amounts as minor units (cents).
 */
public class DbSchema {

    // Transaction, article and SMS rule directions.
    public static final Integer INCOME = 1;
    /**
     * Every code here is a boxed Integer. The helpers compare them with equals and pass them into
     * queries through toString or bindLong, so ACTIVE goes into a query as "0", and the create
     * clauses turn it into "DEFAULT 0".
     */
    public static final Integer OUTCOME = 2;
    /**
     * AccountDbHelper's balance sum adds INCOME rows, subtracts OUTCOME rows and counts TRANSFER
     * rows as 0: income 1000, outcome 300 and a transfer of 200 give 700.
     */
    public static final Integer TRANSFER = 3;

    // deleted column
    public static final Integer ACTIVE = 0;
    /**
     * Account queries read a NULL deleted value as ACTIVE through "is null or deleted = 0". The
     * balance sums leave out only rows equal to DELETED, so any other value still counts.
     */
    public static final Integer DELETED = 1;

    // Accounts.fictive: a fictive account is left out of the all-accounts totals.
    public static final Integer REGULAR = 0;
    /**
     * getBalanceAll keeps accounts whose fictive value is NULL or anything but FICTIVE, so a NULL
     * reads as REGULAR.
     */
    public static final Integer FICTIVE = 1;

    // Accounts.hidden
    public static final Integer NOT_HIDDEN = 0;
    /**
     * getAllAccounts(false) drops rows equal to HIDDEN and keeps NULL ones as NOT_HIDDEN.
     */
    public static final Integer HIDDEN = 1;

    // Accounts.group_account_type
    public static final Integer ACCOUNT_TYPE_REGULAR = 0;
    /**
     * For a GROUP row the balance code ignores the row's own transactions and sums those of the
     * ids in group_accounts. AccountCursorWrapper reads a NULL type as ACCOUNT_TYPE_REGULAR.
     */
    public static final Integer ACCOUNT_TYPE_GROUP = 1;

    // Articles.system: system articles (the transfer articles 1 and 2) are created by the app.
    public static final Integer ARTICLE_USER = 0;
    public static final Integer ARTICLE_SYSTEM = 1;

    // image_type of accounts, articles and sub-articles
    public static final Integer IMAGE_TYPE_REGULAR = 0;
    /**
     * IMAGE_TYPE_REGULAR is the default of image_type in both the Accounts and the Articles
     * clause.
     */
    public static final Integer IMAGE_TYPE_EMOJI = 1;

    // enabled flags (SMS rules, budgets, constant amounts)
    public static final Integer DISABLED = 0;
    /**
     * Budgets and scheduler rows default to ENABLED. The enabled column of SMS rules has no
     * default, so a rule inserted without it holds NULL, which is neither code.
     */
    public static final Integer ENABLED = 1;

    // yes/no flags (scheduler notifications)
    public static final Integer NO = 0;
    /**
     * Both scheduler notification columns default to NO.
     */
    public static final Integer YES = 1;

    // Transactions.has_childs
    public static final Integer NO_CHILDS = 0;
    /**
     * New transaction rows default to NO_CHILDS.
     */
    public static final Integer HAS_CHILDS = 1;

    // Budgets.pin
    public static final Integer UNPINNED = 0;
    /**
     * New budget rows default to UNPINNED.
     */
    public static final Integer PINNED = 1;

    // message_type of SMS messages and transactions made from messages
    public static final Integer MESSAGE_TYPE_SMS = 0;

    // Transactions.voucher_type
    public static final Integer VOUCHER_TYPE_REGULAR = 0;
    /**
     * voucher_type defaults to VOUCHER_TYPE_REGULAR, and MESSAGE_TYPE_SMS is the default of
     * message_type in both Transactions and SmsMessages.
     */
    public static final Integer VOUCHER_TYPE_MANUAL_INPUT = 1;

    // account / article parsing types of SMS rules
    public static final Integer ACCOUNT_PARSING_TYPE_CONSTANT = 0;
    /**
     * The account and article parsing types use the same values 0 and 1, so only the column a
     * value sits in says which kind it is. account2_parsing_type defaults to
     * ACCOUNT_PARSING_TYPE_CONSTANT.
     */
    public static final Integer ACCOUNT_PARSING_TYPE_LIST = 1;
    public static final Integer ARTICLE_PARSING_TYPE_CONSTANT = 0;
    public static final Integer ARTICLE_PARSING_TYPE_LIST = 1;

    // PIN and secret answer tries before the screen blocks.
    public static final Integer PIN_ATTEMPTS_COUNT = 5;

    public static final class UsersTable {
        public static final String NAME = "Users";

        public static final class Cols {
            public static final String ID = "id";
            public static final String PIN = "pin";
            public static final String PIN_ATTEMPTS = "pin_attempts";
            public static final String SECRET_QUESTION_ID = "secret_question_id";
            public static final String SECRET_ANSWER = "secret_answer";
            public static final String SECRET_ATTEMPTS = "secret_attempts";
            public static final String SECRET_LAST_FAILED_TIME_STAMP = "secret_last_failed_time_stamp";
        }
    }

    public static final class SettingsTable {
        public static final String NAME = "Settings";

        public static final class Cols {
            public static final String ID = "id";
            public static final String BASE_CURR_ID = "base_curr_id";
        }
    }

    public static final class WidgetsTable {
        public static final String NAME = "Widgets";

        public static final class Cols {
            public static final String ID = "id";
            public static final String ACCOUNT_ID = "account_id";
        }
    }

    public static final class LocalCurrenciesTable {
        public static final String NAME = "LocalCurrencies";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String IMAGE_RESOURCE_ID = "image_resource_id";
            public static final String DELETED = "deleted";
            public static final String FRACTION_DIGITS = "fraction_digits";
            public static final String SYMBOL = "symbol";
            public static final String TIME_STAMP = "time_stamp";
        }

        /**
         * id has no declared type, so SQLite does not make it an alias of the rowid as it does for
         * the "id INTEGER" keys of the other clauses. A row here gets no automatic id. Type names
         * are case-insensitive, so "integer" and "INTEGER" give the same affinity. fraction_digits
         * defaults to 2, and rate_id has no constant in Cols.
         */
        public static final String SQL_CREATE_CLAUSE = "create table LocalCurrencies(" +
                "id, " +
                "name, " +
                "symbol, " +
                "image_resource_id, " +
                "deleted integer DEFAULT " + ACTIVE + ", " +
                "fraction_digits INTEGER DEFAULT 2, " +
                "rate_id, " +
                "time_stamp, " +
                "PRIMARY KEY (id))";
    }

    /**
     * Rates is created by DbSchemaHelper: amount units of curr_id_to per unit of curr_id_from on
     * posting_date.
     */
    public static final class RatesTable {
        /**
         * With amount 90, one unit of curr_id_from equals 90 units of curr_id_to on that posting
         * date.
         */
        public static final String NAME = "Rates";

        public static final class Cols {
            public static final String POSTING_DATE = "posting_date";
            public static final String CURR_ID_FROM = "curr_id_from";
            public static final String CURR_ID_TO = "curr_id_to";
            public static final String AMOUNT = "amount";
        }
    }

    public static final class AccountsTable {
        public static final String NAME = "Accounts";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String CURR_ID = "curr_id";
            public static final String IMAGE_RESOURCE_ID = "image_resource_id";
            public static final String FICTIVE = "fictive";
            public static final String TIME_STAMP = "time_stamp";
            public static final String IMAGE_TYPE = "image_type";
            public static final String IMAGE_EMOJI_TEXT = "image_emoji_text";
            public static final String DELETED = "deleted";
            public static final String GROUP_ACCOUNT_TYPE = "group_account_type";
            /**
             * Holds member ids as a JSON array such as [3,7]. AccountDbHelper writes it with Gson
             * and AccountCursorWrapper reads it back; it holds NULL when the model's list is null.
             */
            public static final String GROUP_ACCOUNTS = "group_accounts";
            /**
             * The manual order, counted from 1: insert gives max(spool) + 1 and updateManualOrder
             * rewrites it as 1, 2, 3 in list order. The column defaults to 0.
             */
            public static final String SPOOL = "spool";
            public static final String HIDDEN = "hidden";
        }

        /**
         * "id INTEGER" with "PRIMARY KEY (id)" makes id the rowid, so an insert without an id gets
         * a new one and SQLiteDatabase.insert returns it. Columns without a declared type, such as
         * name and curr_id, keep each value in the form it was written.
         */
        public static final String SQL_CREATE_CLAUSE = "create table Accounts(" +
                "id INTEGER, " +
                "name, " +
                "curr_id, " +
                "image_resource_id, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "fictive integer DEFAULT " + REGULAR + ", " +
                "time_stamp, " +
                "image_type INTEGER DEFAULT " + IMAGE_TYPE_REGULAR + ", " +
                "image_emoji_text, " +
                "group_account_type INTEGER DEFAULT " + ACCOUNT_TYPE_REGULAR + ", " +
                "group_accounts, " +
                "spool INTEGER DEFAULT 0, " +
                "hidden INTEGER DEFAULT " + NOT_HIDDEN + ", " +
                "PRIMARY KEY (id))";
    }

    public static final class ArticlesTable {
        public static final String NAME = "Articles";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String IMAGE_RESOURCE_ID = "image_resource_id";
            public static final String SUB_ARTICLES = "sub_articles";
            public static final String TIME_STAMP = "time_stamp";
            public static final String IMAGE_TYPE = "image_type";
            public static final String IMAGE_EMOJI_TEXT = "image_emoji_text";
            public static final String DIRECTION = "direction";
            public static final String SYSTEM = "system";
            public static final String DELETED = "deleted";
            public static final String VOUCHER_PARSING_RULES = "voucher_parsing_rules";
        }

        /**
         * system has no default, so an article inserted without it holds NULL rather than
         * ARTICLE_USER. direction is also left without a default.
         */
        public static final String SQL_CREATE_CLAUSE = "create table Articles(" +
                "id INTEGER, " +
                "name, " +
                "direction INTEGER, " +
                "image_resource_id, " +
                "system INTEGER, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "sub_articles, " +
                "voucher_parsing_rules, " +
                "time_stamp, " +
                "image_type INTEGER DEFAULT " + IMAGE_TYPE_REGULAR + ", " +
                "image_emoji_text, " +
                "PRIMARY KEY (id))";
    }

    /**
     * amount is in minor units of the base currency, amount_original in minor units of curr_id.
     * The tag columns 3 to 5 keep the names trag3_id..trag5_id that upgrade_23 gave them.
     */
    public static final class TransactionsTable {
        public static final String NAME = "Transactions";

        public static final class Cols {
            public static final String ID = "id";
            public static final String DIRECTION = "direction";
            /**
             * Every balance query of AccountDbHelper filters transactions on this column.
             */
            public static final String ACCOUNT_ID = "account_id";
            public static final String ARTICLE_ID = "article_id";
            public static final String SUB_ARTICLE_ID = "sub_article_id";
            public static final String CURR_ID = "curr_id";
            public static final String POSTING_DATE = "posting_date";
            public static final String AMOUNT = "amount";
            /**
             * Balances in the base currency sum AMOUNT. AMOUNT_ORIGINAL is summed only for an
             * account whose currency is not the base one.
             */
            public static final String AMOUNT_ORIGINAL = "amount_original";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TAG1_ID = "tag1_id";
            public static final String TAG2_ID = "tag2_id";
            /**
             * The SMS message, SMS rule and scheduler tables spell the same columns tag3_id to
             * tag5_id. A constant from one table's Cols therefore cannot stand in for another's,
             * and SQL text must take the name from the right class.
             */
            public static final String TAG3_ID = "trag3_id";
            public static final String TAG4_ID = "trag4_id";
            public static final String TAG5_ID = "trag5_id";
            public static final String DELETED = "deleted";
            public static final String CREATE_TIME_STAMP = "create_time_stamp";
            public static final String COMMENT = "comment";
            public static final String PARENT_TRANSACTION_ID = "parent_transaction_id";
            public static final String HAS_CHILDS = "has_childs";
            public static final String AMOUNT_SRC = "amount_src";
            public static final String AMOUNT_ORIGINAL_SRC = "amount_original_src";
            public static final String ATTACHMENTS = "attachments";
            public static final String SMS_RULE_ID = "sms_rule_id";
            public static final String SCHEDULER_ID = "scheduler_id";
            public static final String QR_BARCODE_DATA = "qr_barcode_data";
            public static final String VOUCHER_NUMBER = "voucher_number";
            public static final String VOUCHER_DATE = "voucher_date";
            public static final String VOUCHER_SHOP = "voucher_shop";
            public static final String VOUCHER_INN = "voucher_inn";
            public static final String VOUCHER_ITEMS = "voucher_items";
            public static final String VOUCHER_TOTAL_SUM = "voucher_total_sum";
            public static final String VOUCHER_TYPE = "voucher_type";
        }

        /**
         * Some columns here have no constant in Cols, among them parent_real_transaction_id,
         * message_type, account_balance_amount_original, rate and rate_base. rate and rate_base
         * are REAL, while amounts are INTEGER.
         */
        public static final String SQL_CREATE_CLAUSE = "create table Transactions(" +
                "id INTEGER, " +
                "direction INTEGER, " +
                "account_id INTEGER, " +
                "article_id INTEGER, " +
                "curr_id, " +
                "posting_date INTEGER, " +
                "amount INTEGER, " +
                "amount_original INTEGER, " +
                "comment, " +
                "time_stamp, " +
                "qr_barcode_data, " +
                "voucher_number INTEGER, " +
                "voucher_date, " +
                "voucher_shop, " +
                "voucher_inn, " +
                "voucher_items, " +
                "voucher_total_sum INTEGER, " +
                "parent_transaction_id INTEGER, " +
                "sub_article_id INTEGER, " +
                "parent_real_transaction_id INTEGER, " +
                "has_childs INTEGER DEFAULT " + NO_CHILDS + ", " +
                "amount_src INTEGER, " +
                "amount_original_src INTEGER, " +
                "sms_rule_id INTEGER, " +
                "scheduler_id INTEGER, " +
                "attachments, " +
                "tag1_id INTEGER, " +
                "tag2_id INTEGER, " +
                "trag3_id INTEGER, " +
                "trag4_id INTEGER, " +
                "trag5_id INTEGER, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "message_type INTEGER DEFAULT " + MESSAGE_TYPE_SMS + ", " +
                "voucher_type INTEGER DEFAULT " + VOUCHER_TYPE_REGULAR + ", " +
                "account_balance_amount_original INTEGER, " +
                "rate REAL, " +
                "rate_base REAL, " +
                "create_time_stamp, " +
                "PRIMARY KEY (id))";
    }

    /**
     * articles holds a JSON list of ArticleSubArticleFilter, accounts and tags JSON id lists.
     */
    public static final class BudgetTable {
        public static final String NAME = "Budgets";

        public static final class Cols {
            public static final String ID = "id";
            public static final String ARTICLES = "articles";
            public static final String NAME = "name";
            public static final String AMOUNT = "amount";
            public static final String AMOUNT_ORIGINAL = "amount_original";
            public static final String CURR_ID = "curr_id";
            /**
             * A REAL column, unlike the integer amounts; the clause gives it a default of 1.
             */
            public static final String CURRENCY_RATE = "currency_rate";
            public static final String ENABLED = "enabled";
            public static final String BUDGET_TYPE = "budget_type";
            public static final String PIN = "pin";
            public static final String TIME_STAMP = "time_stamp";
            public static final String ACCOUNTS = "accounts";
            public static final String TAGS = "tags";
        }

        /**
         * A budget inserted with only its amount and currency still gets currency_rate 1,
         * to_base_amount_type 1, enabled ENABLED, pin UNPINNED and do_not_show_warn DISABLED. The
         * last two of these defaults have no constant in Cols.
         */
        public static final String SQL_CREATE_CLAUSE = "create table Budgets(" +
                "id INTEGER, " +
                "name, " +
                "amount INTEGER, " +
                "curr_id, " +
                "articles, " +
                "enabled INTEGER DEFAULT " + ENABLED + ", " +
                "budget_type INTEGER, " +
                "amount_original, " +
                "to_base_amount_type integer DEFAULT 1, " +
                "currency_rate REAL DEFAULT 1, " +
                "pin INTEGER DEFAULT " + UNPINNED + ", " +
                "time_stamp, " +
                "accounts, " +
                "tags, " +
                "do_not_show_warn INTEGER DEFAULT " + DISABLED + ", " +
                "PRIMARY KEY (id))";
    }

    public static final class SmsMessageTable {
        /**
         * This class has no NAME or Cols, so the table name SmsMessages appears only inside the
         * clause. It keeps account and account2 ids, source strings and transaction ids side by
         * side for each message.
         */
        public static final String SQL_CREATE_CLAUSE = "create table SmsMessages(" +
                "id INTEGER, " +
                "address, " +
                "body, " +
                "message_date, " +
                "rule_id INTEGER, " +
                "status INTEGER, " +
                "direction INTEGER, " +
                "account_source_string, " +
                "account_id INTEGER, " +
                "article_id INTEGER, " +
                "sub_article_id INTEGER, " +
                "amount INTEGER, " +
                "amount_original INTEGER, " +
                "curr_id, " +
                "transaction_id INTEGER, " +
                "time_stamp, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "account2_source_string, " +
                "account2_id INTEGER, " +
                "transaction2_id INTEGER, " +
                "amount_source_string, " +
                "message_type INTEGER DEFAULT " + MESSAGE_TYPE_SMS + ", " +
                "tag1_id INTEGER, " +
                "tag2_id INTEGER, " +
                "tag3_id INTEGER, " +
                "tag4_id INTEGER, " +
                "tag5_id INTEGER, " +
                "rate REAL, " +
                "PRIMARY KEY (id))";
    }

    /**
     * articles and accounts hold JSON lists of SmsMessageParsingRule.ArticleFilterItem and
     * AccountFilterItem.
     */
    public static final class SmsMessageParsingRulesTable {
        public static final String NAME = "SmsMessageParsingRules";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String ADDRESS = "address";
            public static final String ADDRESS2 = "address2";
            public static final String INNER_PACKAGE_NAME = "inner_package_name";
            public static final String TEMPLATE_FORMAT = "template_format";
            public static final String DIRECTION = "direction";
            public static final String ACCOUNT_PARSING_TYPE = "account_parsing_type";
            public static final String ACCOUNT_CONSTANT_ID = "account_constant_id";
            public static final String ACCOUNT2_PARSING_TYPE = "account2_parsing_type";
            public static final String ACCOUNT2_CONSTANT_ID = "account2_constant_id";
            public static final String ARTICLE_PARSING_TYPE = "article_parsing_type";
            public static final String ARTICLE_CONSTANT_ID = "article_constant_id";
            public static final String SUB_ARTICLE_CONSTANT_ID = "sub_article_constant_id";
            public static final String AMOUNT_CONSTANT_ENABLED = "amount_constant_enabled";
            /**
             * amount_constant defaults to 0 and amount_constant_enabled to DISABLED, so a new rule
             * does not use a fixed amount unless both are written.
             */
            public static final String AMOUNT_CONSTANT = "amount_constant";
            public static final String ARTICLES = "articles";
            public static final String ACCOUNTS = "accounts";
            public static final String ENABLED = "enabled";
            public static final String DELETED = "deleted";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TAG1_ID = "tag1_id";
            public static final String TAG2_ID = "tag2_id";
            public static final String TAG3_ID = "tag3_id";
            public static final String TAG4_ID = "tag4_id";
            public static final String TAG5_ID = "tag5_id";
        }

        /**
         * enabled, direction and the first parsing types have no default. account2_parsing_type,
         * the amount columns and deleted do.
         */
        public static final String SQL_CREATE_CLAUSE = "create table SmsMessageParsingRules(" +
                "id INTEGER, " +
                "name, " +
                "address, " +
                "template_format, " +
                "direction INTEGER, " +
                "account_parsing_type INTEGER, " +
                "account_constant_id INTEGER, " +
                "article_parsing_type INTEGER, " +
                "article_constant_id INTEGER, " +
                "sub_article_constant_id INTEGER, " +
                "articles, " +
                "accounts, " +
                "enabled INTEGER, " +
                "time_stamp, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "account2_parsing_type INTEGER DEFAULT " + ACCOUNT_PARSING_TYPE_CONSTANT + ", " +
                "account2_constant_id INTEGER, " +
                "address2, " +
                "amount_constant_enabled INTEGER DEFAULT " + DISABLED + ", " +
                "amount_constant INTEGER DEFAULT 0, " +
                "tag1_id INTEGER, " +
                "tag2_id INTEGER, " +
                "tag3_id INTEGER, " +
                "tag4_id INTEGER, " +
                "tag5_id INTEGER, " +
                "inner_package_name, " +
                "PRIMARY KEY (id))";
    }

    public static final class SchedulerTransactionsTable {
        public static final String NAME = "SchedulerTransactions";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String DIRECTION = "direction";
            public static final String ACCOUNT_ID = "account_id";
            public static final String ACCOUNT2_ID = "account2_id";
            public static final String ARTICLE_ID = "article_id";
            public static final String SUB_ARTICLE_ID = "sub_article_id";
            public static final String CURR_ID = "curr_id";
            public static final String AMOUNT = "amount";
            public static final String AMOUNT_ORIGINAL = "amount_original";
            public static final String COMMENT = "comment";
            public static final String PERIOD_TYPE = "period_type";
            public static final String PERIOD_VALUE = "period_value";
            public static final String START_DATE = "start_date";
            public static final String END_DATE = "end_date";
            public static final String NEXT_POSTING_DATE = "next_posting_date";
            public static final String LAST_POSTING_DATE = "last_posting_date";
            public static final String ENABLED = "enabled";
            public static final String DELETED = "deleted";
            public static final String NOTIFICATION_SAME_DAY = "notification_same_day";
            public static final String NOTIFICATION_BEFORE_DAY = "notification_before_day";
        }

        /**
         * Cols names no time_stamp, year_month or tag columns, although the clause creates them.
         * year_month defaults to 1. The date columns have no declared type.
         */
        public static final String SQL_CREATE_CLAUSE = "create table SchedulerTransactions(" +
                "id INTEGER, " +
                "name, " +
                "direction INTEGER, " +
                "account_id INTEGER, " +
                "article_id INTEGER, " +
                "sub_article_id INTEGER, " +
                "curr_id, " +
                "amount INTEGER, " +
                "amount_original INTEGER, " +
                "comment, " +
                "period_type INTEGER, " +
                "period_value INTEGER, " +
                "start_date, " +
                "end_date, " +
                "next_posting_date, " +
                "last_posting_date, " +
                "enabled INTEGER DEFAULT " + ENABLED + ", " +
                "time_stamp, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "account2_id INTEGER, " +
                "notification_same_day INTEGER DEFAULT " + NO + ", " +
                "notification_before_day INTEGER DEFAULT " + NO + ", " +
                "year_month INTEGER DEFAULT 1, " +
                "tag1_id INTEGER, " +
                "tag2_id INTEGER, " +
                "tag3_id INTEGER, " +
                "tag4_id INTEGER, " +
                "tag5_id INTEGER, " +
                "PRIMARY KEY (id))";
    }

    public static final class TagsTable {
        public static final String NAME = "Tags";

        public static final class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String COLOR = "color";
            public static final String TEXT_COLOR = "text_color";
            public static final String IMAGE_RESOURCE_ID = "image_resource_id";
            public static final String TIME_STAMP = "time_stamp";
            public static final String DELETED = "deleted";
        }

        /**
         * color and text_color are INTEGER, and text_color defaults to 0.
         */
        public static final String SQL_CREATE_CLAUSE = "create table Tags(" +
                "id INTEGER, " +
                "name, " +
                "color INTEGER, " +
                "image_resource_id, " +
                "time_stamp, " +
                "deleted INTEGER DEFAULT " + ACTIVE + ", " +
                "text_color INTEGER DEFAULT 0, " +
                "PRIMARY KEY (id))";
    }

    /**
     * Comment texts the user took out of the auto-complete suggestions.
     */
    public static final class DeniedAutoCompleteTextsTable {
        public static final String NAME = "DeniedAutoCompleteTexts";

        public static final class Cols {
            public static final String AUTO_COMPLETE_TEXT = "auto_complete_text";
        }
    }
}
