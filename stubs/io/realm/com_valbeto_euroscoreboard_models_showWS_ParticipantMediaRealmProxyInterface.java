// Stand-in for Realm Java: the accessors of the generated proxy of ParticipantMedia (the in-memory store makes none).
package io.realm;

public interface com_valbeto_euroscoreboard_models_showWS_ParticipantMediaRealmProxyInterface {
    String realmGet$idParticipant();
    String realmGet$media();
    String realmGet$mediaThumbnail();
    void realmSet$idParticipant(String idParticipant);
    void realmSet$media(String media);
    void realmSet$mediaThumbnail(String mediaThumbnail);
}
