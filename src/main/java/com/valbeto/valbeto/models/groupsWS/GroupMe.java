/*
 * Realm-storable group record holding the same id, name and integer user-id list as Group, plus a
 * userName and a hide flag. Unlike the other fields, hide has no @JsonProperty. The constructor
 * sets hide to false, so instances built through it start with false rather than null.
 */
package com.valbeto.valbeto.models.groupsWS;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GroupMe extends RealmObject
{
    @JsonProperty("groupName")
    private String groupName;

    private Boolean hide;

    @JsonProperty("id")
    @PrimaryKey
    private String idGroup;

    @JsonProperty("userName")
    private String userName;
    
    public GroupMe() {
        this.hide = false;
    }

    @JsonProperty("users")
    private RealmList<Integer> users;

    public String getGroupName()
    {
        return this.groupName;
    }
    
    public Boolean getHide() { return this.hide; }

    public String getIdGroup()
    {
        return this.idGroup;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public RealmList<Integer> getUsers()
    {
        // An invalidated Realm list is replaced by a fresh empty unmanaged list, and that fallback
        // is not saved onto the object.
        return users.isValid() ? users : new RealmList<>();
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public void setHide(Boolean hide){
        this.hide = hide;
    }

    public void setIdGroup(String idGroup)
    {
        this.idGroup = idGroup;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setUsers(RealmList<Integer> users)
    {
        this.users = users;
    }

}
