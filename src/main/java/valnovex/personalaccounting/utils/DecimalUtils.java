package valnovex.personalaccounting.utils;

import java.text.NumberFormat;

public class DecimalUtils {

    public static String formatInteger(Integer value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * Makes a number typed in any locale parseable: spaces go, the decimal comma becomes a point.
     */
    public static String prepareForParseDoubleFromAnyLocale(String value) {
        if (Utils.isNull(value))
            return null;
        return value.replaceAll("[\\s\\u00A0\\u202F]", "").replace(',', '.');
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
