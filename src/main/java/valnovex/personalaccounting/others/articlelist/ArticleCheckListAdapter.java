package valnovex.personalaccounting.others.articlelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The articles with check boxes for them and their sub-articles. The boxes show the filters; the
 * callback gets each change and is expected to hand the changed filters back through
 * setArticleSubArticleFilters.
 */
public class ArticleCheckListAdapter extends RecyclerView.Adapter<ArticleCheckListHolder> {

    private List<Article> mArticles;
    private List<ArticleSubArticleFilter> mArticleSubArticleFilters;
    private final Context mContext;
    private final onArticleListCallback mCallback;

    public interface onArticleListCallback {
        /**
         * sub is null when the article's own box changed.
         */
        void onChecked(Article article, ArticleSub sub, boolean checked);
    }

    public ArticleCheckListAdapter(List<Article> articles, List<ArticleSubArticleFilter> articleSubArticleFilters,
                                   Context context, onArticleListCallback callback) {
        mArticles = articles;
        mArticleSubArticleFilters = articleSubArticleFilters;
        mContext = context;
        mCallback = callback;
    }

    @NonNull
    @Override
    public ArticleCheckListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_article_check, parent, false);
        return new ArticleCheckListHolder(view, mContext, this, mCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleCheckListHolder holder, int position) {
        holder.bind(mArticles.get(position));
    }

    @Override
    public int getItemCount() {
        return Utils.isNull(mArticles) ? 0 : mArticles.size();
    }

    /**
     * The filter of the article, or null when the article is not checked.
     */
    ArticleSubArticleFilter getArticleSubArticleFilter(Article article) {
        int index = ListUtils.getIndex(ArticleSubArticleFilter.toIntegerList(mArticleSubArticleFilters), article.getID());
        return index < 0 ? null : mArticleSubArticleFilters.get(index);
    }

    public void setArticleSubArticleFilters(List<ArticleSubArticleFilter> articleSubArticleFilters) {
        mArticleSubArticleFilters = articleSubArticleFilters;
    }

    /**
     * Replaces the list only; the caller notifies the adapter.
     */
    public void setArticles(List<Article> articles) {
        mArticles = articles;
    }
}
