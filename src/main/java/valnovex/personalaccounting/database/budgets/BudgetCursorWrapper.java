/*
 * Maps rows of the Budgets table to Budget models. getBudget reads every column of the current
 * layout: it turns the stored budget type integer into an enum through BudgetTypes.fromInteger and
 * decodes three JSON columns. getOld reads only the id and the article ids from the older layout.
 * Both read the row under the cursor, so the caller positions the cursor and closes it.
 */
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
     * The row with its JSON lists read back; blank lists are null.
     */
    public Budget getBudget() {
        Budget budget = new Budget(getInteger(Cols.ID));
        budget.setName(getStringValue(Cols.NAME));
        budget.setAmount(getLongValue(Cols.AMOUNT));
        budget.setAmountOriginal(getLongValue(Cols.AMOUNT_ORIGINAL));
        budget.setCurrID(getStringValue(Cols.CURR_ID));
        budget.setEnabled(getInteger(Cols.ENABLED));
        budget.setBudgetType(Budget.BudgetTypes.fromInteger(getInteger(Cols.BUDGET_TYPE)));
        budget.setPin(getInteger(Cols.PIN));
        budget.setTimeStamp(getDate(Cols.TIME_STAMP));
        // Each of the three JSON columns is parsed only when it holds non-blank text, so an empty
        // column never reaches Gson.
        String articles = getStringValue(Cols.ARTICLES);
        if (!StringUtils.isNullOrBlank(articles))
            budget.setArticles(AppGson.get().getGson().fromJson(articles, new TypeToken<ArrayList<ArticleSubArticleFilter>>() {}.getType()));
        String accounts = getStringValue(Cols.ACCOUNTS);
        if (!StringUtils.isNullOrBlank(accounts))
            budget.setAccountIDs(AppGson.get().getGson().fromJson(accounts, new TypeToken<ArrayList<Integer>>() {}.getType()));
        String tags = getStringValue(Cols.TAGS);
        if (!StringUtils.isNullOrBlank(tags))
            budget.setTagIDs(AppGson.get().getGson().fromJson(tags, new TypeToken<ArrayList<Long>>() {}.getType()));
        return budget;
    }

    /**
     * Reads a budget in the format used before upgrade_18, where the articles column held a JSON
     * list of article ids. Each id becomes a filter entry without sub-articles; a blank column
     * leaves the articles null.
     */
    public Budget getOld() {
        // Only the id and the articles are filled in here. Every other field keeps the default of
        // the Budget constructor.
        Budget budget = new Budget(getInteger(Cols.ID));
        String articles = getStringValue(Cols.ARTICLES);
        if (!StringUtils.isNullOrBlank(articles)) {
            // In this layout the column is a flat list of ids. For example, "[3,7]" yields the ids
            // 3 and 7.
            List<Integer> articleIds = AppGson.get().getGson().fromJson(articles, new TypeToken<ArrayList<Integer>>() {}.getType());
            List<ArticleSubArticleFilter> filters = new ArrayList<>();
            for (Integer articleId : articleIds) {
                // Each id gets a filter built from the article id alone. For the ids 3 and 7, this
                // gives two filters, one for article 3 and one for article 7.
                filters.add(new ArticleSubArticleFilter(articleId));
            }
            budget.setArticles(filters);
        }
        return budget;
    }
}
