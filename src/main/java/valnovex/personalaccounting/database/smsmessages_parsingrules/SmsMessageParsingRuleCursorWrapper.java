/*
 * Turns the current row of a SmsMessageParsingRules cursor into a SmsMessageParsingRule. Plain
 * columns are copied through the typed getters of DbCursorWrapper. The article and account filter
 * lists are stored as JSON text and are parsed with the app's shared Gson into lists of the rule's
 * nested filter item types.
 */
package valnovex.personalaccounting.database.smsmessages_parsingrules;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.SmsMessageParsingRulesTable.Cols;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.utils.StringUtils;

public class SmsMessageParsingRuleCursorWrapper extends DbCursorWrapper {

    public SmsMessageParsingRuleCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The rule of the current row. Columns the table lacks (an older version during an upgrade)
     * are left null.
     */
    public SmsMessageParsingRule getSmsMessageParsingRule() {
        // The id and the tag ids are read as Longs, while the type and flag columns are read as
        // integers.
        SmsMessageParsingRule rule = new SmsMessageParsingRule(getLongValue(Cols.ID));
        rule.setName(getStringValue(Cols.NAME));
        rule.setAddress(getStringValue(Cols.ADDRESS));
        rule.setAddress2(getStringValue(Cols.ADDRESS2));
        rule.setInnerPackageName(getStringValue(Cols.INNER_PACKAGE_NAME));
        rule.setTemplateFormat(getStringValue(Cols.TEMPLATE_FORMAT));
        rule.setDirection(getInteger(Cols.DIRECTION));
        rule.setAccountParsingType(getInteger(Cols.ACCOUNT_PARSING_TYPE));
        rule.setAccountConstantID(getInteger(Cols.ACCOUNT_CONSTANT_ID));
        rule.setAccount2ParsingType(getInteger(Cols.ACCOUNT2_PARSING_TYPE));
        rule.setAccount2ConstantID(getInteger(Cols.ACCOUNT2_CONSTANT_ID));
        rule.setArticleParsingType(getInteger(Cols.ARTICLE_PARSING_TYPE));
        rule.setArticleConstantID(getInteger(Cols.ARTICLE_CONSTANT_ID));
        rule.setSubArticleConstantID(getInteger(Cols.SUB_ARTICLE_CONSTANT_ID));
        rule.setAmountConstantEnabled(getInteger(Cols.AMOUNT_CONSTANT_ENABLED));
        rule.setAmountConstant(getLongValue(Cols.AMOUNT_CONSTANT));
        rule.setEnabled(getInteger(Cols.ENABLED));
        rule.setDeleted(getInteger(Cols.DELETED));
        rule.setTimeStamp(getDate(Cols.TIME_STAMP));
        rule.setTag1ID(getLongValue(Cols.TAG1_ID));
        rule.setTag2ID(getLongValue(Cols.TAG2_ID));
        rule.setTag3ID(getLongValue(Cols.TAG3_ID));
        rule.setTag4ID(getLongValue(Cols.TAG4_ID));
        rule.setTag5ID(getLongValue(Cols.TAG5_ID));
        // Null or blank text skips parsing, so setArticles is not called and the rule keeps
        // whatever list it was constructed with.
        String articles = getStringValue(Cols.ARTICLES);
        if (!StringUtils.isNullOrBlank(articles)) {
            // The anonymous TypeToken subclass carries the generic type, an ArrayList of
            // ArticleFilterItem, to Gson, so the elements are built as that class rather than as
            // maps. Text that is not valid JSON makes Gson throw, and the exception reaches the
            // caller.
            rule.setArticles(AppGson.get().getGson().fromJson(articles,
                    new TypeToken<ArrayList<SmsMessageParsingRule.ArticleFilterItem>>() {}.getType()));
        }
        String accounts = getStringValue(Cols.ACCOUNTS);
        if (!StringUtils.isNullOrBlank(accounts)) {
            // Same steps as for the articles, with AccountFilterItem as the element type.
            rule.setAccounts(AppGson.get().getGson().fromJson(accounts,
                    new TypeToken<ArrayList<SmsMessageParsingRule.AccountFilterItem>>() {}.getType()));
        }
        return rule;
    }
}
