/*
 * Opens the article editor. The intent carries a direction and an optional article id, and
 * createFragment reads both back and passes them to the editor fragment inside the secured
 * single-fragment host.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.ArticleChangeFragment;

/**
 * Hosts the article editor.
 */
public class ArticleChangeActivity extends SecuredSingleFragmentActivity {

    /**
     * The keys carry the class name as a prefix, so they stay distinct from the extras of other
     * activities.
     */
    private static final String EXTRA_DIRECTION = "ArticleChangeActivity.EXTRA_DIRECTION";
    private static final String EXTRA_ARTICLE_ID = "ArticleChangeActivity.EXTRA_ARTICLE_ID";

    /**
     * A null articleId adds a new article of the direction (DbSchema.INCOME or OUTCOME).
     */
    public static Intent newIntent(int direction, Integer articleId, Context context) {
        Intent intent = new Intent(context, ArticleChangeActivity.class);
        intent.putExtra(EXTRA_DIRECTION, direction);
        // The boxed Integer is stored as a Serializable extra, so a null id is kept as null and
        // reads back as null in createFragment.
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // A missing direction reads back as 0.
        return ArticleChangeFragment.newInstance(getIntent().getIntExtra(EXTRA_DIRECTION, 0),
                (Integer) getIntent().getSerializableExtra(EXTRA_ARTICLE_ID));
    }

}
