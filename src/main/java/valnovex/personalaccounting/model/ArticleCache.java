package valnovex.personalaccounting.model;

import java.util.HashMap;
import java.util.Map;

import valnovex.personalaccounting.utils.Utils;

/**
 * Articles kept in memory by id. Screens that change an article clear it, so the next read goes
 * to the database again.
 */
public class ArticleCache {

    private static ArticleCache sArticleCache;

    private final Map<Integer, Article> mArticles = new HashMap<>();

    private ArticleCache() {
    }

    public static ArticleCache get() {
        if (Utils.isNull(sArticleCache)) {
            sArticleCache = new ArticleCache();
        }
        return sArticleCache;
    }

    public void clear() {
        mArticles.clear();
    }
}
