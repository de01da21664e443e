/*
 * Stores a participant's media reference and thumbnail as a Realm object keyed by participant id,
 * which Jackson reads from the JSON key participantId. Identity for equals and hashCode rests only
 * on that id, so two instances with the same participant but different media are equal. Getters
 * and setters forward to realmGet$ and realmSet$ accessors so a managed proxy can serve them from
 * the database.
 */
package com.valbeto.valbeto.models.showWS;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valbeto_euroscoreboard_models_showWS_ParticipantMediaRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Media model class for read and write operation in Realm database
 */
public class ParticipantMedia extends RealmObject implements
        Cloneable, com_valbeto_euroscoreboard_models_showWS_ParticipantMediaRealmProxyInterface {
    
    /**
     * Primary key, so there is at most one stored media record per participant id.
     */
    @PrimaryKey
    @JsonProperty("participantId")
    private String idParticipant;
    
    private String mediaThumbnail;
    
    private String media;
    
    public ParticipantMedia() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    
    /**
     * Returns the field-by-field copy from Object.clone, which only works because the class
     * implements Cloneable; the referenced strings are shared, not duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * Compares through realmGet$idParticipant on both sides so managed proxies compare by their
     * stored id; a null id on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof ParticipantMedia
                && realmGet$idParticipant().equals(
                ((ParticipantMedia) object).realmGet$idParticipant());
    }
    
    public String getIdParticipant() {
        return realmGet$idParticipant();
    }
    
    public String getMedia() {
        return realmGet$media();
    }
    
    public String getMediaThumbnail() {
        return realmGet$mediaThumbnail();
    }
    
    @Override
    public int hashCode() {
        return realmGet$idParticipant().hashCode();
    }
    
    public void setIdParticipant(String idParticipant) {
        realmSet$idParticipant(idParticipant);
    }
    
    public void setMedia(String media) {
        realmSet$media(media);
    }
    
    public void setMediaThumbnail(String mediaThumbnail) {
        realmSet$mediaThumbnail(mediaThumbnail);
    }
    
    @Override
    public String realmGet$idParticipant() {
        return idParticipant;
    }
    
    @Override
    public String realmGet$media() {
        return media;
    }
    
    @Override
    public String realmGet$mediaThumbnail() {
        return mediaThumbnail;
    }
    
    @Override
    public void realmSet$idParticipant(String idParticipant) {
        this.idParticipant = idParticipant;
    }
    
    @Override
    public void realmSet$media(String media) {
        this.media = media;
    }
    
    @Override
    public void realmSet$mediaThumbnail(String mediaThumbnail) {
        this.mediaThumbnail = mediaThumbnail;
    }
}
