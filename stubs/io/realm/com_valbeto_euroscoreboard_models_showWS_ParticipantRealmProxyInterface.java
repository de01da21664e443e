// Stand-in for Realm Java: the accessors of the generated proxy of Participant (the in-memory store makes none).
package io.realm;

/**
 * Pairs each of seventeen fields with a realmGet$ getter and realmSet$ setter; communityPoints,
 * points and showOrder are int, isMoved boolean, officialPoints Double, others String.
 */
public interface com_valbeto_euroscoreboard_models_showWS_ParticipantRealmProxyInterface {
    String realmGet$artist();
    int realmGet$communityPoints();
    String realmGet$computedId();
    String realmGet$countryISO2();
    String realmGet$countryISO3();
    String realmGet$countryNameEn();
    String realmGet$countryNameFr();
    String realmGet$eurotag();
    String realmGet$idParticipant();
    boolean realmGet$isMoved();
    String realmGet$media();
    String realmGet$mediaThumbnail();
    Double realmGet$officialPoints();
    int realmGet$points();
    int realmGet$showOrder();
    String realmGet$songTitle();
    String realmGet$year();
    void realmSet$artist(String artist);
    void realmSet$communityPoints(int communityPoints);
    void realmSet$computedId(String computedId);
    void realmSet$countryISO2(String countryISO2);
    void realmSet$countryISO3(String countryISO3);
    void realmSet$countryNameEn(String countryNameEn);
    void realmSet$countryNameFr(String countryNameFr);
    void realmSet$eurotag(String eurotag);
    void realmSet$idParticipant(String idParticipant);
    void realmSet$isMoved(boolean isMoved);
    void realmSet$media(String media);
    void realmSet$mediaThumbnail(String mediaThumbnail);
    void realmSet$officialPoints(Double officialPoints);
    void realmSet$points(int points);
    void realmSet$showOrder(int showOrder);
    void realmSet$songTitle(String songTitle);
    void realmSet$year(String year);
}
