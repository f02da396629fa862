/*
 * Null-tolerant string helpers; blank means null or only whitespace after trim(), and several
 * methods return the input or an empty string instead of failing on null.
 */
package valnovex.personalaccounting.utils;

import java.util.Locale;

public class StringUtils {

    public static final String EMPTY_STRING = "";
    public static final String ONE_SPACE_STRING = " ";

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The object's text, or an empty string for null.
     */
    public static String toString(Object value) {
        return value == null ? EMPTY_STRING : String.valueOf(value);
    }

    public static String capitalize(String value) {
        if (isNullOrBlank(value))
            return value;
        // Only the first character is upper-cased, using the device locale; a null or blank value
        // comes back unchanged, so "  " stays "  ".
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    public static String upperCase(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /**
     * Escapes single quotes for a literal inside given SQL.
     */
    public static String string2SQL(String value) {
        // Each single quote is doubled, so O'Neil becomes O''Neil; null becomes an empty string.
        return value == null ? EMPTY_STRING : value.replace("'", "''");
    }

    public static String coalesce(String... values) {
        for (String value : values) {
            // Blank values are skipped as well as nulls, so coalesce(" ", "x") gives "x"; when all
            // are blank the result is an empty string, never null.
            if (!isNullOrBlank(value))
                return value;
        }
        return EMPTY_STRING;
    }

}
