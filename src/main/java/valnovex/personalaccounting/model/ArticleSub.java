package valnovex.personalaccounting.model;

import valnovex.personalaccounting.database.DbSchema;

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
}
