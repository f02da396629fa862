package valnovex.personalaccounting.model;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

/**
 * One article of a filter (for example a budget's articles) with the ids of its chosen
 * sub-articles. Stored as JSON lists, so the field names are part of the stored data.
 */
public class ArticleSubArticleFilter {

    public ArticleSubArticleFilter(Integer articleID) {
        mArticleID = articleID;
    }

    private Integer mArticleID;
    private List<Integer> mSubArticleIDs = new ArrayList<>();

    /**
     * The article ids of the filters, in the same order; a null list gives an empty one.
     */
    public static List<Integer> toIntegerList(List<ArticleSubArticleFilter> filters) {
        List<Integer> result = new ArrayList<>();
        if (Utils.isNull(filters)) {
            return result;
        }
        for (ArticleSubArticleFilter filter : filters) {
            result.add(Utils.isNull(filter) ? null : filter.getArticleID());
        }
        return result;
    }

    public Integer getArticleID() {
        return mArticleID;
    }

    /**
     * The ids of the chosen sub-articles; empty when the article was chosen without any.
     */
    public List<Integer> getSubArticleIDs() {
        return mSubArticleIDs;
    }

    public void addSubArticle(Integer subArticleID) {
        if (Utils.isNull(mSubArticleIDs)) {
            mSubArticleIDs = new ArrayList<>();
        }
        mSubArticleIDs.add(subArticleID);
    }

    public void removeSubArticle(Integer subArticleID) {
        if (Utils.isNull(mSubArticleIDs)) {
            return;
        }
        mSubArticleIDs.remove(subArticleID);
    }
}
