/*
 * Holds the settings of one SMS message rule: sender addresses, a package name, a message
 * template, a direction, enabled and deleted markers, and for the amount, the article and two
 * accounts either a hard-coded value or a parsing type, plus five tag slots inherited from
 * TagsSupportingBase. The nested ArticleFilterItem and AccountFilterItem types are name-keyed
 * entries kept in lists on the rule, and their static find and replace helpers scan such lists by
 * exact name. getEnabledParsingRulesCount works over a whole list of rules rather than one. clone
 * gives a shallow copy, so a rule and its clone share the same filter lists until one of them is
 * given a new list.
 */
package valnovex.personalaccounting.model;

import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.Utils;

public class SmsMessageParsingRule extends TagsSupportingBase implements Cloneable{

    /**
     * Object.clone copies every field, including the inherited tag IDs, but only as references:
     * mAccounts and mArticles point to the same list objects in both rules, so adding an item to a
     * list on the copy changes the original too.
     */
    @Override
    public SmsMessageParsingRule clone() {
        try {
            return (SmsMessageParsingRule)super.clone();
        } catch (CloneNotSupportedException e) {
            // this should never happen because the class is Cloneable
            throw new AssertionError();
        }
    }


    /**
     * Entry linking a name to an article ID and a sub-article ID, both nullable; lists of these
     * entries are matched by name only.
     */
    public static class ArticleFilterItem {
        private String mName;
        private Integer mArticleId;
        private Integer mSubArticleId;

        public ArticleFilterItem(){}

        public ArticleFilterItem(final String name){
            this.mName = name;
        }

        public ArticleFilterItem(final String name, Integer articleId, Integer subArticleId){
            this.mName = name;
            this.mArticleId = articleId;
            this.mSubArticleId = subArticleId;
        }

        /**
         * Linear scan that returns the first item whose name equals the given one exactly
         * (case-sensitive String.equals), or null when the list or the name is null or nothing
         * matches; with duplicate names the later items are never returned.
         */
        public static ArticleFilterItem find(final List<ArticleFilterItem> list, String name){
            if( Utils.isNull(list) || Utils.isNull(name) )
                return null;
            for(ArticleFilterItem af : list){
                if( af.getName().equals(name) ) {
                    return af;
                }
            }
            return null;
        }

        /**
         * Copies src's article and sub-article IDs onto every item whose name equals src's name,
         * so all duplicates are updated, not just the first; names stay as they are, src itself is
         * never added, and a name with no match leaves the list unchanged. Example: a list holding
         * "Food" with (1, 2) and src "Food" with (3, null) ends with "Food" holding (3, null).
         */
        public static void replace(final List<ArticleFilterItem> list, ArticleFilterItem src){
            if( Utils.isNull(list) || Utils.isNull(src) )
                return;
            for(ArticleFilterItem af : list){
                if( af.getName().equals(src.getName()) ) {
                    af.setArticleId(src.getArticleId());
                    af.setSubArticleId(src.getSubArticleId());
                }
            }
        }

        public Integer getArticleId() {
            return mArticleId;
        }

        public String getName() { return mName; }

        public Integer getSubArticleId() {
            return mSubArticleId;
        }

        public void setArticleId(Integer articleId) {
            mArticleId = articleId;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setSubArticleId(Integer subArticleId) {
            mSubArticleId = subArticleId;
        }
    }

    /**
     * Entry linking a name to a nullable account ID; unlike ArticleFilterItem it has a find helper
     * but no replace helper.
     */
    public static class AccountFilterItem{
        private String mName;
        private Integer mAccountId;

        public AccountFilterItem(){}

        public AccountFilterItem(final String name){
            this.mName = name;
        }

        public AccountFilterItem(final String name, Integer accountId) {
            this.mName = name;
            this.mAccountId = accountId;
        }

        /**
         * Same first-match, exact-name scan as ArticleFilterItem.find, returning null for a null
         * list, a null name or no match.
         */
        public static AccountFilterItem find(final List<AccountFilterItem> list, String name){
            if( Utils.isNull(list) || Utils.isNull(name) )
                return null;
            for(AccountFilterItem af : list){
                if( af.getName().equals(name) ) {
                    return af;
                }
            }
            return null;
        }

        public Integer getAccountId() {
            return mAccountId;
        }

        public String getName() { return mName; }

        public void setAccountId(Integer accountId) {
            mAccountId = accountId;
        }

        public void setName(String name) {
            mName = name;
        }
    }


    /**
     * The ID stays null, because this delegates to the one-argument constructor with null.
     */
    public SmsMessageParsingRule(){
        this(null);
    }

    public SmsMessageParsingRule(final Long id){
        this.mID = id;
    }

    /**
     * Counts rules whose enabled value equals DbSchema.ENABLED; null entries are skipped, rules
     * with any other value or a null value are not counted, and an empty list gives 0. Example:
     * enabled, null, disabled, enabled gives 2.
     */
    public static int getEnabledParsingRulesCount(List<SmsMessageParsingRule> parsingRules){
        int cnt = 0;
        for(SmsMessageParsingRule spr : parsingRules){
            if( Utils.isNull(spr) )
                continue;
            if( DbSchema.ENABLED.equals(spr.getEnabled()) )
                ++cnt;
        }
        return cnt;
    }

    public Integer getAccountConstantID() {
        return mAccountConstantID;
    }
    public Integer getAccount2ConstantID() { return mAccount2ConstantID; }
    public Integer getAccountParsingType() {
        return mAccountParsingType;
    }
    public Integer getAccount2ParsingType() { return mAccount2ParsingType; }
    public String getAddress() {
        return mAddress;
    }
    public String getAddress2() { return mAddress2; }
    public Integer getArticleConstantID() {
        return mArticleConstantID;
    }
    public Integer getSubArticleConstantID() {
        return mSubArticleConstantID;
    }
    public Integer getArticleParsingType() {
        return mArticleParsingType;
    }
    public Long getAmountConstant() {
        return mAmountConstant;
    }
    public Integer getDeleted() {
        return mDeleted;
    }
    public Integer getDirection() {
        return mDirection;
    }
    public Integer getEnabled() {
        return mEnabled;
    }
    public Long getID() {
        return mID;
    }
    public Integer getAmountConstantEnabled() {
        return mAmountConstantEnabled;
    }
    public String getName() {
        return mName;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public String getTemplateFormat() {
        return mTemplateFormat;
    }
    /**
     * Returns the rule's own list, not a copy, so changes made through it alter this rule and any
     * clone sharing that list.
     */
    public List<AccountFilterItem> getAccounts() { return mAccounts; }
    @Deprecated
    public List<ArticleFilterItem> getArticles() { return mArticles; }
    public String getInnerPackageName() {
        return mInnerPackageName;
    }


    public void setAccountConstantID(Integer accountConstantID) {
        mAccountConstantID = accountConstantID;
    }
    public void setAccount2ConstantID(Integer account2ConstantID) {
        mAccount2ConstantID = account2ConstantID;
    }
    public void setAccountParsingType(Integer accountParsingType) {
        mAccountParsingType = accountParsingType;
    }
    public void setAccount2ParsingType(Integer account2ParsingType) {
        mAccount2ParsingType = account2ParsingType;
    }
    public void setAddress(String address) {
        mAddress = address;
    }
    public void setAddress2(String address2) {
        mAddress2 = address2;
    }
    public void setArticleConstantID(Integer articleConstantID) {
        mArticleConstantID = articleConstantID;
    }
    public void setSubArticleConstantID(Integer subArticleConstantID) {
        mSubArticleConstantID = subArticleConstantID;
    }
    public void setArticleParsingType(Integer articleParsingType) {
        mArticleParsingType = articleParsingType;
    }
    public void setAmountConstant(Long amountConstant) {
        mAmountConstant = amountConstant;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }
    public void setDirection(Integer direction) {
        mDirection = direction;
    }
    public void setEnabled(Integer enabled) {
        mEnabled = enabled;
    }
    public void setID(Long ID) {
        mID = ID;
    }
    public void setAmountConstantEnabled(Integer amountConstantEnabled) {
        mAmountConstantEnabled = amountConstantEnabled;
    }
    public void setName(String name) {
        mName = name;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
    public void setTemplateFormat(String templateFormat) {
        mTemplateFormat = templateFormat;
    }
    /**
     * Stores the given list reference as is, so later changes to that list show up in the rule.
     */
    public void setAccounts(List<AccountFilterItem> accounts) { mAccounts = accounts; }
    @Deprecated
    public void setArticles(List<ArticleFilterItem> articles) { mArticles = articles; }
    public void setInnerPackageName(String packageName) {
        mInnerPackageName = packageName;
    }


    private Long mID; // Unique ID for each SMS rule
    private String mName; // User-friendly name of SMS rule

    private Date mTimeStamp;
    private String mAddress;
    private String mAddress2;
    private String mInnerPackageName;
    private String mTemplateFormat; // Format template of SMS message
    private Integer mDirection; // Direction (income/outcome) of SMS rule
    private Integer mDeleted;
    private Integer mEnabled;

    private Integer mAmountConstantEnabled;
    private Long mAmountConstant; // Hardcoded amount value for SMS message rule
    private Integer mArticleConstantID; // Hardcoded Article ID for SMS message rule
    private Integer mSubArticleConstantID; // Hardcoded sub-article ID for SMS message rule
    private Integer mArticleParsingType; // Parsing type for Article
    private Integer mAccountConstantID; // Hardcoded Account ID for SMS message rule
    private Integer mAccount2ConstantID; // Hardcoded Account ID ( to ) for SMS message rule
    private Integer mAccountParsingType; // Parsing type for Account
    private Integer mAccount2ParsingType; // Parsing type for Account ( to )

    @Deprecated
    private List<ArticleFilterItem> mArticles; // Article to which accessory sms
    private List<AccountFilterItem> mAccounts; // Account to which accessory sms
}
