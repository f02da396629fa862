package valnovex.personalaccounting.model;

import java.util.Date;

/**
 * A row of the Transactions table. amount is in minor units of the base currency,
 * amountOriginal in minor units of currID. The tag slots come from TagsSupportingBase.
 */
public class Transaction extends TagsSupportingBase {

    public Transaction() {
    }

    private Long mID;
    private Integer mDirection;
    private Integer mAccountID;
    private Integer mArticleID;
    private Integer mSubArticleID;
    private String mCurrID;
    private Date mPostingDate;
    private long mAmount;
    private long mAmountOriginal;

    public Long getID() {
        return mID;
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
    public Date getPostingDate() {
        return mPostingDate;
    }
    public long getAmount() {
        return mAmount;
    }
    public long getAmountOriginal() {
        return mAmountOriginal;
    }

    public void setID(Long ID) {
        mID = ID;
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
    public void setPostingDate(Date postingDate) {
        mPostingDate = postingDate;
    }
    public void setAmount(long amount) {
        mAmount = amount;
    }
    public void setAmountOriginal(long amountOriginal) {
        mAmountOriginal = amountOriginal;
    }
}
