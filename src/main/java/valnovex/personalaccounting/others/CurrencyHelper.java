package valnovex.personalaccounting.others;

import android.content.Context;

import java.text.NumberFormat;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.utils.StringUtils;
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

    public static String getBaseCurrID(Context context) {
        return FinanceHelper.getBaseCurrencyId(context);
    }

    public static int getFractionDigitsBaseCurrency(Context context) {
        return getFractionDigits(FinanceHelper.getBaseCurrency(context));
    }

    /**
     * 10^digits of the currency, for example 100.0 for two fraction digits.
     */
    public static double getFractionDigitsAmountByCurrID(String currID, Context context) {
        return Math.pow(10, getFractionDigits(currID, context));
    }

    /**
     * 10^digits of the base currency, for example 100.0 for two fraction digits.
     */
    public static double getFractionDigitsAmountBaseCurrency(Context context) {
        return Math.pow(10, getFractionDigits(FinanceHelper.getBaseCurrency(context)));
    }

    /**
     * The fraction digits of the account's currency; 2 when the account is unknown.
     */
    public static int getFractionDigitsByAccountID(Integer accountID, Context context) {
        Account account = AccountDbHelper.get(context).getAccountById(accountID);
        return getFractionDigits(Utils.isNull(account) ? null : account.getCurrID(), context);
    }

    /**
     * 10^digits of the account's currency.
     */
    public static double getFractionDigitsAmountByAccountID(Integer accountID, Context context) {
        return Math.pow(10, getFractionDigitsByAccountID(accountID, context));
    }

    /**
     * The currency's symbol; its code when it has none (or is not a local currency).
     */
    public static String getCurrSymbolByCurrId(String currID, Context context) {
        LocalCurrency currency = Utils.isNull(currID) ? null : LocalCurrencyDbHelper.get(context).getCurrencyById(currID);
        return Utils.isNull(currency) || StringUtils.isNullOrBlank(currency.getSymbol()) ? currID : currency.getSymbol();
    }

    public static String getCurrSymbolBaseCurrency(Context context) {
        return getCurrSymbolByCurrId(getBaseCurrID(context), context);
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
