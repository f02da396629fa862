/*
 * Feeds the select-article list. Each row is a list_item_article view handed to an
 * ArticleListHolder together with both callbacks, and the holder does the binding and routes taps
 * and menu items. A null list shows no rows. Rows are found by article id rather than by object
 * identity.
 */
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
import valnovex.personalaccounting.utils.Utils;

/**
 * The articles of the select-article dialog, each with its sub-articles folded under it. A tap
 * picks an article or a sub-article; the row menus edit them.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListHolder> {

    /**
     * Not final because setArticles replaces it. It may be null, which getItemCount turns into
     * zero rows.
     */
    private List<Article> mArticles;
    private final Context mContext;
    private final onArticleListCallback mListCallback;
    private final onArticleEditCallback mEditCallback;

    public interface onArticleListCallback {
        /**
         * articleSub is null when the article itself was picked.
         */
        void onSelectArticle(Article article, ArticleSub articleSub);
    }

    /**
     * Actions chosen from the row menus; holders ignore every menu item when this callback is
     * null.
     */
    public interface onArticleEditCallback {
        void onEditArticle(Article article);
        void onRemoveArticle(Article article);
        void onAddSubArticle(Article article);
        void onEditSubArticle(Article article, ArticleSub articleSub);
        void onRemoveSubArticle(Article article, ArticleSub articleSub);
        void onCutSubArticle(Article article, ArticleSub articleSub);
        void onPasteSubArticle(Article article);
    }

    public ArticleListAdapter(List<Article> articles, Context context, onArticleListCallback listCallback, onArticleEditCallback editCallback) {
        mArticles = articles;
        mContext = context;
        mListCallback = listCallback;
        mEditCallback = editCallback;
    }

    @NonNull
    @Override
    public ArticleListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_article, parent, false);
        return new ArticleListHolder(view, mContext, mListCallback, mEditCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleListHolder holder, int position) {
        holder.bind(mArticles.get(position));
    }

    @Override
    public int getItemCount() {
        return Utils.isNull(mArticles) ? 0 : mArticles.size();
    }

    /**
     * The position of the article with the same id, or -1.
     */
    public int getAdapterPositionByArticle(Article article) {
        // A null article or a null list gives -1 before the loop starts.
        if (Utils.isNullVarArgs(article, mArticles)) {
            return -1;
        }
        for (int i = 0; i < mArticles.size(); i++) {
            // Matches by id, so a separate instance of the same article still finds its row. With
            // ids [4, 9, 12], an article with id 9 gives 1, and the first match wins.
            if (Utils.isEquals(mArticles.get(i).getID(), article.getID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the list only; the caller notifies the adapter.
     */
    public void setArticles(List<Article> articles) {
        mArticles = articles;
    }
}
