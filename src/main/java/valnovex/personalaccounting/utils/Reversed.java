/*
 * Lets a for-each loop walk a list backwards: iterator() starts a ListIterator past the last
 * element and maps hasNext and next to hasPrevious and previous.
 */
package valnovex.personalaccounting.utils;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last item to its first, without copying it.
 */
public class Reversed<T> implements Iterable<T> {

    private final List<T> mList;

    public Reversed(List<T> list) {
        mList = list;
    }

    public static <T> Reversed<T> reversed(List<T> list) {
        return new Reversed<>(list);
    }

    @Override
    public Iterator<T> iterator() {
        // Starting at size() puts the cursor after the last element, so the first next() returns
        // the last item.
        final ListIterator<T> listIterator = mList.listIterator(mList.size());
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return listIterator.hasPrevious();
            }

            @Override
            public T next() {
                return listIterator.previous();
            }

            @Override
            public void remove() {
                // Removes the element last returned by next, that is, the one previous just gave.
                listIterator.remove();
            }
        };
    }
}
