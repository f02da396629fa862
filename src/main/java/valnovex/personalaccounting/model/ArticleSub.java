package valnovex.personalaccounting.model;

/**
 * A sub-article of an Article. It has no table of its own: the article keeps its sub-articles
 * as a JSON list (Gson writes the field names) in Articles.sub_articles.
 */
public class ArticleSub {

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
}
