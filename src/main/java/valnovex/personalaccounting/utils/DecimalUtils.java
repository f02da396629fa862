package valnovex.personalaccounting.utils;

import android.content.Context;

import java.text.NumberFormat;

public class DecimalUtils {

    public static String formatInteger(Integer value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * The value with exactly the given fraction digits, grouped as the locale does.
     */
    public static String formatDecimal(double value, int fractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format.format(value);
    }

    /**
     * The value as formatDecimal gives it, followed by the currency symbol; showPlusSign puts a
     * "+" before positive values.
     */
    public static String formatDecimalWithCurrSymbol(double value, int fractionDigits, String currSymbol, boolean showPlusSign, Context context) {
        String text = formatDecimal(value, fractionDigits);
        if (showPlusSign && value > 0)
            text = "+" + text;
        return StringUtils.isNullOrBlank(currSymbol) ? text : text + StringUtils.ONE_SPACE_STRING + currSymbol;
    }

    /**
     * Makes a number typed in any locale parseable: spaces go, and of points and commas the last
     * one is the decimal separator and the others group digits ("1,000.50" and "1.000,50" are 1000.5).
     */
    public static String prepareForParseDoubleFromAnyLocale(String value) {
        if (Utils.isNull(value))
            return null;
        String number = value.replaceAll("[\\s\\u00A0\\u202F]", "");
        int decimal = Math.max(number.lastIndexOf(','), number.lastIndexOf('.'));
        if (decimal < 0)
            return number;
        return number.substring(0, decimal).replaceAll("[,.]", "") + "." + number.substring(decimal + 1);
    }

    /**
     * The number, or 0 for an empty or unreadable text.
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0;
        }
    }

}
