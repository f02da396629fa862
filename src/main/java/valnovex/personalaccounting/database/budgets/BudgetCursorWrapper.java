package valnovex.personalaccounting.database.budgets;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbCursorWrapper;
import valnovex.personalaccounting.database.DbSchema.BudgetTable.Cols;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.utils.StringUtils;

public class BudgetCursorWrapper extends DbCursorWrapper {

    public BudgetCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads a budget in the format used before upgrade_18, where the articles column held a JSON
     * list of article ids. Each id becomes a filter entry without sub-articles; a blank column
     * leaves the articles null.
     */
    public Budget getOld() {
        Budget budget = new Budget(getInteger(Cols.ID));
        String articles = getStringValue(Cols.ARTICLES);
        if (!StringUtils.isNullOrBlank(articles)) {
            List<Integer> articleIds = AppGson.get().getGson().fromJson(articles, new TypeToken<ArrayList<Integer>>() {}.getType());
            List<ArticleSubArticleFilter> filters = new ArrayList<>();
            for (Integer articleId : articleIds) {
                filters.add(new ArticleSubArticleFilter(articleId));
            }
            budget.setArticles(filters);
        }
        return budget;
    }
}
