package valnovex.personalaccounting.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.Utils;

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
    private String mComment;
    private Long mParentTransactionID;
    private Integer mHasChilds;
    private long mAmountSrc;
    private long mAmountOriginalSrc;
    private List<String> mAttachments;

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
    public String getComment() {
        return mComment;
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
    public void setComment(String comment) {
        mComment = comment;
    }
    /**
     * The parent of a child transaction (a split receipt line or a transfer's second side).
     */
    public Long getParentTransactionID() {
        return mParentTransactionID;
    }
    public void setParentTransactionID(Long parentTransactionID) {
        mParentTransactionID = parentTransactionID;
    }
    public Integer getHasChilds() {
        return mHasChilds;
    }
    public void setHasChilds(Integer hasChilds) {
        mHasChilds = hasChilds;
    }
    /**
     * The amount before it was split among the children (base currency minor units).
     */
    public long getAmountSrc() {
        return mAmountSrc;
    }
    public void setAmountSrc(long amountSrc) {
        mAmountSrc = amountSrc;
    }
    public long getAmountOriginalSrc() {
        return mAmountOriginalSrc;
    }
    public void setAmountOriginalSrc(long amountOriginalSrc) {
        mAmountOriginalSrc = amountOriginalSrc;
    }
    /**
     * The names of the attachment files (in the attachments folder); null when there are none.
     */
    public List<String> getAttachments() {
        return mAttachments;
    }
    public void setAttachments(List<String> attachments) {
        mAttachments = attachments;
    }

    /**
     * The number of attachment files of all the transactions.
     */
    public static long getTotalAllSyncAttachmentsCount(List<Transaction> transactions) {
        long count = 0;
        if (Utils.isNull(transactions))
            return count;
        for (Transaction transaction : transactions) {
            if (!Utils.isNull(transaction.getAttachments()))
                count += transaction.getAttachments().size();
        }
        return count;
    }

    private Long mSmsRuleID;
    private Integer mSchedulerID;
    private String mQRBarcodeData;
    private Long mVoucherNumber;
    private String mVoucherDate;
    private String mVoucherShop;
    private String mVoucherINN;

    /**
     * The SMS parsing rule the transaction was made by; null or 0 when it was entered by hand.
     */
    public Long getSmsRuleID() {
        return mSmsRuleID;
    }
    public void setSmsRuleID(Long smsRuleID) {
        mSmsRuleID = smsRuleID;
    }
    /**
     * The scheduled transaction that posted it; null for the others. Written on insert only.
     */
    public Integer getSchedulerID() {
        return mSchedulerID;
    }
    public void setSchedulerID(Integer schedulerID) {
        mSchedulerID = schedulerID;
    }
    /**
     * The scanned QR code of the receipt, or null.
     */
    public String getQRBarcodeData() {
        return mQRBarcodeData;
    }
    public void setQRBarcodeData(String QRBarcodeData) {
        mQRBarcodeData = QRBarcodeData;
    }
    /**
     * True once the receipt's data (number, date, shop) has been loaded.
     */
    public boolean isVoucherExists() {
        return !Utils.isNull(mVoucherNumber);
    }
    public Long getVoucherNumber() {
        return mVoucherNumber;
    }
    public void setVoucherNumber(Long voucherNumber) {
        mVoucherNumber = voucherNumber;
    }
    public String getVoucherDate() {
        return mVoucherDate;
    }
    public void setVoucherDate(String voucherDate) {
        mVoucherDate = voucherDate;
    }
    public String getVoucherShop() {
        return mVoucherShop;
    }
    public void setVoucherShop(String voucherShop) {
        mVoucherShop = voucherShop;
    }
    public String getVoucherINN() {
        return mVoucherINN;
    }
    public void setVoucherINN(String voucherINN) {
        mVoucherINN = voucherINN;
    }
    private List<VoucherItem> mVoucherItems;
    private Long mVoucherTotalSum;
    private Integer mVoucherType;

    /**
     * The receipt's lines; never null, and the same list on each call, so changes to it stay.
     */
    public List<VoucherItem> getVoucherItems() {
        if (Utils.isNull(mVoucherItems))
            mVoucherItems = new ArrayList<>();
        return mVoucherItems;
    }
    public void setVoucherItems(List<VoucherItem> voucherItems) {
        mVoucherItems = voucherItems;
    }
    public int getVoucherItemsCount() {
        return getVoucherItems().size();
    }
    public int getVoucherItemsWithoutArticleCount() {
        int count = 0;
        for (VoucherItem voucherItem : getVoucherItems()) {
            if (Utils.isNull(voucherItem.getArticleID()))
                count++;
        }
        return count;
    }
    /**
     * The receipt's total (minor units of the account currency), 0 when there is none.
     */
    public long getVoucherTotalSum() {
        return Utils.coalesce(mVoucherTotalSum, 0L);
    }
    public void setVoucherTotalSum(Long voucherTotalSum) {
        mVoucherTotalSum = voucherTotalSum;
    }
    /**
     * What the lines leave of the total: positive when they sum to less, negative when to more.
     */
    public Long getVoucherTotalRestSum() {
        long rest = getVoucherTotalSum();
        for (VoucherItem voucherItem : getVoucherItems()) {
            rest -= Utils.coalesce(voucherItem.getAmount(), 0L);
        }
        return rest;
    }
    /**
     * Transactions.voucher_type: DbSchema.VOUCHER_TYPE_REGULAR (from the tax service) or
     * VOUCHER_TYPE_MANUAL_INPUT.
     */
    public Integer getVoucherType() {
        return mVoucherType;
    }
    public void setVoucherType(Integer voucherType) {
        mVoucherType = voucherType;
    }
    /**
     * A receipt can be split into child transactions when it is not split yet, is no child itself
     * and has a line with a category.
     */
    public boolean isSplitVoucherFunctionAvailable() {
        if (DbSchema.HAS_CHILDS.equals(mHasChilds) || !Utils.isNull(mParentTransactionID))
            return false;
        return getVoucherItemsWithoutArticleCount() < getVoucherItemsCount();
    }
    public static boolean isSplitVoucherFunctionAvailable(Transaction transaction) {
        return !Utils.isNull(transaction) && transaction.isSplitVoucherFunctionAvailable();
    }

    /**
     * The other side of a transfer as the second side sees it: its parent, the first side.
     */
    public Long getLinkTransactionID() {
        return mParentTransactionID;
    }
}
