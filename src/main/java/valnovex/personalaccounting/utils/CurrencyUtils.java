package valnovex.personalaccounting.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

/**
 * The ISO 4217 currencies that java.util.Currency knows.
 */
public class CurrencyUtils {

    /**
     * All available currencies; sorted by code when sortByCode is true.
     */
    public static List<Currency> getAllCurrencies(boolean sortByCode) {
        List<Currency> currencies = new ArrayList<>(Currency.getAvailableCurrencies());
        if (sortByCode)
            Collections.sort(currencies, new Comparator<Currency>() {
                @Override
                public int compare(Currency c1, Currency c2) {
                    return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
                }
            });
        return currencies;
    }

    /**
     * "code - name" for each currency, in the order of the list.
     */
    public static List<String> toDisplayCurrencies(List<Currency> currencies) {
        List<String> items = new ArrayList<>();
        if (Utils.isNull(currencies))
            return items;
        for (Currency currency : currencies) {
            items.add(String.format("%s - %s", currency.getCurrencyCode(), StringUtils.capitalize(currency.getDisplayName())));
        }
        return items;
    }
    /**
     * The currency of the list with this ISO code, or null.
     */
    public static Currency find(List<Currency> currencies, String code) {
        if (Utils.isNullVarArgs(currencies, code))
            return null;
        for (Currency currency : currencies) {
            if (currency.getCurrencyCode().equals(code))
                return currency;
        }
        return null;
    }
}
