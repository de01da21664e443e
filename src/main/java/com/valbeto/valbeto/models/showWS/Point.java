/*
 * Holds one participant's score entry as a Realm object, with participantId, points and
 * communityPoints bound to JSON keys of the same names. computedId is excluded from JSON binding
 * and serves as the Realm primary key, so the caller must assign it. Every public getter and
 * setter forwards to a realmGet$ or realmSet$ accessor, which a managed proxy overrides to reach
 * the database, while an unmanaged instance uses the fields directly.
 */
package com.valbeto.valbeto.models.showWS;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valbeto_euroscoreboard_models_showWS_PointRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Point extends RealmObject
        implements com_valbeto_euroscoreboard_models_showWS_PointRealmProxyInterface {
    
    /**
     * JsonIgnore keeps Jackson from reading or writing this value, so JSON input never sets it.
     * Because this, and not participantId, is the primary key, several stored points may share the
     * same participant.
     */
    @PrimaryKey
    @JsonIgnore
    private String computedId;
    
    @JsonProperty("participantId")
    private String participantId;
    
    /**
     * Primitive ints: when JSON omits points or communityPoints, they keep the default 0 rather
     * than becoming null.
     */
    @JsonProperty("points")
    private int points;
    
    @JsonProperty("communityPoints")
    private int communityPoints;
    
    /**
     * Unlike the fields above, position carries no JsonProperty annotation; it stays 0 until
     * setPosition is called.
     */
    private int position;
    
    public Point() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    
    public int getCommunityPoints() {
        return realmGet$communityPoints();
    }
    
    public String getComputedId() {
        return realmGet$computedId();
    }
    
    public String getParticipantId() {
        return realmGet$participantId();
    }
    
    public int getPoints() {
        return realmGet$points();
    }
    
    public int getPosition() {
        return realmGet$position();
    }
    
    public void setCommunityPoints(int communityPoints) {
        realmSet$communityPoints(communityPoints);
    }
    
    public void setComputedId(String computedId) {
        realmSet$computedId(computedId);
    }
    
    public void setParticipantId(String participantId) {
        realmSet$participantId(participantId);
    }
    
    public void setPoints(int points) {
        realmSet$points(points);
    }
    
    public void setPosition(int position) {
        realmSet$position(position);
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
    public String realmGet$participantId() {
        return participantId;
    }
    
    @Override
    public int realmGet$points() {
        return points;
    }
    
    @Override
    public int realmGet$position() {
        return position;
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
    public void realmSet$participantId(String participantId) {
        this.participantId = participantId;
    }
    
    @Override
    public void realmSet$points(int points) {
        this.points = points;
    }
    
    @Override
    public void realmSet$position(int position) {
        this.position = position;
    }
}
