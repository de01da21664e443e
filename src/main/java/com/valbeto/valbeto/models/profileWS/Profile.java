/*
 * Holds one user profile that Jackson fills from JSON through the @JsonProperty names and Realm
 * persists with idUser as primary key. Public getters and setters never touch fields directly;
 * they call the realmGet$/realmSet$ pair, whose bodies here read and write the plain fields. The
 * profile kind is kept as a Type constant name in typeDescription, so setType and getType convert
 * between Type and that string. equals and hashCode depend only on idUser.
 */
package com.valbeto.valbeto.models.profileWS;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valbeto_euroscoreboard_models_profileWS_ProfileRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Profile model class for read and write operation in Realm database
 */
public class Profile extends RealmObject
        implements com_valbeto_euroscoreboard_models_profileWS_ProfileRealmProxyInterface {
    /**
     * Primary key, read from the JSON key id; equals and hashCode compare only this value.
     */
    @PrimaryKey
    @JsonProperty("id")
    private String idUser;
    
    @JsonProperty("name")
    private String name;
    
    @JsonProperty("email")
    private String email;
    
    @JsonProperty("data")
    private String data;
    
    @JsonProperty("avatar")
    private String avatar;
    
    @JsonProperty("registeringDate")
    private String registeringDate;
    
    @JsonProperty("boughtPack")
    private String boughtPack;
    
    @JsonProperty("lastYear")
    private String lastYear;
    
    @JsonProperty("facebook_id")
    private String facebookId;
    
    @Ignore
    @JsonIgnore
    private Type mType;
    
    /**
     * Persisted form of the profile kind: the name of a Type constant written by setType; getType
     * parses it back, so a stored string matching no constant makes getType throw.
     */
    private String typeDescription;
    
    /**
     * Constant names are what typeDescription stores, so renaming one leaves previously stored
     * values unreadable by getType.
     */
    public enum Type {
        ESBProfileTypeDefault,
        ESBProfileTypeFollowed,
        ESBProfileTypeFacebookFriend
    }
    
    /**
     * When this instance is a RealmObjectProxy, its object context is injected before anything
     * else runs.
     */
    public Profile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    
    /**
     * Builds a Facebook friend profile: sets facebookId and name, formats facebookId into a
     * large-picture URL for the avatar, and marks the type ESBProfileTypeFacebookFriend; idUser
     * stays null, so such a profile equals only itself.
     */
    public Profile(String facebookId, String name) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setFacebookId(facebookId);
        this.setName(name);
        this.setAvatar(String.format("http://graph.facebook.com/%s/picture?type=large", facebookId));
        this.setType(Type.ESBProfileTypeFacebookFriend);
    }
    
    @Override
    public boolean equals(Object object) {
        
        // && binds tighter than ||, so this is true for the same instance or for another Profile
        // with the same non-null idUser; two friend profiles built from the same facebookId are
        // still unequal because both ids are null.
        return object == this || object instanceof Profile
                && realmGet$idUser() != null
                && realmGet$idUser().equals(((Profile) object).getIdUser());
    }
    
    public String getAvatar() {
        return realmGet$avatar();
    }
    
    public String getBoughtPack() {
        return realmGet$boughtPack();
    }
    
    public String getData() {
        return realmGet$data();
    }
    
    public String getEmail() {
        return realmGet$email();
    }
    
    public String getFacebookId() {
        return realmGet$facebookId();
    }
    
    public String getIdUser() {
        return realmGet$idUser();
    }
    
    public String getLastYear() {
        return realmGet$lastYear();
    }
    
    /**
     * Falls back to email when the stored name is null or empty, e.g. name "" with an email set
     * returns the email; realmGet$name still gives the raw value.
     */
    public String getName() {
        if (TextUtils.isEmpty(realmGet$name())) {
            return realmGet$email();
        }
        return realmGet$name();
    }
    
    public String getRegisteringDate() {
        return realmGet$registeringDate();
    }
    
    public Type getType() {
        // Null when no type was stored; otherwise Type.valueOf maps the name back, e.g.
        // "ESBProfileTypeFollowed" gives Type.ESBProfileTypeFollowed.
        return realmGet$typeDescription() == null ? null : Type.valueOf(realmGet$typeDescription());
    }
    
    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals treating null-id profiles as distinct.
        return realmGet$idUser() == null ? 0 : realmGet$idUser().hashCode();
    }
    
    public void setAvatar(String avatar) {
        realmSet$avatar(avatar);
    }
    
    public void setBoughtPack(String boughtPack) {
        realmSet$boughtPack(boughtPack);
    }
    
    public void setData(String data) {
        realmSet$data(data);
    }
    
    public void setEmail(String email) {
        realmSet$email(email);
    }
    
    public void setFacebookId(String facebookId) {
        realmSet$facebookId(facebookId);
    }
    
    public void setIdUser(String idUser) {
        realmSet$idUser(idUser);
    }
    
    public void setLastYear(String lastYear) {
        realmSet$lastYear(lastYear);
    }
    
    public void setName(String name) {
        realmSet$name(name);
    }
    
    public void setRegisteringDate(String registeringDate) {
        realmSet$registeringDate(registeringDate);
    }
    
    /**
     * Stores the constant's name via toString; type must not be null, since toString on null
     * throws NullPointerException.
     */
    public void setType(Type type) {
        realmSet$typeDescription(type.toString());
    }
    
    @Override
    public String realmGet$avatar() {
        return avatar;
    }
    
    @Override
    public String realmGet$boughtPack() {
        return boughtPack;
    }
    
    @Override
    public String realmGet$data() {
        return data;
    }
    
    @Override
    public String realmGet$email() {
        return email;
    }
    
    @Override
    public String realmGet$facebookId() {
        return facebookId;
    }
    
    @Override
    public String realmGet$idUser() {
        return idUser;
    }
    
    @Override
    public String realmGet$lastYear() {
        return lastYear;
    }
    
    @Override
    public String realmGet$name() {
        return name;
    }
    
    @Override
    public String realmGet$registeringDate() {
        return registeringDate;
    }
    
    @Override
    public String realmGet$typeDescription() {
        return typeDescription;
    }
    
    /**
     * These setters assign the field directly with no conversion or validation.
     */
    @Override
    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }
    
    @Override
    public void realmSet$boughtPack(String boughtPack) {
        this.boughtPack = boughtPack;
    }
    
    @Override
    public void realmSet$data(String data) {
        this.data = data;
    }
    
    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }
    
    @Override
    public void realmSet$facebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    
    @Override
    public void realmSet$idUser(String idUser) {
        this.idUser = idUser;
    }
    
    @Override
    public void realmSet$lastYear(String lastYear) {
        this.lastYear = lastYear;
    }
    
    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
    
    @Override
    public void realmSet$registeringDate(String registeringDate) {
        this.registeringDate = registeringDate;
    }
    
    @Override
    public void realmSet$typeDescription(String typeDescription) {
        this.typeDescription = typeDescription;
    }
}
