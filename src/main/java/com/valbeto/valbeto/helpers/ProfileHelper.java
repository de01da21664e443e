/*
 * Stores and reads the logged-in user's profile, followed contacts and group records in the
 * default Realm database, exposed through one lazily created instance. The logged-in profile is
 * told apart by stamping it with the default profile type in setMine, which getMine then queries;
 * followed contacts get the followed type instead. Group sync works as a merge: an incoming group
 * whose id matches a stored one updates it in place, a new one is inserted, and for GroupMe
 * records any stored group missing from the incoming list is deleted. Read methods return
 * name-sorted lists or id-keyed maps, and reset wipes both the cache and the whole database.
 */
package com.valbeto.valbeto.helpers;

import android.util.Log;

import com.valbeto.valbeto.constants.Constants;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.profileWS.Profile;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ProfileHelper
 *
 * Helper class to handle persistent profile data (current loggedIn user, followed users ...)
 *
 */
public class ProfileHelper {

    private static ProfileHelper sINTANCE;

    /**
     * Created on first call and reused afterwards.
     */
    public static ProfileHelper getInstance () {

        if (sINTANCE == null) {
            sINTANCE = new ProfileHelper();
        }
        return sINTANCE;
    }

    /**
     * Returns the first stored profile whose type description is the default type, the type
     * setMine stamps; null if none has been saved or after reset.
     */
    public Profile getMine() {

        return Realm.getDefaultInstance()
                .where(Profile.class)
                .equalTo("typeDescription", Profile.Type.ESBProfileTypeDefault.toString())
                .findFirst();
    }

    public void setMine(Profile profile) {

        // TODO: Where to put this code ??
        CacheManager.getInstance().putIntoCache(Constants.SP_LAST_EMAIL_LOGGED_IN, profile.getEmail());

        // The email is cached before the Realm write, so it stays cached even if the transaction
        // below fails.
        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                // Stamping the default type here is what lets getMine find this profile later.
                profile.setType(Profile.Type.ESBProfileTypeDefault);
                realmTransaction.insertOrUpdate(profile);
            });
        } catch (Exception e) {
            // An exception cancels the transaction and is only logged, so callers get no signal
            // that the save failed.
            Log.d("ERROR", "err : " + e);
        }
    }

    public void reset() {

        // The cache is cleared first, then every Realm object (profile, followings, groups) is
        // deleted in one transaction.
        CacheManager.getInstance().clear();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    public void saveFollowings(Followings followings) {

        // TODO: Remove previous data (save mechanism to be done)

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                for (Profile contact : followings.getFollowings()) {
                    // Each contact is tagged as followed before saving, which keeps it apart from
                    // the profile saved by setMine.
                    contact.setType(Profile.Type.ESBProfileTypeFollowed);
                }
                realmTransaction.insertOrUpdate(followings);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public void addFollowings(Followings destFollowings, Profile contact) {

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                // The contact is appended without checking whether it is already in the list.
                destFollowings.getFollowings().add(contact);
                realmTransaction.insertOrUpdate(destFollowings);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public void saveGroups(List<Group> groups) {

        // Stored groups are read before the transaction, and matching ones are edited in place
        // inside it.
        List<Group> groupList = getInstance().getGroupList();

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                for (Group recordGroup : groups) {
                    for (Group realmGroup : groupList) {
                        // Groups are matched by id only; on a match the name and members are
                        // overwritten from the incoming group.
                        if (realmGroup.getIdGroup().equals(recordGroup.getIdGroup())) {
                            realmGroup.setGroupName(recordGroup.getGroupName());

                            // Members are deduplicated keeping first-seen order, e.g. users [3, 5,
                            // 3] become [3, 5].
                            RealmList<Integer> uniqueRealmList = new RealmList<>();

                            for (Integer user : recordGroup.getUsers()) {
                                if (!uniqueRealmList.contains(user)) {
                                    uniqueRealmList.add(user);
                                }
                            }
                            realmGroup.setUsers(uniqueRealmList);

                            // Do not realmTransfer this group since it exists already
                            recordGroup = null;
                            break;
                        }
                    }
                    // recordGroup was set to null only when a stored match was found above;
                    // otherwise the group is new and is inserted.
                    if (recordGroup != null) {
                        realmTransaction.insertOrUpdate(recordGroup);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public void saveGroupsMe(List<GroupMe> groups) {

        // Includes hidden groups, so they are merged and, in the second pass, deleted just like
        // visible ones.
        List<GroupMe> groupList = getInstance().getAllGroupMeList();

        // Realm merge mechanism

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                for (GroupMe recordGroup : groups) {
                    for (GroupMe realmGroup : groupList) {
                        // Same merge as saveGroups, but the user name is copied as well.
                        if (realmGroup.getIdGroup().equals(recordGroup.getIdGroup())) {
                            realmGroup.setGroupName(recordGroup.getGroupName());
                            realmGroup.setUserName(recordGroup.getUserName());

                            RealmList<Integer> uniqueRealmList = new RealmList<>();

                            for (Integer user : recordGroup.getUsers()) {
                                if (!uniqueRealmList.contains(user)) {
                                    uniqueRealmList.add(user);
                                }
                            }
                            realmGroup.setUsers(uniqueRealmList);

                            // Do not realmTransfer this group since it exists already
                            recordGroup = null;
                            break;
                        }
                    }
                    if (recordGroup != null) {
                        realmTransaction.insertOrUpdate(recordGroup);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }

        // Realm delete mechanism

        List<GroupMe> refreshedGroupList = getInstance().getAllGroupMeList();

        // The list is read again after the merge so groups just inserted are also checked. E.g.
        // stored {A, B} and incoming {B, C}: the merge updates B and inserts C, then this pass
        // deletes A.
        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(realmTransaction -> {

                for (GroupMe realmGroup : refreshedGroupList) {

                    // A stored group counts as removed until an incoming group with the same id is
                    // found, so an empty incoming list deletes every stored GroupMe.
                    boolean hasBeenDeleted = true;

                    for (GroupMe recordGroup : groups) {
                        if (recordGroup.getIdGroup().equals(realmGroup.getIdGroup())) {
                            hasBeenDeleted = false;
                            break;
                        }
                    }
                    if (hasBeenDeleted) {
                        realmGroup.deleteFromRealm();
                    }
                }
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public List<Profile> getFriendsList() {

        // Only the first Followings record is read.
        Followings followings = Realm.getDefaultInstance()
                .where(Followings.class)
                .findFirst();

        // Contacts come back sorted by name, or as an empty list when no valid Followings record
        // exists.
        if (followings != null && followings.isValid()) {
            return followings
                    .getFollowings()
                    .sort("name", Sort.ASCENDING);
        } else {
            return Collections.emptyList();
        }
    }

    public List<Group> getGroupList() {

        // All groups, sorted ascending by groupName.
        return Realm.getDefaultInstance()
                .where(Group.class)
                .findAll()
                .sort("groupName", Sort.ASCENDING);
    }

    public List<GroupMe> getGroupMeList() {

        // Only groups with hide set to false, sorted by name; getAllGroupMeList keeps the hidden
        // ones.
        return Realm.getDefaultInstance()
                .where(GroupMe.class)
                .equalTo("hide", false)
                .findAll()
                .sort("groupName", Sort.ASCENDING);
    }

    public List<GroupMe> getAllGroupMeList() {

        return Realm.getDefaultInstance()
                .where(GroupMe.class)
                .findAll()
                .sort("groupName", Sort.ASCENDING);
    }

    public Map<String, Profile> getFollowingsMap() {

        Followings followings = Realm.getDefaultInstance()
                .where(Followings.class)
                .findFirst();

        Map<String, Profile> map = new HashMap<>();

        // Without a Followings record an empty map is returned.
        if (followings != null) {
            for (Profile profile : followings.getFollowings()) {
                // Keyed by user id; if two contacts share an id, the later one replaces the
                // earlier.
                map.put(profile.getIdUser(), profile);
            }
        }

        return map;
    }

    public Map<String, Group> getGroupsMap() {

        List<Group> groups = Realm.getDefaultInstance()
                .where(Group.class)
                .findAll();

        Map<String, Group> map = new HashMap<>();

        for (Group group : groups) {
            // Keyed by group id and unordered; a repeated id keeps the last group read.
            map.put(group.getIdGroup(), group);
        }

        return map;
    }

    public Map<String, GroupMe> getGroupsMeMap() {

        // Like getGroupsMap but limited to visible GroupMe records, so hidden groups are absent
        // from the map.
        List<GroupMe> groups = Realm.getDefaultInstance()
                .where(GroupMe.class)
                .equalTo("hide", false)
                .findAll();

        Map<String, GroupMe> map = new HashMap<>();

        for (GroupMe group : groups) {
            map.put(group.getIdGroup(), group);
        }

        return map;
    }
}
