package valnovex.personalaccounting.utils;

import java.util.Objects;

public class Utils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * True when any of the given objects is null (or when no array is given at all).
     */
    public static boolean isNullVarArgs(Object... objects) {
        if (objects == null)
            return true;
        for (Object object : objects) {
            if (object == null)
                return true;
        }
        return false;
    }

    public static boolean isEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * The first value that is not null, or null when all are.
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null)
                return value;
        }
        return null;
    }

}
