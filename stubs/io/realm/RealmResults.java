// Stand-in for Realm Java: the result of a query, a snapshot list of the stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Sorts a copy of the items by one field read through reflection: strings compare
 * case-insensitively with ties broken by case, and nulls come first when ascending.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<? extends E> items) {
        super(items);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sorted(this, fieldName, sortOrder);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <E> RealmResults<E> sorted(Collection<E> items, String fieldName, Sort sortOrder) {
        RealmResults<E> results = new RealmResults<>(items);
        if (results.isEmpty()) {
            return results;
        }
        Field field = Realm.field(results.get(0).getClass(), fieldName);
        Comparator<Object> values = (a, b) -> {
            if (a instanceof String && b instanceof String) {
                int order = String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
                return order != 0 ? order : ((String) a).compareTo((String) b);
            }
            return ((Comparable) a).compareTo(b);
        };
        Comparator<E> comparator = Comparator.comparing(item -> Realm.get(field, item), Comparator.nullsFirst(values));
        results.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return results;
    }
}
