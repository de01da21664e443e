// Stand-in for Realm Java: the accessors of the generated proxy of Profile (the in-memory store makes none).
package io.realm;

/**
 * Pairs each of ten String fields with a realmGet$ getter and a realmSet$ setter.
 */
public interface com_valbeto_euroscoreboard_models_profileWS_ProfileRealmProxyInterface {
    String realmGet$avatar();
    String realmGet$boughtPack();
    String realmGet$data();
    String realmGet$email();
    String realmGet$facebookId();
    String realmGet$idUser();
    String realmGet$lastYear();
    String realmGet$name();
    String realmGet$registeringDate();
    String realmGet$typeDescription();
    void realmSet$avatar(String avatar);
    void realmSet$boughtPack(String boughtPack);
    void realmSet$data(String data);
    void realmSet$email(String email);
    void realmSet$facebookId(String facebookId);
    void realmSet$idUser(String idUser);
    void realmSet$lastYear(String lastYear);
    void realmSet$name(String name);
    void realmSet$registeringDate(String registeringDate);
    void realmSet$typeDescription(String typeDescription);
}
