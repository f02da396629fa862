/*
 * Null-tolerant list helpers: a null list counts as empty, has size 0 and index -1, and has no
 * last element.
 */
package valnovex.personalaccounting.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * Index of the value in the list, or -1 (also for a null list).
     */
    public static <T> int getIndex(List<T> list, T value) {
        return list == null ? -1 : list.indexOf(value);
    }

    public static <T> T getLast(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    @SafeVarargs
    public static <T> List<T> createObjectList(T... values) {
        // Copies into an ArrayList because Arrays.asList is fixed-size, so the result can grow;
        // with no arguments it is an empty list.
        return new ArrayList<>(Arrays.asList(values));
    }

}
