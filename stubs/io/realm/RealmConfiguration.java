// Stand-in for Realm Java: the configuration of the in-memory store (nothing to set up beyond its builder).
package io.realm;

import java.util.Set;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public Set<Class<? extends RealmObject>> getRealmObjectClasses() {
        return Realm.storedClasses();
    }

    public static class Builder {

        public Builder() {
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
