/*
 * Shows a checklist of articles for one direction so the user can pick several articles and, under
 * each, several sub-articles, then hands the picks back to the caller. onCreate reads the
 * direction and any previous picks, passed as a JSON list of ArticleSubArticleFilter, from the
 * arguments. onCreateView wires the buttons and calls reloadListHolder, which loads articles from
 * ArticleDbHelper in the saved "map_articles_sort_mode" order. Each check event updates
 * mArticleSubArticleFilters. The OK button serializes that list back to JSON and passes it to the
 * target fragment's onActivityResult.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.others.articlelist.ArticleCheckListAdapter;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class SelectArticleDialogCheckListFragment extends BaseDialogFragment {

    public static final String EXTRA_DIRECTION = "SelectArticleDialogCheckListFragment.EXTRA_DIRECTION";
    public static final String EXTRA_ARTICLES = "SelectArticleDialogCheckListFragment.EXTRA_ARTICLES";

    public static final String ARTICLE = "Article";
    public static final String SUB_ARTICLE = "SubArticle";

    private RecyclerView articles_recycler_view;

    private int mDirection;

    private ArticleCheckListAdapter  mAdapter;

    /**
     * Holds one entry per checked article, each with the article ID and the IDs of its checked
     * sub-articles. It starts empty, may be replaced by the JSON argument, and is set to null when
     * the last article is unchecked, in which case OK returns a null extra.
     */
    private List<ArticleSubArticleFilter> mArticleSubArticleFilters;

    /**
     * Builds the adapter on the first call and only swaps the article list on later calls, so the
     * filter list and the check callback are attached just once.
     */
    private void reloadListHolder(){
        final List<Article> articleList = ArticleDbHelper.get(getContext()).getArticles(mDirection, Settings.get(getContext()).getSortMode("map_articles_sort_mode"));
        // With no article list the recycler view is left without an adapter and shows nothing.
        if(Utils.isNull(articleList)){
            return;
        }
        if(Utils.isNull(mAdapter)) {
            mAdapter = new ArticleCheckListAdapter(articleList, mArticleSubArticleFilters, getContext(), new ArticleCheckListAdapter.onArticleListCallback() {
                @Override
                public void onChecked(Article article, ArticleSub sub, boolean checked) {
                    if(Utils.isNull(article)) {
                        return;
                    }
                    // The list can be null here after an earlier uncheck emptied it, so it is
                    // recreated before anything is added.
                    if(Utils.isNull(mArticleSubArticleFilters)){
                        mArticleSubArticleFilters = new ArrayList<ArticleSubArticleFilter>();
                    }
                    // Index of this article's filter entry, found by matching article IDs; -1 when
                    // the article is not selected yet.
                    final int foundArticle = ListUtils.getIndex(ArticleSubArticleFilter.toIntegerList(mArticleSubArticleFilters), article.getID());
                    // Only an uncheck of the article row itself (no sub) drops the whole entry,
                    // including any sub-article IDs it held.
                    if (foundArticle >= 0 && Utils.isNull(sub) && !checked) { // unchecked article
                        mArticleSubArticleFilters.remove(foundArticle);
                        if (mArticleSubArticleFilters.size() == 0) {
                            mArticleSubArticleFilters = null;
                        }
                    }
                    // A sub-article check also reaches this branch because checked is true, so the
                    // parent article is selected first. For example, checking sub 7 of unselected
                    // article 5 adds the entry {5} here, and sub 7 is added to it below.
                    if (foundArticle == -1 && checked) { // checked article
                        mArticleSubArticleFilters.add(new ArticleSubArticleFilter(article.getID()));
                    }
                    // The lookup is repeated because the branches above may have added or removed
                    // the entry. A result of -1 means the article is not selected, for example
                    // after an uncheck or when a sub is unchecked under an unselected article, so
                    // the sub-article step is skipped.
                    final int foundArticleCheck = ListUtils.getIndex(ArticleSubArticleFilter.toIntegerList(mArticleSubArticleFilters), article.getID());
                    if (foundArticleCheck == -1) {
                        return;
                    }
                    ArticleSubArticleFilter articleSubArticleFilter = mArticleSubArticleFilters.get(foundArticleCheck);
                    if(Utils.isNull(articleSubArticleFilter)){
                        return;
                    }
                    if (!Utils.isNull(sub)) {
                        final int foundSubArticle = ListUtils.getIndex(articleSubArticleFilter.getSubArticleIDs(), sub.getID());
                        // Subs are only added or removed when the stored state differs from the
                        // event, so a repeated check never stores the same sub ID twice.
                        if (foundSubArticle >= 0 && !checked) { // unchecked sub-article
                            articleSubArticleFilter.removeSubArticle(sub.getID());
                        }
                        if (foundSubArticle == -1 && checked) { // checked sub-article
                            articleSubArticleFilter.addSubArticle(sub.getID());
                        }
                    }
                    // The adapter is handed the current list so its rows show the new selection.
                    mAdapter.setArticleSubArticleFilters(mArticleSubArticleFilters);
                }
            });
            articles_recycler_view.setAdapter(mAdapter);
        }else{
            mAdapter.setArticles(articleList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty default lets check events be recorded even when the caller passes no previous
        // selection.
        mArticleSubArticleFilters = new ArrayList<ArticleSubArticleFilter>();
        if(!Utils.isNull(getArguments())) {
            mDirection = getArguments().getInt(EXTRA_DIRECTION);
            final String articlesJsonString = getArguments().getString(EXTRA_ARTICLES);
            if(!StringUtils.isNullOrBlank(articlesJsonString)){
                // A TypeToken is used because a plain class literal cannot carry the ArrayList
                // element type needed to rebuild ArticleSubArticleFilter objects.
                Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType();
                mArticleSubArticleFilters = AppGson.get().getGson().fromJson(articlesJsonString, type);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_article_select_check_list, container, false);

        final ImageButton close_button = v.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ViewGroup cancel_frame = v.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ViewGroup ok_frame_frame = v.findViewById(R.id.ok_frame_frame);
        ok_frame_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle returnBundle = new Bundle();
                // The extra is written with the same type token that onCreate reads, so a caller
                // can feed it back as EXTRA_ARTICLES to reopen the dialog with the same picks.
                returnBundle.putSerializable(EXTRA_ARTICLES,
                                            Utils.isNull(mArticleSubArticleFilters)?null:AppGson.get().getGson().toJson(mArticleSubArticleFilters, new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType()));
                final Intent resultIntent = new Intent().putExtras(returnBundle);
                // The result is sent only when a target fragment was set. The dialog closes in
                // either case.
                if(!Utils.isNull(getTargetFragment())){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                }
                dismiss();
            }
        });

        articles_recycler_view = v.findViewById(R.id.articles_recycler_view);
        articles_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // The layout manager must already be set when the adapter is attached.
        reloadListHolder();

        return v;
    }
}
