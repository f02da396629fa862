package valnovex.personalaccounting.model;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.StringUtils;

/**
 * A sub-article of an Article. It has no table of its own: the article keeps its sub-articles
 * as a JSON list (Gson writes the field names) in Articles.sub_articles.
 */
public class ArticleSub implements ImageEmojiSupporting {

    /**
     * A new, active sub-article; the id must be free within its article (Article.getNextSubArticleId).
     */
    public ArticleSub(Integer id) {
        mID = id;
        mDeleted = DbSchema.ACTIVE;
    }

    public ArticleSub(Integer id, String name, String imageResourceId, Integer deleted, String voucherParsingRules) {
        mID = id;
        mName = name;
        mImageResourceId = imageResourceId;
        mDeleted = deleted;
        mVoucherParsingRules = voucherParsingRules;
    }

    private Integer mID; // unique within its article
    private String mName;
    private String mImageResourceId;
    private Integer mDeleted;
    private String mVoucherParsingRules; // comma-separated receipt item words that suggest this sub-article
    private Integer mImageType;
    private String mImageEmojiText;

    public Integer getID() {
        return mID;
    }
    public String getName() {
        return mName;
    }
    @Override
    public String getImageResourceId() {
        return mImageResourceId;
    }
    @Override
    public Integer getImageType() {
        return mImageType;
    }
    @Override
    public String getImageEmojiText() {
        return mImageEmojiText;
    }
    public Integer getDeleted() {
        return mDeleted;
    }
    public String getVoucherParsingRules() {
        return mVoucherParsingRules;
    }

    public void setName(String name) {
        mName = name;
    }
    public void setImageResourceId(String imageResourceId) {
        mImageResourceId = imageResourceId;
    }
    public void setImageType(Integer imageType) {
        mImageType = imageType;
    }
    public void setImageEmojiText(String imageEmojiText) {
        mImageEmojiText = imageEmojiText;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }
    public void setVoucherParsingRules(String voucherParsingRules) {
        mVoucherParsingRules = voucherParsingRules;
    }

    /**
     * Adds a receipt line name to the rules, unless a rule already matches it.
     */
    public void addVoucherParsingRule(String name) {
        mVoucherParsingRules = addVoucherParsingRule(mVoucherParsingRules, name);
    }

    /**
     * The rules with the name added (lower case, commas dropped), unless a rule already matches it.
     */
    static String addVoucherParsingRule(String rules, String name) {
        if (StringUtils.isNullOrBlank(name) || isVoucherParsingRulesMatch(rules, name))
            return rules;
        String rule = name.replace(",", StringUtils.ONE_SPACE_STRING).trim().toLowerCase();
        return StringUtils.isNullOrBlank(rules) ? rule : rules + "," + rule;
    }

    /**
     * True when a receipt line name holds one of the comma-separated rules (case ignored).
     */
    public static boolean isVoucherParsingRulesMatch(String rules, String name) {
        return getVoucherParsingRulesMatchLength(rules, name) > 0;
    }

    /**
     * The length of the longest of the comma-separated rules that the name holds (case ignored),
     * 0 when none does.
     */
    public static int getVoucherParsingRulesMatchLength(String rules, String name) {
        int length = 0;
        if (StringUtils.isNullOrBlank(rules) || StringUtils.isNullOrBlank(name))
            return length;
        for (String rule : rules.split(",")) {
            if (!StringUtils.isNullOrBlank(rule) && name.toLowerCase().contains(rule.trim().toLowerCase()))
                length = Math.max(length, rule.trim().length());
        }
        return length;
    }
}
