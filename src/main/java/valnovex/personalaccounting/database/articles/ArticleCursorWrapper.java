/*
 * Turns the current row of an Articles query into an Article model. It reads each column through
 * the typed getters of the base cursor wrapper and parses the JSON text in the sub-articles column
 * back into a list of ArticleSub.
 */
package valnovex.personalaccounting.database.articles;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.ArticlesTable.Cols;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.utils.StringUtils;

public class ArticleCursorWrapper extends DbCursorWrapper {

    public ArticleCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor points at, so the caller must move the cursor first, for
     * example with moveToFirst or moveToNext, and close it afterwards.
     */
    public Article getArticle() {
        Article article = new Article(getInteger(Cols.ID));
        article.setName(getStringValue(Cols.NAME));
        article.setImageResourceId(getStringValue(Cols.IMAGE_RESOURCE_ID));
        article.setImageType(getInteger(Cols.IMAGE_TYPE));
        article.setImageEmojiText(getStringValue(Cols.IMAGE_EMOJI_TEXT));
        article.setDirection(getInteger(Cols.DIRECTION));
        article.setDeleted(getInteger(Cols.DELETED));
        article.setVoucherParsingRules(getStringValue(Cols.VOUCHER_PARSING_RULES));
        String subArticles = getStringValue(Cols.SUB_ARTICLES);
        // A null or blank column skips parsing, so the article keeps whatever sub-article list its
        // constructor gave it.
        if (!StringUtils.isNullOrBlank(subArticles)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ArticleSub objects rather than generic maps.
            List<ArticleSub> items = AppGson.get().getGson().fromJson(subArticles, new TypeToken<ArrayList<ArticleSub>>() {}.getType());
            article.setSubArticles(items);
        }
        return article;
    }
}
