/*
 * Defines the fixed table of default sub-articles, and each entry pairs an id with a name string
 * resource, an image name and a string resource of voucher parsing rules. The constructor is
 * private, so the array below is the only source of instances, and callers read each entry through
 * the getters. getDeleted has no backing field, so it gives the same status for every entry.
 */
package valnovex.personalaccounting.model;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;

/**
 * A default sub-article of the food article (id 14), seeded on a fresh install and by
 * upgrade_16. The voucher parsing rules are receipt item words that suggest the sub-article.
 */
public class ArticleSubDescriptor {

    /**
     * The nine entries carry the distinct ids 1 to 9 in array order. The image is given as a
     * resource name string, while the name and the rules are given as int resource ids.
     */
    public static final ArticleSubDescriptor[] ARTICLE_SUB_DEFAULTS = {
            new ArticleSubDescriptor(1, R.string.article_sub_bread, "ic_food2", R.string.article_sub_bread_rules),
            new ArticleSubDescriptor(2, R.string.article_sub_dairy, "ic_food3", R.string.article_sub_dairy_rules),
            new ArticleSubDescriptor(3, R.string.article_sub_meat, "ic_food4", R.string.article_sub_meat_rules),
            new ArticleSubDescriptor(4, R.string.article_sub_fish, "ic_fish", R.string.article_sub_fish_rules),
            new ArticleSubDescriptor(5, R.string.article_sub_vegetables, "ic_food5", R.string.article_sub_vegetables_rules),
            new ArticleSubDescriptor(6, R.string.article_sub_fruit, "ic_food6", R.string.article_sub_fruit_rules),
            new ArticleSubDescriptor(7, R.string.article_sub_sweets, "ic_cake", R.string.article_sub_sweets_rules),
            new ArticleSubDescriptor(8, R.string.article_sub_drinks, "ic_food7", R.string.article_sub_drinks_rules),
            new ArticleSubDescriptor(9, R.string.article_sub_groceries, "ic_fridge", R.string.article_sub_groceries_rules)
    };

    /**
     * This constructor is private, so the defaults cannot be extended by creating instances
     * elsewhere; a new default has to be added to the array.
     */
    private ArticleSubDescriptor(Integer id, Integer nameResId, String imageResourceId, Integer voucherParsingRulesResId) {
        mID = id;
        mNameResId = nameResId;
        mImageResourceId = imageResourceId;
        mVoucherParsingRulesResId = voucherParsingRulesResId;
    }

    private final Integer mID;
    private final Integer mNameResId;
    private final String mImageResourceId;
    private final Integer mVoucherParsingRulesResId;

    public Integer getID() {
        return mID;
    }
    public Integer getNameResId() {
        return mNameResId;
    }
    /**
     * This is a drawable name such as "ic_fish", not a compiled resource id like the other two
     * resource getters return.
     */
    public String getImageResourceId() {
        return mImageResourceId;
    }
    /**
     * The defaults are seeded as active.
     */
    public Integer getDeleted() {
        // The value is a constant, not a field, so there is no way to give one entry a different
        // status.
        return DbSchema.ACTIVE;
    }
    public Integer getVoucherParsingRulesResId() {
        return mVoucherParsingRulesResId;
    }
}
