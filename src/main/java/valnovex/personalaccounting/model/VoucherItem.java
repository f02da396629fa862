package valnovex.personalaccounting.model;

/**
 * One line of a receipt. Money is in minor units of the transaction's account currency; the
 * article and sub-article are the category the line is booked on (null: none yet). A
 * transaction keeps its lines as one JSON list in Transactions.voucher_items.
 */
public class VoucherItem {

    private String mName;
    private Long mPrice;
    private Float mQuantity;
    private Long mAmount;
    private Integer mArticleID;
    private Integer mSubArticleID;

    public String getName() {
        return mName;
    }
    public Long getPrice() {
        return mPrice;
    }
    public Float getQuantity() {
        return mQuantity;
    }
    public Long getAmount() {
        return mAmount;
    }
    public Integer getArticleID() {
        return mArticleID;
    }
    public Integer getSubArticleID() {
        return mSubArticleID;
    }

    public void setName(String name) {
        mName = name;
    }
    public void setPrice(Long price) {
        mPrice = price;
    }
    public void setQuantity(Float quantity) {
        mQuantity = quantity;
    }
    public void setAmount(Long amount) {
        mAmount = amount;
    }
    public void setArticleID(Integer articleID) {
        mArticleID = articleID;
    }
    public void setSubArticleID(Integer subArticleID) {
        mSubArticleID = subArticleID;
    }
}
