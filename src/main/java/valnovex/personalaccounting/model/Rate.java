/*
 * Holds one exchange rate: the amount that links the from currency to the to currency on a posting
 * date. There is no constructor with arguments, so every field stays null until its setter is
 * called.
 */
package valnovex.personalaccounting.model;

import java.util.Date;

/**
 * A row of the Rates table.
 */
public class Rate {

    private Date mPostingDate;
    private String mCurrIDFrom;
    private String mCurrIDTo;
    /**
     * The rate is a Double, unlike the long minor-unit money amounts.
     */
    private Double mAmount;

    public Date getPostingDate() {
        return mPostingDate;
    }
    public String getCurrIDFrom() {
        return mCurrIDFrom;
    }
    public String getCurrIDTo() {
        return mCurrIDTo;
    }
    public Double getAmount() {
        return mAmount;
    }

    public void setPostingDate(Date postingDate) {
        mPostingDate = postingDate;
    }
    public void setCurrIDFrom(String currIDFrom) {
        mCurrIDFrom = currIDFrom;
    }
    public void setCurrIDTo(String currIDTo) {
        mCurrIDTo = currIDTo;
    }
    public void setAmount(Double amount) {
        mAmount = amount;
    }
}
