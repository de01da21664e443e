/*
 * Wraps a single year string as a Realm object that Jackson fills from the JSON key year, with
 * equality and hashing based only on that string, so two Year objects holding the same text count
 * as equal in sets or list lookups.
 */
package com.valbeto.valbeto.models.profileWS;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.com_valbeto_euroscoreboard_models_profileWS_YearRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Year extends RealmObject
        implements com_valbeto_euroscoreboard_models_profileWS_YearRealmProxyInterface {
    
    @JsonProperty("year")
    private String year;
    
    public Year() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    
    /**
     * The value goes through setYear so it takes the same accessor path as later updates.
     */
    public Year(String year) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setYear(year);
    }
    
    /**
     * Both equals and hashCode dereference the year, so it must be non-null; "2019" matches
     * "2019", but "2019" does not match " 2019".
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Year
                && realmGet$year().equals(((Year) object).getYear());
    }
    
    public String getYear() {
        return realmGet$year();
    }
    
    @Override
    public int hashCode() {
        return realmGet$year().hashCode();
    }
    
    public void setYear(String year) {
        realmSet$year(year);
    }
    
    @Override
    public String realmGet$year() {
        return year;
    }
    
    @Override
    public void realmSet$year(String year) {
        this.year = year;
    }
}
