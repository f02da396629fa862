package valnovex.personalaccounting.utils;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

    /**
     * A whole number without fraction digits, else the value with up to fractionDigits of them;
     * null gives an empty text.
     */
    public static String formatIntegerOrDecimal(Float value, int fractionDigits) {
        if (Utils.isNull(value))
            return StringUtils.EMPTY_STRING;
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(fractionDigits);
        return format.format(value);
    }

    /**
     * Up to 20 fraction digits, no grouping, the locale's decimal separator.
     */
    public static DecimalFormat getDecimalFormatWithoutGrouping() {
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(20);
        return format;
    }

    public static char getDecimalSeparatorSymbolDefault() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /**
     * The number typed in any locale (see prepareForParseDoubleFromAnyLocale); 0 when unreadable.
     */
    public static Float parseFloatFromAnyLocale(String value) {
        return (float) parseDouble(prepareForParseDoubleFromAnyLocale(value));
    }

    public static Float round(float value, int fractionDigits) {
        return BigDecimal.valueOf(value).setScale(fractionDigits, RoundingMode.HALF_UP).floatValue();
    }

}
