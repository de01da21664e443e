/*
 * Realm-storable wrapper that Jackson fills from a JSON object whose followings array holds
 * Profile entries.
 */
package com.valbeto.valbeto.models.friendsWS;

import com.valbeto.valbeto.models.profileWS.Profile;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Followings extends RealmObject
{
    @JsonProperty("followings")
    private RealmList<Profile> followings;

    public RealmList<Profile> getFollowings()
    {
        return this.followings;
    }
}
