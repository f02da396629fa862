package valnovex.personalaccounting.others;

import android.content.Context;

import java.text.NumberFormat;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.Utils;

/**
 * Fraction digits of currencies. Amounts are stored in minor units, so an amount divided by
 * 10^digits gives the value in the currency.
 */
public class CurrencyHelper {

    private static final int DEFAULT_FRACTION_DIGITS = 2;

    /**
     * The fraction digits of the currency; 2 when the currency or its digits are unknown.
     */
    public static int getFractionDigits(String currID, Context context) {
        LocalCurrency currency = Utils.isNull(currID) ? null : LocalCurrencyDbHelper.get(context).getCurrencyById(currID);
        return getFractionDigits(currency);
    }

    /**
     * 10^digits of the base currency, for example 100.0 for two fraction digits.
     */
    public static double getFractionDigitsAmountBaseCurrency(Context context) {
        return Math.pow(10, getFractionDigits(FinanceHelper.getBaseCurrency(context)));
    }

    /**
     * Zero written with the given fraction digits, for example "0.00" for 2; null counts as 2.
     */
    public static String getFractionDigitsDisplayFormatted(Integer fractionDigits) {
        int digits = Utils.isNull(fractionDigits) ? DEFAULT_FRACTION_DIGITS : fractionDigits;
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(0);
    }

    private static int getFractionDigits(LocalCurrency currency) {
        if (Utils.isNull(currency) || Utils.isNull(currency.getFractionDigits())) {
            return DEFAULT_FRACTION_DIGITS;
        }
        return currency.getFractionDigits();
    }
}
