// Stand-in for Realm Java: the type of generated model proxies (the in-memory store makes none).
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
