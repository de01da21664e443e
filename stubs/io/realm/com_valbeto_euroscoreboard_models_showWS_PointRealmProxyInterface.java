// Stand-in for Realm Java: the accessors of the generated proxy of Point (the in-memory store makes none).
package io.realm;

public interface com_valbeto_euroscoreboard_models_showWS_PointRealmProxyInterface {
    int realmGet$communityPoints();
    String realmGet$computedId();
    String realmGet$participantId();
    int realmGet$points();
    int realmGet$position();
    void realmSet$communityPoints(int communityPoints);
    void realmSet$computedId(String computedId);
    void realmSet$participantId(String participantId);
    void realmSet$points(int points);
    void realmSet$position(int position);
}
