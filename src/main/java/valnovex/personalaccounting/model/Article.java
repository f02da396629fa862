package valnovex.personalaccounting.model;

import java.util.List;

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
}
