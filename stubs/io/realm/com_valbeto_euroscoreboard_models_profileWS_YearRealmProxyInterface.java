// Stand-in for Realm Java: the accessors of the generated proxy of Year (the in-memory store makes none).
package io.realm;

public interface com_valbeto_euroscoreboard_models_profileWS_YearRealmProxyInterface {
    String realmGet$year();
    void realmSet$year(String year);
}
