/*
 * Shows the articles for one direction as a list. Tapping an article or sub-article returns their
 * IDs and closes the dialog. From the same list the user can add, edit or remove articles and
 * sub-articles, cut and paste a sub-article between articles, and change the sort order. Add and
 * edit actions start ArticleChangeActivity or ArticleChangeSubActivity with request codes 500 (add
 * article), 501 (add sub-article) or 502 (edit). onActivityResult handles those codes by reloading
 * and scrolling to the article remembered in mSavedArticle. Each change to the data is followed by
 * setActivityResultOK.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.FinanceHelperUI;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.activity.ArticleChangeActivity;
import valnovex.personalaccounting.activity.ArticleChangeSubActivity;
import valnovex.personalaccounting.contextmenu.OnMenuItemClickListener;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.others.ListSortHelper;
import valnovex.personalaccounting.others.MenuHelperUI;
import valnovex.personalaccounting.others.articlelist.ArticleListAdapter;
import valnovex.personalaccounting.others.articlelist.ArticleListHolder;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.ActivityResultFinished;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.Utils;

public class SelectArticleDialogFragment extends BaseDialogFragment {

    public static final String EXTRA_DIRECTION = "SelectArticleDialogFragment.EXTRA_DIRECTION";

    public static final String ARTICLE = "Article";
    public static final String SUB_ARTICLE = "SubArticle";

    private RecyclerView articles_recycler_view;

    private int mDirection;

    /**
     * Created once by reloadListHolder and reused. Later reloads only swap its article list.
     */
    private ArticleListAdapter mListAdapter;

    /**
     * Remembers the article being edited or given a new sub-article, so that onActivityResult can
     * scroll to its row when the editor returns.
     */
    private Article mSavedArticle;

    /**
     * Non-null only when a sub-article is being edited. In that case case 502 also expands the
     * article's sub-article list.
     */
    private ArticleSub mSavedArticleSub;

    /**
     * An optional second receiver for the selection, set through setTargetActivity. It is used
     * alongside the target fragment, not instead of it.
     */
    private ActivityResultFinished mCallback;

    private ImageButton close_button;
    private ImageButton add_article_button;
    private ImageButton sort_mode_button;

    /**
     * The request code echoed back to mCallback. It is unrelated to the 500–502 codes used for the
     * editor activities.
     */
    private int mRequestCode;

    /**
     * Loads the articles for mDirection in the saved sort mode. On the first call it builds the
     * adapter with both callbacks; later calls refresh the adapter's rows. Every add, remove,
     * paste, sort change and editor result ends up here.
     */
    private void reloadListHolder(){
        final List<Article> articleList = ArticleDbHelper.get(getContext()).getArticles(mDirection, Settings.get(getContext()).getSortMode("map_articles_sort_mode"));
        if(Utils.isNull(articleList)){
            return;
        }
        if(Utils.isNull(mListAdapter)) {
            mListAdapter = new ArticleListAdapter(articleList, getContext(), new ArticleListAdapter.onArticleListCallback() {
                @Override
                public void onSelectArticle(Article article, ArticleSub articleSub) {
                    selectArticleDismiss(article, articleSub);
                }
            }, new ArticleListAdapter.onArticleEditCallback() {
                @Override
                public void onEditArticle(final Article article) {
                    if(Utils.isNull(article)) return;
                    // The sub-article is cleared so that, when the editor returns, case 502 only
                    // scrolls to the article and does not expand it.
                    mSavedArticle = article;
                    mSavedArticleSub = null;
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Intent intent = ArticleChangeActivity.newIntent(mDirection, article.getID(), getContext());
                            // Request code 502 is shared with sub-article editing.
                            // mSavedArticleSub tells the two cases apart in onActivityResult.
                            activity.startActivityForResult(intent, 502);
                        }
                    });
                }

                @Override
                public void onRemoveArticle(final Article article) {
                    MessageUtils.showMessageBox(getString(R.string.remove_article_confirm_title),
                            getString(R.string.remove_article_confirm_message, article.getName()),
                            R.string.remove_ok_title, android.R.string.cancel, getContext(),new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String value) {
                                    if(Utils.isNull(article)) return;
                                    // Removing an article only marks it deleted and saves it. The
                                    // reload then builds the list from getArticles again.
                                    article.setDeleted(DbSchema.DELETED);
                                    ArticleDbHelper.get(getContext()).update(article);
                                    reloadListHolder();
                                    setActivityResultOK();
                                }

                                @Override
                                public void onCancelPressed() {}
                            }
                    );
                }

                @Override
                public void onAddSubArticle(final Article article) {
                    // Adding a sub-article is limited to the pro version. Otherwise a prompt is
                    // shown and nothing is saved.
                    if(!ProtectUtils.isProLegalVersion(getContext())){
                        GetProVersionHelper.showDialog(getContext());
                        return;
                    }
                    if(Utils.isNull(article)) return;
                    mSavedArticle = article;
                    mSavedArticleSub = null;
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            // A null sub-article ID opens the sub-article editor in create mode
                            // for this article.
                            Intent intent = ArticleChangeSubActivity.newIntent(article.getID(), null, getContext());
                            activity.startActivityForResult(intent, 501);
                        }
                    });
                }

                @Override
                public void onEditSubArticle(final Article article, final ArticleSub articleSub) {
                    if(Utils.isNull(article) || Utils.isNull(articleSub)) return;
                    mSavedArticle = article;
                    mSavedArticleSub = articleSub;
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Intent intent = ArticleChangeSubActivity.newIntent(article.getID(), articleSub.getID(), getContext());
                            activity.startActivityForResult(intent, 502);
                        }
                    });
                }

                @Override
                public void onRemoveSubArticle(final Article article, final ArticleSub articleSub) {
                    MessageUtils.showMessageBox(getString(R.string.remove_article_sub_confirm_title),
                            getString(R.string.remove_article_sub_confirm_message, articleSub.getName()),
                            R.string.remove_ok_title, android.R.string.cancel, getContext(),new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String value) {
                                    if(Utils.isNull(article) || Utils.isNull(articleSub)) return;
                                    // The sub-article is marked deleted inside its parent and the
                                    // whole article is saved, because sub-articles are stored
                                    // through the article update.
                                    articleSub.setDeleted(DbSchema.DELETED);
                                    article.replaceSubArticle(articleSub);
                                    ArticleDbHelper.get(getContext()).update(article);
                                    reloadListHolder();
                                    // The row lookup is posted so it runs after this callback
                                    // returns, once the list has had a chance to rebind.
                                    // findViewHolderForLayoutPosition returns null for a row that
                                    // is not laid out, hence the check.
                                    articles_recycler_view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int foundArticleIndex = mListAdapter.getAdapterPositionByArticle(article);
                                            final ArticleListHolder articleListHolder = (ArticleListHolder) articles_recycler_view.findViewHolderForLayoutPosition(foundArticleIndex);
                                            if (!Utils.isNull(articleListHolder)) {
                                                articleListHolder.expandSubArticles();
                                            }
                                        }
                                    });
                                    setActivityResultOK();
                                }

                                @Override
                                public void onCancelPressed() {}
                            }
                    );
                }

                @Override
                public void onCutSubArticle(Article article, final ArticleSub articleSub) {
                    if(Utils.isNull(article) || Utils.isNull(articleSub)) return;
                    // Cutting only records the source article and sub-article IDs in Settings.
                    // Nothing moves until a paste names the destination article.
                    Settings.get(getContext()).setCutArticleId(article.getID());
                    Settings.get(getContext()).setCutArticleSubId(articleSub.getID());
                }

                @Override
                public void onPasteSubArticle(Article article) {
                    if(Utils.isNullVarArgs(article, getContext())) return;
                    // Moves the cut sub-article from its recorded source article to the chosen
                    // article. The list is reloaded only when the move dialog reports OK.
                    FinanceHelperUI.moveSubArticleToAnotherArticle(Settings.get(getContext()).getCutArticleSubId(), Settings.get(getContext()).getCutArticleId(), article.getID(), getContext(),
                            new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String value) {
                                    reloadListHolder();
                                    setActivityResultOK();
                                }
                                @Override
                                public void onCancelPressed() {}
                            }
                    );
                }
            });
            articles_recycler_view.setAdapter(mListAdapter);
        }else{
            mListAdapter.setArticles(articleList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply arguments, since the direction is read from them without a null
        // check.
        mDirection = getArguments().getInt(EXTRA_DIRECTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_article_select, container, false);

        close_button = v.findViewById(R.id.close_button);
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

        add_article_button = v.findViewById(R.id.add_article_button);
        add_article_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addArticle();
            }
        });

        sort_mode_button = v.findViewById(R.id.sort_mode_button);
        sort_mode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortModesMenu();
            }
        });
        // The sort button's look is set from the same "map_articles_sort_mode" key that
        // reloadListHolder uses to order the list.
        ListSortHelper.updateSortModeUI(sort_mode_button, "map_articles_sort_mode", getContext());

        articles_recycler_view = v.findViewById(R.id.articles_recycler_view);
        articles_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // Any cut left over from an earlier opening is cleared, so a paste only acts on a
        // sub-article cut while this view exists.
        Settings.get(getContext()).setCutArticleId(Article.UNDEFINED_ID);
        Settings.get(getContext()).setCutArticleSubId(Article.UNDEFINED_ID);

        reloadListHolder();
        return v;
    }


    /**
     * Adding an article is limited to the pro version. In that version ArticleChangeActivity is
     * opened with a null article ID and request code 500.
     */
    private void addArticle(){
        if(!ProtectUtils.isProLegalVersion(getContext())){
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = ArticleChangeActivity.newIntent(mDirection, null, getContext());
                activity.startActivityForResult(intent, 500);
            }
        });
    }

    /**
     * The article ID and the sub-article ID (null when a whole article was tapped) are stored as
     * serializable extras under ARTICLE and SUB_ARTICLE. The result is sent to the target fragment
     * and to mCallback, whichever are set; both get the same intent before the dialog closes.
     */
    private void selectArticleDismiss(Article article, ArticleSub articleSub){
        Bundle returnBundle = new Bundle();
        // The article must be non-null here, since its ID is read directly.
        returnBundle.putSerializable(ARTICLE, article.getID());
        returnBundle.putSerializable(SUB_ARTICLE, Utils.isNull(articleSub)?null:articleSub.getID());
        Intent resultIntent = new Intent().putExtras(returnBundle);
        if(!Utils.isNull(getTargetFragment())){
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
        }
        if(!Utils.isNull(mCallback)){
            mCallback.onCompletedActivityResult(mRequestCode, Activity.RESULT_OK, resultIntent);
        }
        dismiss();
    }

    private void showSortModesMenu(){
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The menu item's view ID is what fromInteger turns into the chosen sort mode.
                MenuHelperUI.showSortModeMenu(sort_mode_button, 40, 0, activity, false,
                        new OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(View clickedView, int viewId, boolean isSelected) {
                                // The new mode is saved under the key reloadListHolder reads, then
                                // the button and the list are refreshed to match it.
                                Settings.get(getContext()).setSortMode("map_articles_sort_mode", Settings.ListSortModes.fromInteger(viewId));
                                ListSortHelper.updateSortModeUI(sort_mode_button, "map_articles_sort_mode", getContext());
                                reloadListHolder();
                            }
                        });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled editors change nothing, so only RESULT_OK leads to a reload.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode){
            case 500:{ // add article
                reloadListHolder();
                // Scrolling is posted so it runs after the reload's data change. A new article is
                // expected at the end of the list, position item count minus one (9 when there are
                // 10 items).
                articles_recycler_view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from scrolling is ignored, so a failed scroll does not
                        // stop setActivityResultOK from running.
                        try {
                            articles_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount() - 1);
                        } catch (Exception e) {}
                    }
                });
                setActivityResultOK();
                break;
            }
            case 501:{ // add sub-article
                reloadListHolder();
                articles_recycler_view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            articles_recycler_view.smoothScrollToPosition(mListAdapter.getItemCount() - 1);
                            // After a first scroll to the end, the list scrolls back to the parent
                            // article and expands its sub-articles so the new one is visible. The
                            // expand only happens if that row is laid out at this moment.
                            int foundArticleIndex = mListAdapter.getAdapterPositionByArticle(mSavedArticle);
                            articles_recycler_view.smoothScrollToPosition(foundArticleIndex);
                            final ArticleListHolder articleListHolder = (ArticleListHolder) articles_recycler_view.findViewHolderForLayoutPosition(foundArticleIndex);
                            if (!Utils.isNull(articleListHolder)) {
                                articleListHolder.expandSubArticles();
                            }
                        } catch (Exception e) {}
                    }
                });
                setActivityResultOK();
                break;
            }
            case 502:{ // edit sub-article or article
                reloadListHolder();
                articles_recycler_view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The row is found again by article, since the edit may have moved it
                            // when the list is sorted by name.
                            int foundArticleIndex = mListAdapter.getAdapterPositionByArticle(mSavedArticle);
                            articles_recycler_view.smoothScrollToPosition(foundArticleIndex);
                            // Sub-articles are expanded only when a sub-article was edited. An
                            // article edit just scrolls to its row.
                            if (!Utils.isNull(mSavedArticleSub)) {
                                final ArticleListHolder articleListHolder = (ArticleListHolder) articles_recycler_view.findViewHolderForLayoutPosition(foundArticleIndex);
                                if (!Utils.isNull(articleListHolder)) {
                                    articleListHolder.expandSubArticles();
                                }
                            }
                        } catch (Exception e) {}
                    }
                });
                setActivityResultOK();
                break;
            }
            // Request codes other than 500–502 go to the base class, but only for successful
            // results, since other results already returned above.
            default: super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * For hosts that are not fragments. The given callback also gets the selection, tagged with
     * requestCode, when the user picks a row.
     */
    public void setTargetActivity(ActivityResultFinished callback, int requestCode){
        mCallback = callback;
        mRequestCode = requestCode;
    }
}
