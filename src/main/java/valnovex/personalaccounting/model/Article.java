package valnovex.personalaccounting.model;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.Utils;

/**
 * A row of the Articles table (an income or outcome category). Its sub-articles are stored as
 * one JSON list in the sub_articles column.
 */
public class Article implements ImageEmojiSupporting {

    /**
     * No article is selected; no Articles row has this id.
     */
    public static final int UNDEFINED_ID = -1;

    public Article() {
        this(null);
    }

    public Article(Integer id) {
        mID = id;
    }

    private Integer mID;
    private String mName;
    private String mImageResourceId;
    private Integer mImageType;
    private String mImageEmojiText;
    private List<ArticleSub> mSubArticles;
    private Integer mDirection;
    private Integer mDeleted;
    private Integer mSystem;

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
    public List<ArticleSub> getSubArticles() {
        return mSubArticles;
    }
    public Integer getDirection() {
        return mDirection;
    }
    public Integer getDeleted() {
        return mDeleted;
    }

    /**
     * The sub-article with this id, deleted ones included (old transactions still point at them);
     * null when there is none.
     */
    public ArticleSub getSubArticleById(Integer id) {
        if (Utils.isNullVarArgs(id, mSubArticles)) {
            return null;
        }
        for (ArticleSub articleSub : mSubArticles) {
            if (id.equals(articleSub.getID())) {
                return articleSub;
            }
        }
        return null;
    }

    /**
     * The sub-article not deleted with exactly this name; null when there is none.
     */
    public ArticleSub getSubArticleByName(String name) {
        if (Utils.isNullVarArgs(name, mSubArticles)) {
            return null;
        }
        for (ArticleSub articleSub : mSubArticles) {
            if (name.equals(articleSub.getName()) && !DbSchema.DELETED.equals(articleSub.getDeleted())) {
                return articleSub;
            }
        }
        return null;
    }

    /**
     * One more than the highest id in use, deleted sub-articles included, so an id is never reused.
     */
    public Integer getNextSubArticleId() {
        int maxId = 0;
        if (!Utils.isNull(mSubArticles)) {
            for (ArticleSub articleSub : mSubArticles) {
                if (!Utils.isNull(articleSub.getID()) && articleSub.getID() > maxId) {
                    maxId = articleSub.getID();
                }
            }
        }
        return maxId + 1;
    }

    public void addSubArticle(ArticleSub articleSub) {
        if (Utils.isNull(mSubArticles)) {
            mSubArticles = new ArrayList<>();
        }
        mSubArticles.add(articleSub);
    }

    /**
     * Puts the given sub-article in the place of the one with the same id; nothing happens when
     * there is none.
     */
    public void replaceSubArticle(ArticleSub articleSub) {
        if (Utils.isNullVarArgs(articleSub, mSubArticles)) {
            return;
        }
        for (int i = 0; i < mSubArticles.size(); i++) {
            if (Utils.isEquals(mSubArticles.get(i).getID(), articleSub.getID())) {
                mSubArticles.set(i, articleSub);
                return;
            }
        }
    }

    public void removeSubArticle(ArticleSub articleSub) {
        if (Utils.isNullVarArgs(articleSub, mSubArticles)) {
            return;
        }
        mSubArticles.remove(articleSub);
    }

    public void setID(Integer id) {
        mID = id;
    }
    /**
     * Articles.system (DbSchema.ARTICLE_USER or ARTICLE_SYSTEM).
     */
    public void setSystem(Integer system) {
        mSystem = system;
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
    public void setSubArticles(List<ArticleSub> subArticles) {
        mSubArticles = subArticles;
    }
    public void setDirection(Integer direction) {
        mDirection = direction;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }

    private String mVoucherParsingRules; // comma-separated receipt item words that suggest this article

    public String getVoucherParsingRules() {
        return mVoucherParsingRules;
    }
    public void setVoucherParsingRules(String voucherParsingRules) {
        mVoucherParsingRules = voucherParsingRules;
    }
    public void addVoucherParsingRule(String name) {
        mVoucherParsingRules = ArticleSub.addVoucherParsingRule(mVoucherParsingRules, name);
    }
}
