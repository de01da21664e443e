/*
 * Vote tally read from JSON: the users key fills nbUsers, a count, and votes holds one Vote per
 * entry. getVotes returns an empty unmanaged list when the stored Realm list is invalid.
 */
package com.valbeto.valbeto.models.groupsWS;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Votes extends RealmObject
{
    @JsonProperty("users")
    private int nbUsers;

    @JsonProperty("votes")
    private RealmList<Vote> votes;

    public int getNbUsers()
    {
        return this.nbUsers;
    }

    public RealmList<Vote> getVotes()
    {
        return this.votes.isValid() ? this.votes : new RealmList<>();
    }

    public void setNbUsers(int nbUsers)
    {
        this.nbUsers = nbUsers;
    }

    public void setVotes(RealmList<Vote> votes)
    {
        this.votes = votes;
    }
}
