/*
 * A fixed table of the default articles, built once as a static array of descriptors that cannot
 * change after construction. Each descriptor pairs a fixed article id with a direction, a string
 * resource id for the name, a drawable name for the icon and a system flag. The constructor is
 * private, so the array holds every instance and callers only read it through the getters. Of the
 * 36 entries, 9 are income and 27 are outcome, and only ids 1 and 2 are system articles.
 */
package valnovex.personalaccounting.model;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;

/**
 * A default article seeded on a fresh install. The ids are fixed: 1 and 2 are the transfer
 * articles, 14 is food (it gets the default sub-articles), 36 is other income (opening
 * balances of the welcome screen).
 */
public class ArticleDescriptor {

    /**
     * The entries run in id order from 1 to 36 with no gaps, so the entry at index i has id i + 1;
     * for example, index 13 is food with id 14. Every icon name here also appears in
     * ImageLibraryUI.LIBRARY, so a seeded article's icon can be picked again from the catalogue.
     * Adding a default means choosing the next unused id and keeping this order.
     */
    public static final ArticleDescriptor[] ARTICLE_DEFAULTS = {
            new ArticleDescriptor(1, DbSchema.INCOME, R.string.article_transfer_in, "ic_transfer", DbSchema.ARTICLE_SYSTEM),
            new ArticleDescriptor(2, DbSchema.OUTCOME, R.string.article_transfer_out, "ic_transfer", DbSchema.ARTICLE_SYSTEM),
            new ArticleDescriptor(3, DbSchema.OUTCOME, R.string.article_house, "ic_house", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(4, DbSchema.OUTCOME, R.string.article_utilities, "ic_house_utility", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(5, DbSchema.OUTCOME, R.string.article_communications, "ic_mobile", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(6, DbSchema.OUTCOME, R.string.article_transport, "ic_transport", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(7, DbSchema.OUTCOME, R.string.article_car, "ic_car", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(8, DbSchema.OUTCOME, R.string.article_car_fuel, "ic_car_fuel", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(9, DbSchema.OUTCOME, R.string.article_clothes, "ic_dress", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(10, DbSchema.OUTCOME, R.string.article_health, "ic_health", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(11, DbSchema.OUTCOME, R.string.article_beauty, "ic_beaty", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(12, DbSchema.OUTCOME, R.string.article_education, "ic_education1", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(13, DbSchema.OUTCOME, R.string.article_sport, "ic_sport", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(14, DbSchema.OUTCOME, R.string.article_food, "ic_food", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(15, DbSchema.OUTCOME, R.string.article_cafe, "ic_cafe", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(16, DbSchema.OUTCOME, R.string.article_electronics, "ic_electronic1", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(17, DbSchema.OUTCOME, R.string.article_pets, "ic_pets", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(18, DbSchema.OUTCOME, R.string.article_children, "ic_baby", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(19, DbSchema.OUTCOME, R.string.article_gifts, "ic_gift", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(20, DbSchema.OUTCOME, R.string.article_travel, "ic_holiday", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(21, DbSchema.OUTCOME, R.string.article_entertainment, "ic_party", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(22, DbSchema.OUTCOME, R.string.article_bad_habits, "ic_drink", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(23, DbSchema.OUTCOME, R.string.article_taxi, "ic_taxi", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(24, DbSchema.OUTCOME, R.string.article_household, "ic_tools", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(25, DbSchema.OUTCOME, R.string.article_rent, "ic_house_rent", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(26, DbSchema.OUTCOME, R.string.article_taxes, "ic_bill", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(27, DbSchema.OUTCOME, R.string.article_loan_interest, "ic_percent", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(28, DbSchema.OUTCOME, R.string.article_other_outcome, "ic_other", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(29, DbSchema.INCOME, R.string.article_salary, "ic_wallet", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(30, DbSchema.INCOME, R.string.article_bonus, "ic_bill2", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(31, DbSchema.INCOME, R.string.article_deposit_interest, "ic_deposit", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(32, DbSchema.INCOME, R.string.article_rent_income, "ic_house2", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(33, DbSchema.INCOME, R.string.article_gifts_received, "ic_gift2", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(34, DbSchema.INCOME, R.string.article_side_job, "ic_tools2", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(35, DbSchema.INCOME, R.string.article_sales, "ic_safe_box", DbSchema.ARTICLE_USER),
            new ArticleDescriptor(36, DbSchema.INCOME, R.string.article_other_income, "ic_other", DbSchema.ARTICLE_USER)
    };

    /**
     * The arguments go id, direction, name resource, icon name, system. Id, direction, name
     * resource and system are all Integer, so swapped arguments still compile, and they must be
     * checked by hand.
     */
    private ArticleDescriptor(Integer articleID, Integer direction, Integer articleNameResId, String articleImageResId, Integer system) {
        mArticleID = articleID;
        mDirection = direction;
        mArticleNameResId = articleNameResId;
        mArticleImageResId = articleImageResId;
        mSystem = system;
    }

    /**
     * Each field is final and set once in the constructor, so the shared static entries read the
     * same everywhere.
     */
    private final Integer mArticleID;
    private final Integer mDirection;
    private final Integer mArticleNameResId;
    /**
     * Holds a drawable name such as "ic_food", not a numeric resource id; it is the same string
     * form that ImageLibraryUI.LIBRARY lists.
     */
    private final String mArticleImageResId;
    private final Integer mSystem;

    public Integer getArticleID() {
        return mArticleID;
    }
    /**
     * DbSchema.INCOME for ids 1 and 29 to 36, DbSchema.OUTCOME for ids 2 to 28.
     */
    public Integer getDirection() {
        return mDirection;
    }
    /**
     * Returns a string resource id rather than text; pass it to Context.getString to get the name
     * in the current locale, as ImageLibraryUI does for category titles.
     */
    public Integer getAticleNameResId() {
        return mArticleNameResId;
    }
    public String getArticleImageResId() {
        return mArticleImageResId;
    }
    /**
     * DbSchema.ARTICLE_SYSTEM for ids 1 and 2, and DbSchema.ARTICLE_USER for every other entry;
     * these are the values Article.setSystem takes.
     */
    public Integer getSystem() {
        return mSystem;
    }
}
