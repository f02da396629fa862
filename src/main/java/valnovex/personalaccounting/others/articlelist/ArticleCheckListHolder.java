/*
 * Shows one article as a checkable row in the check list, with a foldable frame holding one box
 * for each sub-article not marked deleted. bind rebuilds that frame and fills mSubCheckBoxes and
 * mSubArticles side by side, so a box and its sub-article share an index. Each box change goes to
 * the callback as the article plus a sub-article, which is null for the article's own box.
 * updateCheckedUI then resets every box from the adapter's filter, so the filter, not the tap,
 * decides what stays checked. bind must run before any box can fire, because the listeners read
 * mArticle.
 */
package valnovex.personalaccounting.others.articlelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * One article of the check list with the boxes of its active sub-articles. After every change
 * the boxes are set again from the adapter's filters, so checking a sub-article also shows its
 * article checked and unchecking an article clears its sub-articles.
 */
public class ArticleCheckListHolder extends RecyclerView.ViewHolder {

    private final Context mContext;
    private final ArticleCheckListAdapter mAdapter;
    private final ArticleCheckListAdapter.onArticleListCallback mCallback;

    private final CheckBox list_item_checkBox;
    private final ImageView list_item_article_image_view;
    private final TextView list_item_article_text_view;
    private final ImageButton list_item_expand_button;
    private final ViewGroup list_item_sub_articles_frame;

    /**
     * Parallel to mSubArticles: entry i of one list belongs to entry i of the other, and bind is
     * the only place that clears and refills them.
     */
    private final List<CheckBox> mSubCheckBoxes = new ArrayList<>();
    private final List<ArticleSub> mSubArticles = new ArrayList<>();
    private Article mArticle;

    /**
     * Kept as a single instance so updateCheckedUI can detach it and then attach the same listener
     * again. The null sub-article tells the callback that the article box itself changed.
     */
    private final CompoundButton.OnCheckedChangeListener mArticleCheckedListener = (buttonView, isChecked) -> onChecked(null, isChecked);

    public ArticleCheckListHolder(View itemView, Context context, ArticleCheckListAdapter adapter,
                                  ArticleCheckListAdapter.onArticleListCallback callback) {
        super(itemView);
        mContext = context;
        mAdapter = adapter;
        mCallback = callback;

        list_item_checkBox = itemView.findViewById(R.id.list_item_checkBox);
        list_item_article_image_view = itemView.findViewById(R.id.list_item_article_image_view);
        list_item_article_text_view = itemView.findViewById(R.id.list_item_article_text_view);
        list_item_sub_articles_frame = itemView.findViewById(R.id.list_item_sub_articles_frame);
        list_item_expand_button = itemView.findViewById(R.id.list_item_expand_button);
        list_item_expand_button.setOnClickListener(v -> {
            // Any state other than VISIBLE counts as folded, so the first tap after bind, which
            // sets GONE, expands the frame.
            boolean expand = list_item_sub_articles_frame.getVisibility() != View.VISIBLE;
            UIUtils.setVisibility(list_item_sub_articles_frame, expand);
            list_item_expand_button.setImageResource(expand ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
        });
    }

    public void bind(Article article) {
        mArticle = article;
        list_item_article_text_view.setText(article.getName());
        EmojiHelper.updateImageViewByEmojiSupportObject(list_item_article_image_view, article, R.drawable.ic_question, mContext);

        // The holder is recycled across articles, so the old sub-article views and both lists are
        // dropped before rebuilding. Leftover entries would pair boxes with the wrong
        // sub-articles.
        list_item_sub_articles_frame.removeAllViews();
        mSubCheckBoxes.clear();
        mSubArticles.clear();
        if (!Utils.isNull(article.getSubArticles())) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (final ArticleSub articleSub : article.getSubArticles()) {
                // Deleted sub-articles get no box, so they can't be checked from this list.
                if (DbSchema.DELETED.equals(articleSub.getDeleted())) continue;
                View subView = inflater.inflate(R.layout.list_item_article_sub_check, list_item_sub_articles_frame, false);
                ((TextView) subView.findViewById(R.id.list_item_sub_article_text_view)).setText(articleSub.getName());
                EmojiHelper.updateImageViewByEmojiSupportObject(subView.findViewById(R.id.list_item_sub_article_image_view),
                        articleSub, R.drawable.ic_question, mContext);
                mSubCheckBoxes.add(subView.findViewById(R.id.list_item_sub_checkBox));
                mSubArticles.add(articleSub);
                list_item_sub_articles_frame.addView(subView);
            }
        }
        // The expand button appears only when at least one active sub-article was added.
        UIUtils.setVisibility(list_item_expand_button, !mSubArticles.isEmpty());
        // Every bind starts folded, whatever state the recycled holder was left in.
        list_item_sub_articles_frame.setVisibility(View.GONE);
        list_item_expand_button.setImageResource(R.drawable.ic_expand_more);
        updateCheckedUI();
    }

    /**
     * The callback runs first so that its changes to the filters are what updateCheckedUI shows.
     * With no callback, or when the filters stay as they were, the tapped box returns to its
     * previous state.
     */
    private void onChecked(ArticleSub articleSub, boolean checked) {
        if (!Utils.isNull(mCallback)) {
            mCallback.onChecked(mArticle, articleSub, checked);
        }
        updateCheckedUI();
    }

    /**
     * Sets the boxes from the filters with their listeners off, so nothing is reported back.
     */
    private void updateCheckedUI() {
        // A null filter means the article isn't selected, which leaves the article box and every
        // sub-article box unchecked.
        ArticleSubArticleFilter filter = mAdapter.getArticleSubArticleFilter(mArticle);
        list_item_checkBox.setOnCheckedChangeListener(null);
        list_item_checkBox.setChecked(!Utils.isNull(filter));
        list_item_checkBox.setOnCheckedChangeListener(mArticleCheckedListener);
        for (int i = 0; i < mSubCheckBoxes.size(); i++) {
            final ArticleSub articleSub = mSubArticles.get(i);
            CheckBox checkBox = mSubCheckBoxes.get(i);
            checkBox.setOnCheckedChangeListener(null);
            // A box is checked only when the filter's sub-article ids contain this sub-article's
            // id. With ids [3, 7], id 7 is found at index 1 and checked, while id 5 gives -1 and
            // stays clear.
            checkBox.setChecked(!Utils.isNull(filter) && ListUtils.getIndex(filter.getSubArticleIDs(), articleSub.getID()) >= 0);
            // A new listener for each box captures that box's own sub-article, so each box reports
            // the right one.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onChecked(articleSub, isChecked));
        }
    }
}
