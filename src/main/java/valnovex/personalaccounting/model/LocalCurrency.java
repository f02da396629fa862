package valnovex.personalaccounting.model;

import java.util.Currency;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

/**
 * A row of the LocalCurrencies table; the id is the ISO code.
 */
public class LocalCurrency {

    public LocalCurrency(String id) {
        mID = id;
    }

    /**
     * Code, name, symbol and fraction digits of an ISO currency. Currencies without minor units
     * (fraction digits -1, such as XAU) get 0.
     */
    public LocalCurrency(Currency currency) {
        mID = currency.getCurrencyCode();
        mName = currency.getDisplayName();
        mSymbol = currency.getSymbol();
        mFractionDigits = Math.max(currency.getDefaultFractionDigits(), 0);
    }

    private String mID;
    private String mName;
    private String mImageResourceId;
    private Integer mFractionDigits;
    private String mSymbol;
    private Integer mDeleted;

    /**
     * True when the list holds a currency with the same id.
     */
    public static boolean isExist(List<LocalCurrency> currencies, LocalCurrency currency) {
        return !Utils.isNullVarArgs(currencies, currency) && currencies.contains(currency);
    }

    /**
     * Currencies are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LocalCurrency))
            return false;
        return Utils.isEquals(mID, ((LocalCurrency) o).getID());
    }

    @Override
    public int hashCode() {
        return Utils.isNull(mID) ? 0 : mID.hashCode();
    }

    public String getID() {
        return mID;
    }
    public String getName() {
        return mName;
    }
    public String getImageResourceId() {
        return mImageResourceId;
    }
    public Integer getFractionDigits() {
        return mFractionDigits;
    }
    public String getSymbol() {
        return mSymbol;
    }
    public Integer getDeleted() {
        return mDeleted;
    }

    public void setName(String name) {
        mName = name;
    }
    public void setImageResourceId(String imageResourceId) {
        mImageResourceId = imageResourceId;
    }
    public void setFractionDigits(Integer fractionDigits) {
        mFractionDigits = fractionDigits;
    }
    public void setSymbol(String symbol) {
        mSymbol = symbol;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }
}
