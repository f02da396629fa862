package valnovex.personalaccounting.model;

import java.util.List;

/**
 * A row of the Budgets table.
 */
public class Budget {

    public Budget(Integer id) {
        mID = id;
    }

    private Integer mID;
    private List<ArticleSubArticleFilter> mArticles;

    public Integer getID() {
        return mID;
    }
    public List<ArticleSubArticleFilter> getArticles() {
        return mArticles;
    }

    public void setArticles(List<ArticleSubArticleFilter> articles) {
        mArticles = articles;
    }
}
