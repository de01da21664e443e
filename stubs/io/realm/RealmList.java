// Stand-in for Realm Java: a list field of a model; once stored, objects added to it are stored too.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmList<E> extends ArrayList<E> {

    boolean managed;

    @Override
    public boolean add(E object) {
        return super.add(managed && object instanceof RealmObject ? Realm.manage(object) : object);
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public boolean isValid() {
        return true;
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return RealmResults.sorted(this, fieldName, sortOrder);
    }

    void replaceWith(Collection<? extends E> items) {
        super.clear();
        super.addAll(items);
    }
}
