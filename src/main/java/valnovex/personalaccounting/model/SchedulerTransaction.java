/*
 * Holds a recurring transaction's template (direction, account, article and sub-article, currency,
 * both amounts and a comment) together with its schedule, its enabled flag and its two
 * notification flags; tags come from TagsSupportingBase. The schedule is made of a period type
 * from the four PERIOD constants, a period value, start and end dates, and the next and last
 * posting dates. Only the id is set in the constructor and has no setter, while every other field
 * has its own setter. The two amounts are primitive longs, so they start at 0, while the Integer,
 * String and Date fields start as null.
 */
package valnovex.personalaccounting.model;

import java.util.Date;

/**
 * A row of the SchedulerTransactions table: a transaction posted every period_value periods of
 * period_type from start_date until end_date (none: no end).
 */
public class SchedulerTransaction extends TagsSupportingBase {

    // period_type codes
    public static final int PERIOD_DAY = 0;
    /**
     * These codes are the values written to period_type. Renumbering them would change the meaning
     * of rows already stored.
     */
    public static final int PERIOD_WEEK = 1;
    public static final int PERIOD_MONTH = 2;
    public static final int PERIOD_YEAR = 3;

    private Integer mID;
    private String mName;
    private Integer mDirection;
    private Integer mAccountID;
    private Integer mArticleID;
    private Integer mSubArticleID;
    private String mCurrID;
    /**
     * These are primitives, so an unset amount reads as 0 rather than null, unlike the Long
     * amounts in Budget.
     */
    private long mAmount;
    private long mAmountOriginal;
    private String mComment;
    /**
     * This should hold one of the PERIOD codes, but nothing in this class checks the range.
     */
    private Integer mPeriodType;
    /**
     * This is the number of periods between postings. For example, PERIOD_WEEK with a value of 2
     * means a posting every second week from the start date.
     */
    private Integer mPeriodValue;
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Nothing in this class works these out from the start date and the period; they change only
     * through their setters.
     */
    private Date mNextPostingDate;
    private Date mLastPostingDate;
    private Integer mEnabled;
    /**
     * These are Integer flags, so they read as null until they are set, not as 0.
     */
    private Integer mNotificationSameDay;
    private Integer mNotificationBeforeDay;

    /**
     * The id can be given only here, because there is no setID, so it stays fixed for the life of
     * the object.
     */
    public SchedulerTransaction(Integer id) {
        mID = id;
    }

    public Integer getID() {
        return mID;
    }
    public String getName() {
        return mName;
    }
    public Integer getDirection() {
        return mDirection;
    }
    public Integer getAccountID() {
        return mAccountID;
    }
    public Integer getArticleID() {
        return mArticleID;
    }
    public Integer getSubArticleID() {
        return mSubArticleID;
    }
    public String getCurrID() {
        return mCurrID;
    }
    public long getAmount() {
        return mAmount;
    }
    public long getAmountOriginal() {
        return mAmountOriginal;
    }
    public String getComment() {
        return mComment;
    }
    public Integer getPeriodType() {
        return mPeriodType;
    }
    public Integer getPeriodValue() {
        return mPeriodValue;
    }
    public Date getStartDate() {
        return mStartDate;
    }
    public Date getEndDate() {
        return mEndDate;
    }
    public Date getNextPostingDate() {
        return mNextPostingDate;
    }
    public Date getLastPostingDate() {
        return mLastPostingDate;
    }
    public Integer getEnabled() {
        return mEnabled;
    }
    public Integer getNotificationSameDay() {
        return mNotificationSameDay;
    }
    public Integer getNotificationBeforeDay() {
        return mNotificationBeforeDay;
    }

    public void setName(String name) {
        mName = name;
    }
    public void setDirection(Integer direction) {
        mDirection = direction;
    }
    public void setAccountID(Integer accountID) {
        mAccountID = accountID;
    }
    public void setArticleID(Integer articleID) {
        mArticleID = articleID;
    }
    public void setSubArticleID(Integer subArticleID) {
        mSubArticleID = subArticleID;
    }
    public void setCurrID(String currID) {
        mCurrID = currID;
    }
    public void setAmount(long amount) {
        mAmount = amount;
    }
    public void setAmountOriginal(long amountOriginal) {
        mAmountOriginal = amountOriginal;
    }
    public void setComment(String comment) {
        mComment = comment;
    }
    public void setPeriodType(Integer periodType) {
        mPeriodType = periodType;
    }
    public void setPeriodValue(Integer periodValue) {
        mPeriodValue = periodValue;
    }
    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }
    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }
    public void setNextPostingDate(Date nextPostingDate) {
        mNextPostingDate = nextPostingDate;
    }
    public void setLastPostingDate(Date lastPostingDate) {
        mLastPostingDate = lastPostingDate;
    }
    public void setEnabled(Integer enabled) {
        mEnabled = enabled;
    }
    public void setNotificationSameDay(Integer notificationSameDay) {
        mNotificationSameDay = notificationSameDay;
    }
    public void setNotificationBeforeDay(Integer notificationBeforeDay) {
        mNotificationBeforeDay = notificationBeforeDay;
    }
}
