// Stand-in for Realm Java: base class of the stored models (see Realm for the in-memory store).
package io.realm;

public abstract class RealmObject {

    boolean managed;
    boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
