// Stand-in for Realm Java: the sort order of RealmResults.sort.
package io.realm;

/**
 * Unlike Realm, no getValue() giving true for ascending.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
