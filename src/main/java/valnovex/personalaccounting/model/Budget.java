/*
 * Models one budget: its name, its amount in the base currency and in its own currency, its period
 * type, and its enabled and pin flags, along with article, account and tag filter lists. The
 * nested enum turns the stored period code into a Settings.PeriodTypes value and a title string,
 * and it falls back to MONTH. findBudget finds a budget in a list by its ID. A new budget starts
 * enabled, unpinned and monthly, with null filter lists until they are set.
 */
package valnovex.personalaccounting.model;

import android.content.Context;

import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.Utils;

/**
 * A row of the Budgets table. amount is in minor units of the base currency, amountOriginal in
 * minor units of currID. An empty article list is not saved (a budget names its articles); empty
 * account and tag lists mean every account and any tags.
 */
public class Budget {

    /**
     * The period a budget is counted over. The codes are stored in budget_type and are those of
     * the same Settings.PeriodTypes.
     */
    public enum BudgetTypes {
        /**
         * Each constant takes its stored code from its period type, so the budget codes and the
         * period codes cannot drift apart.
         */
        WEEK(Settings.PeriodTypes.WEEK, R.string.budget_type_week),
        MONTH(Settings.PeriodTypes.MONTH, R.string.budget_type_month),
        QUARTER(Settings.PeriodTypes.QUARTER, R.string.budget_type_quarter),
        HALF_YEAR(Settings.PeriodTypes.HALF_YEAR, R.string.budget_type_half_year),
        YEAR(Settings.PeriodTypes.YEAR, R.string.budget_type_year);

        private final Settings.PeriodTypes mPeriodType;
        private final int mTitleResId;

        BudgetTypes(Settings.PeriodTypes periodType, int titleResId) {
            mPeriodType = periodType;
            mTitleResId = titleResId;
        }

        /**
         * Unknown or null codes give MONTH.
         */
        public static BudgetTypes fromInteger(Integer value) {
            // The loop calls equals on the constant's code, so a null argument gives false instead
            // of throwing. Because no constant matches null or an unknown code, both fall through
            // to MONTH; for example, fromInteger(99) returns MONTH.
            for (BudgetTypes type : values()) {
                if (type.getValue().equals(value))
                    return type;
            }
            return MONTH;
        }

        public Integer getValue() {
            return mPeriodType.getValue();
        }

        public Settings.PeriodTypes getPeriodType() {
            return mPeriodType;
        }

        /**
         * The title is looked up through the Context each time, so it follows the current locale
         * instead of being fixed when the enum is created.
         */
        public String toString(Context context) {
            return context.getString(mTitleResId);
        }
    }

    public Budget(Integer id) {
        mID = id;
    }

    private Integer mID;
    private String mName;
    private Long mAmount;
    private Long mAmountOriginal;
    private String mCurrID;
    /**
     * These defaults (enabled, unpinned, monthly) apply until the setters overwrite them, for
     * example when the fields are filled from a stored row.
     */
    private Integer mEnabled = DbSchema.ENABLED;
    private BudgetTypes mBudgetType = BudgetTypes.MONTH;
    private Integer mPin = DbSchema.UNPINNED;
    private Date mTimeStamp;
    /**
     * The setters store the caller's list object itself, and the getters return it, so changes
     * made through either reference are seen by both.
     */
    private List<ArticleSubArticleFilter> mArticles;
    private List<Integer> mAccountIDs;
    private List<Long> mTagIDs;

    /**
     * The budget of the list with the same ID, or null.
     */
    public static Budget findBudget(List<Budget> budgets, Budget budget) {
        // If either argument is null, the method returns null before the loop. Inside the loop,
        // null entries are skipped, and the first item with an equal ID wins when IDs repeat.
        if (Utils.isNullVarArgs(budgets, budget))
            return null;
        for (Budget item : budgets) {
            if (!Utils.isNull(item) && Utils.isEquals(item.getID(), budget.getID()))
                return item;
        }
        return null;
    }

    public Integer getID() {
        return mID;
    }
    public void setID(Integer ID) {
        mID = ID;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public Long getAmount() {
        return mAmount;
    }
    public void setAmount(Long amount) {
        mAmount = amount;
    }
    public Long getAmountOriginal() {
        return mAmountOriginal;
    }
    public void setAmountOriginal(Long amountOriginal) {
        mAmountOriginal = amountOriginal;
    }
    public String getCurrID() {
        return mCurrID;
    }
    public void setCurrID(String currID) {
        mCurrID = currID;
    }
    public Integer getEnabled() {
        return mEnabled;
    }
    public void setEnabled(Integer enabled) {
        mEnabled = enabled;
    }
    public BudgetTypes getBudgetType() {
        return mBudgetType;
    }
    public void setBudgetType(BudgetTypes budgetType) {
        mBudgetType = budgetType;
    }
    public Integer getPin() {
        return mPin;
    }
    public void setPin(Integer pin) {
        mPin = pin;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
    public List<ArticleSubArticleFilter> getArticles() {
        return mArticles;
    }

    public void setArticles(List<ArticleSubArticleFilter> articles) {
        mArticles = articles;
    }
    public List<Integer> getAccountIDs() {
        return mAccountIDs;
    }
    public void setAccountIDs(List<Integer> accountIDs) {
        mAccountIDs = accountIDs;
    }
    public List<Long> getTagIDs() {
        return mTagIDs;
    }
    public void setTagIDs(List<Long> tagIDs) {
        mTagIDs = tagIDs;
    }
}
