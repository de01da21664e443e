/*
 * Caches the followed profiles, the user's own profile and two group types (Group and GroupMe) in
 * the default Realm, and reads them back sorted by name or keyed by id. Each writer opens a Realm
 * for the call, runs a private static helper inside executeTransaction, and logs any exception
 * instead of rethrowing it. Group refreshes merge a server list into the local one: a matching id
 * gets its name and a deduplicated user list updated in place, and an unknown id is inserted. The
 * GroupMe refresh also deletes local entries the server no longer returns, in a second transaction
 * that runs after the merge. Readers return Realm-managed results from the default instance.
 */
package app.scoreboard;

import android.util.Log;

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

public class GroupRepository {

    private static GroupRepository instance;

    public static GroupRepository getInstance() {
        if (instance == null) {
            instance = new GroupRepository();
        }
        return instance;
    }

    /**
     * Replaces the followings wholesale: any stored Followings object is deleted first, then each
     * profile is tagged as followed. saveMine tags the user's own profile Default instead.
     */
    private static void saveFollowings(Followings followings, Realm r) {
        r.delete(Followings.class);
        for (Profile profile : followings.getFollowings()) {
            profile.setType(Profile.Type.ESBProfileTypeFollowed);
        }
        r.insertOrUpdate(followings);
    }

    // Updates existing groups in place and inserts the new ones
    private static void mergeGroups(List<Group> webGroups, List<Group> localGroups, Realm realm) {
        // The label lets a matched group skip the insert below. Each server group scans the whole
        // local list, so the cost grows with the product of both list sizes.
        outerloop:
        for (Group group : webGroups) {
            for (Group local : localGroups) {
                if (local.getIdGroup().equals(group.getIdGroup())) {
                    local.setGroupName(group.getGroupName());
                    // clearing up duplicates
                    RealmList<Integer> users = new RealmList<>();
                    for (Integer userId : group.getUsers()) {
                        if (!users.contains(userId)) {
                            users.add(userId);
                        }
                    }
                    local.setUsers(users);
                    continue outerloop;
                }
            }
            // No local group has this id, so the server copy is inserted as received, without the
            // deduplication applied to matches.
            realm.insertOrUpdate(group);
        }
    }

    /**
     * Same merge as mergeGroups, but it also copies userName onto the matching local GroupMe.
     */
    private static void mergeGroupMes(List<GroupMe> webGroups, List<GroupMe> localGroups, Realm realm) {
        outerloop:
        for (GroupMe group : webGroups) {
            for (GroupMe local : localGroups) {
                if (local.getIdGroup().equals(group.getIdGroup())) {
                    local.setGroupName(group.getGroupName());
                    local.setUserName(group.getUserName());
                    // clearing up duplicates
                    RealmList<Integer> users = new RealmList<>();
                    for (Integer userId : group.getUsers()) {
                        if (!users.contains(userId)) {
                            users.add(userId);
                        }
                    }
                    local.setUsers(users);
                    continue outerloop;
                }
            }
            realm.insertOrUpdate(group);
        }
    }

    /**
     * Deletes every local GroupMe whose id is absent from the server list, so an empty server list
     * removes them all. It must run inside a transaction because of deleteFromRealm.
     */
    private static void removeStaleGroupMes(List<GroupMe> localGroups, List<GroupMe> webGroups, Realm realm) {
        outerloop:
        for (GroupMe local : localGroups) {
            for (GroupMe group : webGroups) {
                if (group.getIdGroup().equals(local.getIdGroup())) {
                    continue outerloop;
                }
            }
            // didnt find it
            local.deleteFromRealm();
        }
    }

    /**
     * Tags the profile Default, the type getMine filters on.
     */
    private static void saveMine(Profile profile, Realm r) {
        profile.setType(Profile.Type.ESBProfileTypeDefault);
        r.insertOrUpdate(profile);
    }

    /**
     * Includes hidden groups, unlike getGroupMeList, so merges and stale checks see every stored
     * GroupMe.
     */
    public List<GroupMe> getAllGroupMeList() {
        return Realm.getDefaultInstance().where(GroupMe.class).findAll().sort("groupName", Sort.ASCENDING);
    }

    /**
     * Keyed by user id, so a duplicate id keeps the last profile. Returns an empty map when no
     * Followings object is stored.
     */
    public Map<String, Profile> getFollowingsMap() {
        Followings followings = Realm.getDefaultInstance().where(Followings.class).findFirst();
        Map<String, Profile> followingsMap = new HashMap<>();
        if (followings != null) {
            for (Profile following : followings.getFollowings()) {
                followingsMap.put(following.getIdUser(), following);
            }
        }
        return followingsMap;
    }

    public List<Profile> getFriendsList() {
        Followings followings = Realm.getDefaultInstance().where(Followings.class).findFirst();
        // The isValid check also covers an object that has been deleted from the Realm. In both
        // fallback cases callers get an empty list rather than null.
        return (followings != null && followings.isValid()) ? followings.getFollowings().sort("name", Sort.ASCENDING) : Collections.<Profile>emptyList();
    }

    public List<Group> getGroupList() {
        return Realm.getDefaultInstance().where(Group.class).findAll().sort("groupName", Sort.ASCENDING);
    }

    public List<GroupMe> getGroupMeList() {
        // Rows with hide set to true are left out here and in getGroupsMeMap.
        return Realm.getDefaultInstance().where(GroupMe.class).equalTo("hide", false).findAll().sort("groupName", Sort.ASCENDING);
    }

    public Map<String, Group> getGroupsMap() {
        List<Group> groups = Realm.getDefaultInstance().where(Group.class).findAll();
        Map<String, Group> groupsMap = new HashMap<>();
        for (Group group : groups) {
            groupsMap.put(group.getIdGroup(), group);
        }
        return groupsMap;
    }

    public Map<String, GroupMe> getGroupsMeMap() {
        List<GroupMe> groups = Realm.getDefaultInstance().where(GroupMe.class).equalTo("hide", false).findAll();
        Map<String, GroupMe> groupMesMap = new HashMap<>();
        for (GroupMe group : groups) {
            groupMesMap.put(group.getIdGroup(), group);
        }
        return groupMesMap;
    }

    public Profile getMine() {
        return Realm.getDefaultInstance().where(Profile.class).equalTo("typeDescription", Profile.Type.ESBProfileTypeDefault.toString()).findFirst();
    }

    /**
     * Clears the cached preferences first, then removes every object in the Realm in a single
     * transaction.
     */
    public void clearAll() {
        CacheManager.getInstance().clearPreferences();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    public void storeFollowings(final Followings followings) {
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> saveFollowings(followings, r));
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public void refreshGroups(final List<Group> groups) {
        // The local list is read before the transaction opens, and the merge then edits those
        // objects in place.
        final List<Group> localGroups = getInstance().getGroupList();
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> mergeGroups(groups, localGroups, r));
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    public void refreshGroupMes(final List<GroupMe> groupMes) {
        // Runs as two transactions: the merge commits first, then the list is read again so the
        // stale check works on the post-merge state. If the merge fails, that is only logged and
        // the removal still runs.
        final List<GroupMe> localGroups = getInstance().getAllGroupMeList();
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> mergeGroupMes(groupMes, localGroups, r));
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }

        final List<GroupMe> mergedLocalGroups = getInstance().getAllGroupMeList();
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> removeStaleGroupMes(mergedLocalGroups, groupMes, r));
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }

    /**
     * The preference writes happen before the Realm transaction, so they persist even if storing
     * the profile fails.
     */
    public void setMine(final Profile profile) {
        CacheManager.getInstance().importFromJson(profile.getData());
        CacheManager.getInstance().setStringPref("lastEmailLoggedIn", profile.getEmail());
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> saveMine(profile, r));
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }
}
