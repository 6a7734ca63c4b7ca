/*
 * Keeps the elements of a collection that pass a caller-supplied predicate and returns them in a
 * new ArrayList, in iteration order.
 */
package app.common;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {

    public interface Filter<T> {
        boolean matches(T item);
    }

    /**
     * An empty collection gives an empty list, and the input collection is only read.
     */
    public static <T> ArrayList<T> filter(Collection<T> collection, Filter<T> clientFilter) {
        ArrayList<T> arrayList = new ArrayList<>();
        for (T item : collection) {
            if (clientFilter.matches(item)) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }
}
