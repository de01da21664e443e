/*
 * A group stored in Realm under idGroup, whose members are kept only as integer user ids.
 * getUsersProfiles matches those ids against the friends list from GroupRepository, and
 * getUsernames joins the names of the matches for display. A member who is not in that friends
 * list shows up in neither result.
 */
package com.valbeto.valbeto.models.groupsWS;

import android.text.TextUtils;

import com.valbeto.valbeto.models.profileWS.Profile;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.GroupRepository;

public class Group extends RealmObject
{
    @JsonProperty("groupName")
    private String groupName;
    
    @JsonProperty("id")
    @PrimaryKey
    private String idGroup;

    @JsonProperty("users")
    private RealmList<Integer> users;

    public String getGroupName()
    {
        return this.groupName;
    }

    public String getIdGroup()
    {
        return this.idGroup;
    }

    /**
     * Names keep the friends-list order and are joined with ", ", so two matches give "A, B"; no
     * matches give an empty string.
     */
    public String getUsernames()
    {
        List<Profile> profiles = this.getUsersProfiles();
        List<String> profileNames = new ArrayList<>();

        for (Profile profile : profiles) {
            profileNames.add(profile.getName());
        }

        return TextUtils.join(", ", profileNames.toArray());
    }

    public RealmList<Integer> getUsers()
    {
        // When the Realm list is no longer valid, a new empty unmanaged list is returned instead,
        // and it is not stored back on the group.
        return users.isValid() ? users : new RealmList<>();
    }

    public List<Profile> getUsersProfiles(){
        List<Profile> result = new ArrayList<>();

        List<Profile> friendList = GroupRepository.getInstance().getFriendsList();

        for (Profile friend : friendList){
            // Each friend's idUser string is parsed to an int to compare with the stored ids, so a
            // non-numeric id throws NumberFormatException; getUsers() is called again on every
            // pass.
            if(getUsers().contains(Integer.parseInt(friend.getIdUser())))
                result.add(friend);
        }

        return result;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public void setIdGroup(String idGroup)
    {
        this.idGroup = idGroup;
    }

    public void setUsers(RealmList<Integer> users)
    {
        this.users = users;
    }
}
