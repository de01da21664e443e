/*
 * Holds one show entry (song, artist, country names and codes, year, running order, media links
 * and scores) that Jackson fills from JSON via the @JsonProperty names and Realm persists keyed by
 * idParticipant. Fields marked @JsonIgnore are not read from JSON and change only through their
 * setters. Public getters and setters delegate to the realmGet$/realmSet$ pair, which read and
 * write the fields directly. equals and hashCode use idParticipant alone, and it must be non-null
 * for either to work.
 */
package com.valbeto.valbeto.models.showWS;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valbeto_euroscoreboard_models_showWS_ParticipantRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Participant model class for read and write operation in Realm database
 */
public class Participant extends RealmObject implements
        Cloneable, com_valbeto_euroscoreboard_models_showWS_ParticipantRealmProxyInterface {
    
    /**
     * Primary key from JSON participantId; equals and hashCode call methods on it, so it must be
     * set before either is used.
     */
    @PrimaryKey
    @JsonProperty("participantId")
    private String idParticipant;
    
    /**
     * Not mapped from JSON; written through setComputedId, and no public getter reads it back.
     */
    @JsonIgnore
    private String computedId;
    
    @JsonProperty("song_title")
    private String songTitle;
    
    @JsonProperty("artist")
    private String artist;
    
    @JsonProperty("countryNameEn")
    private String countryNameEn;
    
    @JsonProperty("countryNameFr")
    private String countryNameFr;
    
    @JsonProperty("countryISO2")
    private String countryISO2;
    
    @JsonProperty("countryISO3")
    private String countryISO3;
    
    @JsonProperty("year")
    private String year;
    
    /**
     * Running order as sent in JSON; stays 0 when the key is absent.
     */
    @JsonProperty("showOrder")
    private int showOrder;
    
    @JsonProperty("media")
    private String media;
    
    @JsonProperty("mediaThumbnail")
    private String mediaThumbnail;
    
    /**
     * The constructor presets -1, so an instance whose JSON lacks points, or one built in code,
     * keeps -1 until setPoints is called.
     */
    @JsonProperty("points")
    private int points;
    
    /**
     * Boxed Double, so unlike points it can be null when JSON sends null or omits the key.
     */
    @JsonProperty("officialPoints")
    private Double officialPoints;
    
    @JsonIgnore
    private int communityPoints;
    
    /**
     * Local flag read through isMoved and written through setMoved; excluded from JSON and
     * persisted like communityPoints.
     */
    @JsonIgnore
    private boolean isMoved;
    
    @JsonProperty("eurotag")
    private String eurotag;
    
    /**
     * Injects the Realm object context when this is a RealmObjectProxy, then presets points to -1;
     * Jackson runs this constructor before applying JSON values, so a points key in the payload
     * overwrites the -1.
     */
    public Participant() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setPoints(-1);
    }
    
    /**
     * Relies on Object.clone, allowed because the class implements Cloneable; the copy is shallow,
     * but every field declared here is a String, primitive or Double, so none of them is mutable
     * state shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public boolean equals(Object object) {
        // Compares idParticipant only; another Participant with a null id gives false, but a null
        // id on this instance throws NullPointerException, and with no identity shortcut even
        // x.equals(x) needs a non-null id.
        return object instanceof Participant
                && realmGet$idParticipant().equals(
                ((Participant) object).realmGet$idParticipant());
    }
    
    public String getArtist() {
        return realmGet$artist();
    }
    
    public int getCommunityPoints() {
        return realmGet$communityPoints();
    }
    
    public String getCountryISO2() {
        return realmGet$countryISO2();
    }
    
    public String getCountryISO3() {
        return realmGet$countryISO3();
    }
    
    public String getCountryNameEn() {
        return realmGet$countryNameEn();
    }
    
    public String getCountryNameFr() {
        return realmGet$countryNameFr();
    }
    
    public String getEurotag() {
        return realmGet$eurotag();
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
    
    public Double getOfficialPoints() {
        return realmGet$officialPoints();
    }
    
    public int getPoints() {
        return realmGet$points();
    }
    
    public int getShowOrder() {
        return realmGet$showOrder();
    }
    
    public String getSongTitle() {
        return realmGet$songTitle();
    }
    
    public String getYear() {
        return realmGet$year();
    }
    
    @Override
    public int hashCode() {
        // Same idParticipant gives the same hash, matching equals; a null id throws
        // NullPointerException.
        return realmGet$idParticipant().hashCode();
    }
    
    public boolean isMoved() {
        return realmGet$isMoved();
    }
    
    public void setCommunityPoints(int communityPoints) {
        realmSet$communityPoints(communityPoints);
    }
    
    public void setComputedId(String computedId) {
        realmSet$computedId(computedId);
    }
    
    public void setIdParticipant(String idParticipant) {
        realmSet$idParticipant(idParticipant);
    }
    
    public void setMoved(boolean moved) {
        realmSet$isMoved(moved);
    }
    
    /**
     * The boxed Integer is unboxed for realmSet$points(int), so passing null throws
     * NullPointerException.
     */
    public void setPoints(Integer points) {
        realmSet$points(points);
    }
    
    public void setOfficialPoints(Double officialPoints) {
        realmSet$officialPoints(officialPoints);
    }
    
    /**
     * From here on are the plain field accessors behind the public getters and setters; fields
     * with no public setter, such as artist, are filled by Jackson straight into the annotated
     * field.
     */
    @Override
    public String realmGet$artist() {
        return artist;
    }
    
    @Override
    public int realmGet$communityPoints() {
        return communityPoints;
    }
    
    @Override
    public String realmGet$computedId() {
        return computedId;
    }
    
    @Override
    public String realmGet$countryISO2() {
        return countryISO2;
    }
    
    @Override
    public String realmGet$countryISO3() {
        return countryISO3;
    }
    
    @Override
    public String realmGet$countryNameEn() {
        return countryNameEn;
    }
    
    @Override
    public String realmGet$countryNameFr() {
        return countryNameFr;
    }
    
    @Override
    public String realmGet$eurotag() {
        return eurotag;
    }
    
    @Override
    public String realmGet$idParticipant() {
        return idParticipant;
    }
    
    @Override
    public boolean realmGet$isMoved() {
        return isMoved;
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
    public Double realmGet$officialPoints() {
        return officialPoints;
    }
    
    @Override
    public int realmGet$points() {
        return points;
    }
    
    @Override
    public int realmGet$showOrder() {
        return showOrder;
    }
    
    @Override
    public String realmGet$songTitle() {
        return songTitle;
    }
    
    @Override
    public String realmGet$year() {
        return year;
    }
    
    @Override
    public void realmSet$artist(String artist) {
        this.artist = artist;
    }
    
    @Override
    public void realmSet$communityPoints(int communityPoints) {
        this.communityPoints = communityPoints;
    }
    
    @Override
    public void realmSet$computedId(String computedId) {
        this.computedId = computedId;
    }
    
    @Override
    public void realmSet$countryISO2(String countryISO2) {
        this.countryISO2 = countryISO2;
    }
    
    @Override
    public void realmSet$countryISO3(String countryISO3) {
        this.countryISO3 = countryISO3;
    }
    
    @Override
    public void realmSet$countryNameEn(String countryNameEn) {
        this.countryNameEn = countryNameEn;
    }
    
    @Override
    public void realmSet$countryNameFr(String countryNameFr) {
        this.countryNameFr = countryNameFr;
    }
    
    @Override
    public void realmSet$eurotag(String eurotag) {
        this.eurotag = eurotag;
    }
    
    @Override
    public void realmSet$idParticipant(String idParticipant) {
        this.idParticipant = idParticipant;
    }
    
    @Override
    public void realmSet$isMoved(boolean isMoved) {
        this.isMoved = isMoved;
    }
    
    @Override
    public void realmSet$media(String media) {
        this.media = media;
    }
    
    @Override
    public void realmSet$mediaThumbnail(String mediaThumbnail) {
        this.mediaThumbnail = mediaThumbnail;
    }
    
    @Override
    public void realmSet$officialPoints(Double officialPoints) {
        this.officialPoints = officialPoints;
    }
    
    @Override
    public void realmSet$points(int points) {
        this.points = points;
    }
    
    @Override
    public void realmSet$showOrder(int showOrder) {
        this.showOrder = showOrder;
    }
    
    @Override
    public void realmSet$songTitle(String songTitle) {
        this.songTitle = songTitle;
    }
    
    @Override
    public void realmSet$year(String year) {
        this.year = year;
    }
}
