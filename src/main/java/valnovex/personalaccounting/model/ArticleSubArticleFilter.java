package valnovex.personalaccounting.model;

import java.util.ArrayList;
import java.util.List;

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
}
