/*
 * Shows one article of the select-article list, with its active sub-articles in a frame under it.
 * A tap on the article frame picks the article with a null sub-article, and a tap on a sub-article
 * row picks that sub-article. The menu buttons open popups whose items go to the edit callback.
 * Every listener reads mArticle when it fires, so a recycled holder reports whatever article bind
 * set last. Either callback may be null, and then taps or menu items do nothing.
 */
package valnovex.personalaccounting.others.articlelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * One article row with its active sub-articles, folded until expanded. Binding folds them again.
 */
public class ArticleListHolder extends RecyclerView.ViewHolder {

    private final Context mContext;
    private final ArticleListAdapter.onArticleListCallback mListCallback;
    private final ArticleListAdapter.onArticleEditCallback mEditCallback;

    private final ImageView list_item_article_image_view;
    private final TextView list_item_article_text_view;
    private final ImageButton list_item_expand_button;
    private final ImageButton list_item_menu_button;
    private final ViewGroup list_item_sub_articles_frame;

    /**
     * Set in bind and null until then; every listener reads it at the moment it fires.
     */
    private Article mArticle;

    public ArticleListHolder(View itemView, Context context, ArticleListAdapter.onArticleListCallback listCallback,
                             ArticleListAdapter.onArticleEditCallback editCallback) {
        super(itemView);
        mContext = context;
        mListCallback = listCallback;
        mEditCallback = editCallback;

        // Reads mArticle at tap time, not at the time the listener is set.
        itemView.findViewById(R.id.list_item_article_frame).setOnClickListener(v -> {
            if (!Utils.isNull(mListCallback)) mListCallback.onSelectArticle(mArticle, null);
        });
        list_item_article_image_view = itemView.findViewById(R.id.list_item_article_image_view);
        list_item_article_text_view = itemView.findViewById(R.id.list_item_article_text_view);
        list_item_sub_articles_frame = itemView.findViewById(R.id.list_item_sub_articles_frame);
        list_item_expand_button = itemView.findViewById(R.id.list_item_expand_button);
        list_item_expand_button.setOnClickListener(v -> {
            if (list_item_sub_articles_frame.getVisibility() == View.VISIBLE) collapseSubArticles();
            else expandSubArticles();
        });
        list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);
        list_item_menu_button.setOnClickListener(this::showArticleMenu);
    }

    /**
     * Only the DbSchema.DELETED marker hides a sub-article; any other value, null included, counts
     * as active.
     */
    private static boolean isActive(ArticleSub articleSub) {
        return !DbSchema.DELETED.equals(articleSub.getDeleted());
    }

    public void bind(Article article) {
        mArticle = article;
        list_item_article_text_view.setText(article.getName());
        EmojiHelper.updateImageViewByEmojiSupportObject(list_item_article_image_view, article, R.drawable.ic_question, mContext);

        // The holder is recycled, so the previous sub-article rows are removed before the new ones
        // are added.
        list_item_sub_articles_frame.removeAllViews();
        if (!Utils.isNull(article.getSubArticles())) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (final ArticleSub articleSub : article.getSubArticles()) {
                if (!isActive(articleSub)) continue;
                View subView = inflater.inflate(R.layout.list_item_article_sub, list_item_sub_articles_frame, false);
                ((TextView) subView.findViewById(R.id.list_item_sub_article_text_view)).setText(articleSub.getName());
                EmojiHelper.updateImageViewByEmojiSupportObject(subView.findViewById(R.id.list_item_sub_article_image_view),
                        articleSub, R.drawable.ic_question, mContext);
                // Each row's listener captures its own sub-article but pairs it with whatever
                // mArticle holds at tap time.
                subView.setOnClickListener(v -> {
                    if (!Utils.isNull(mListCallback)) mListCallback.onSelectArticle(mArticle, articleSub);
                });
                subView.findViewById(R.id.list_item_sub_article_menu_button).setOnClickListener(v -> showSubArticleMenu(v, articleSub));
                list_item_sub_articles_frame.addView(subView);
            }
        }
        // The frame holds one child for each active sub-article, so the button hides when there
        // are none or all are deleted.
        UIUtils.setVisibility(list_item_expand_button, list_item_sub_articles_frame.getChildCount() > 0);
        // Each bind leaves the row folded and showing the expand-more icon.
        collapseSubArticles();
    }

    public void expandSubArticles() {
        // Keeps an empty frame from ever opening; because the method is public, this guard also
        // covers callers other than the expand button.
        if (list_item_sub_articles_frame.getChildCount() == 0) return;
        list_item_sub_articles_frame.setVisibility(View.VISIBLE);
        list_item_expand_button.setImageResource(R.drawable.ic_expand_less);
    }

    private void collapseSubArticles() {
        list_item_sub_articles_frame.setVisibility(View.GONE);
        list_item_expand_button.setImageResource(R.drawable.ic_expand_more);
    }

    /**
     * Paste is offered only while a sub-article of another article is cut.
     */
    private void showArticleMenu(View anchor) {
        MenuBuilder menuBuilder = createMenu(R.menu.menu_article_list_item);
        Integer cutArticleId = Settings.get(mContext).getCutArticleId();
        // Both cut ids must differ from Article.UNDEFINED_ID. With cut article 5, the row of
        // article 5 hides paste, while the row of article 8 shows it.
        boolean canPaste = !Utils.isEquals(Settings.get(mContext).getCutArticleSubId(), Article.UNDEFINED_ID)
                && !Utils.isEquals(cutArticleId, Article.UNDEFINED_ID) && !Utils.isEquals(cutArticleId, mArticle.getID());
        menuBuilder.findItem(R.id.menu_paste_sub_article_item).setVisible(canPaste);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // With no edit callback the chosen item is ignored.
                if (Utils.isNull(mEditCallback)) return false;
                int id = item.getItemId();
                // Item ids not listed here do nothing.
                if (id == R.id.menu_edit_item) mEditCallback.onEditArticle(mArticle);
                else if (id == R.id.menu_add_sub_article_item) mEditCallback.onAddSubArticle(mArticle);
                else if (id == R.id.menu_paste_sub_article_item) mEditCallback.onPasteSubArticle(mArticle);
                else if (id == R.id.menu_delete_item) mEditCallback.onRemoveArticle(mArticle);
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        showMenu(menuBuilder, anchor);
    }

    private void showSubArticleMenu(View anchor, final ArticleSub articleSub) {
        MenuBuilder menuBuilder = createMenu(R.menu.menu_article_sub_list_item);
        // Edit, cut and delete go to the callback with mArticle and the sub-article captured for
        // this row; any other item id does nothing.
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (Utils.isNull(mEditCallback)) return false;
                int id = item.getItemId();
                if (id == R.id.menu_edit_item) mEditCallback.onEditSubArticle(mArticle, articleSub);
                else if (id == R.id.menu_cut_sub_article_item) mEditCallback.onCutSubArticle(mArticle, articleSub);
                else if (id == R.id.menu_delete_item) mEditCallback.onRemoveSubArticle(mArticle, articleSub);
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        showMenu(menuBuilder, anchor);
    }

    private MenuBuilder createMenu(int menuRes) {
        MenuBuilder menuBuilder = new MenuBuilder(mContext);
        // Group dividers are switched on so that groups in the menu resource appear separated.
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        new MenuInflater(mContext).inflate(menuRes, menuBuilder);
        return menuBuilder;
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted AndroidX classes, hence the suppression.
     * setForceShowIcon makes the items' icons appear in the popup.
     */
    @SuppressWarnings("RestrictedApi")
    private void showMenu(MenuBuilder menuBuilder, View anchor) {
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, menuBuilder, anchor);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }
}
