/*
 * Opens the sub-article editor of an article. The intent carries the article id and an optional
 * sub-article id, and both are read back as Integer extras and handed to the editor fragment
 * behind the secured host.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.ArticleChangeSubFragment;

/**
 * Hosts the sub-article editor.
 */
public class ArticleChangeSubActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_ARTICLE_ID = "ArticleChangeSubActivity.EXTRA_ARTICLE_ID";
    private static final String EXTRA_SUB_ARTICLE_ID = "ArticleChangeSubActivity.EXTRA_SUB_ARTICLE_ID";

    /**
     * A null articleSubId adds a new sub-article to the article.
     */
    public static Intent newIntent(Integer articleId, Integer articleSubId, Context context) {
        Intent intent = new Intent(context, ArticleChangeSubActivity.class);
        // Both ids are boxed Integers, so they go in as Serializable extras that may be null; the
        // casts in createFragment depend on that type.
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_SUB_ARTICLE_ID, articleSubId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Either id reads back as null when it was stored as null or was never put.
        return ArticleChangeSubFragment.newInstance(
                (Integer) getIntent().getSerializableExtra(EXTRA_ARTICLE_ID),
                (Integer) getIntent().getSerializableExtra(EXTRA_SUB_ARTICLE_ID));
    }

}
