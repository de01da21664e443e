/*
 * One vote entry; the JSON user_id number is stored as an int naming the user.
 */
package com.valbeto.valbeto.models.groupsWS;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;

public class Vote extends RealmObject
{
    @JsonProperty("user_id")
    private int user;

    public int getUser()
    {
        return this.user;
    }

    public void setUser(int user)
    {
        this.user = user;
    }
}
