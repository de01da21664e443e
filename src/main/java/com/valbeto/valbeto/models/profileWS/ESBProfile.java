/*
 * Holds one user's profile as a Realm database object with nine string fields, keyed by the user
 * id, with name, email and avatar marked as required. Each public getter and setter forwards to
 * the matching realmGet$ or realmSet$ accessor instead of touching the field directly. A managed
 * Realm proxy overrides those accessors, so the same calls read and write the database, while an
 * unmanaged instance simply uses the plain fields below.
 */
package com.valbeto.valbeto.models.profileWS;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_valbeto_euroscoreboard_models_profileWS_ESBProfileRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Profile model class for read and write operation in Realm database
 */
public class ESBProfile extends RealmObject
        implements com_valbeto_euroscoreboard_models_profileWS_ESBProfileRealmProxyInterface {
    /**
     * Primary key, so each idUser identifies a single stored profile.
     */
    @PrimaryKey
    private String idUser;
    
    /**
     * Realm refuses null for name, email and avatar on stored objects, unlike the unannotated
     * fields below, which may stay null.
     */
    @Required
    private String name;
    
    @Required
    private String email;
    
    @Required
    private String avatar;
    
    private String registeringDate;
    
    private String boughtPack;
    
    private String lastYear;
    
    private String facebookId;
    
    private String mType;
    
    
    /**
     * No-argument constructor used by Realm to create instances; when the instance is a proxy,
     * realm$injectObjectContext runs first so its context is set up before any accessor is called,
     * and plain instances skip this step.
     */
    public ESBProfile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    
    public String getAvatar() {
        return realmGet$avatar();
    }
    
    public String getBoughtPack() {
        return realmGet$boughtPack();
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
    public String getName() {
        return realmGet$name();
    }
    
    public String getRegisteringDate() {
        return realmGet$registeringDate();
    }
    
    public String getmType() {
        return realmGet$mType();
    }
    
    
    /**
     * Setters only forward to realmSet$, so on a managed object they must be called inside a Realm
     * write transaction, while on an unmanaged one they just assign the field.
     */
    public void setAvatar(String avatar) {
        realmSet$avatar(avatar);
    }
    
    public void setBoughtPack(String boughtPack) {
        realmSet$boughtPack(boughtPack);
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
    
    public void setmType(String mType) {
        realmSet$mType(mType);
    }
    
    /**
     * On an unmanaged instance these accessors return and assign the fields directly; implementing
     * the proxy interface is what lets a proxy replace them with database reads and writes.
     */
    @Override
    public String realmGet$avatar() {
        return avatar;
    }
    
    @Override
    public String realmGet$boughtPack() {
        return boughtPack;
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
    public String realmGet$mType() {
        return mType;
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
    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }
    
    @Override
    public void realmSet$boughtPack(String boughtPack) {
        this.boughtPack = boughtPack;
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
    public void realmSet$mType(String mType) {
        this.mType = mType;
    }
    
    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
    
    @Override
    public void realmSet$registeringDate(String registeringDate) {
        this.registeringDate = registeringDate;
    }
}
