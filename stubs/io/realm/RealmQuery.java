// Stand-in for Realm Java: a query on one class of the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filters the rows of one stored class by field equality, keeping only rows that match all
 * conditions.
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    /**
     * Conditions are keyed by field, so a repeated field replaces its earlier condition here,
     * whereas Realm Java requires both to match.
     */
    private final Map<Field, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(Realm.field(clazz, fieldName), value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.put(Realm.field(clazz, fieldName), value);
        return this;
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches());
    }

    private List<E> matches() {
        List<E> matches = new ArrayList<>();
        rows:
        for (E row : Realm.rows(clazz)) {
            for (Map.Entry<Field, Object> condition : conditions.entrySet()) {
                if (!Objects.equals(Realm.get(condition.getKey(), row), condition.getValue())) {
                    continue rows;
                }
            }
            matches.add(row);
        }
        return matches;
    }
}
