/*
 * Builds, stores and looks up per-participant Point records in the default Realm for a show, under
 * three scopes: one user's scores, one group's scores, or the community total. Each scope is told
 * apart only by the string in computedId, which getPointsComputedID builds from the show key plus
 * a user id, a group id or a Community marker, and the participant id. Each save method stamps
 * that id on every incoming Point inside one write transaction before insertOrUpdate. Group saves
 * first delete that group's stored points for the show. pointForPosition turns a ranking index
 * into a score.
 */
package com.valbeto.valbeto.helpers;

import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;

import io.realm.Realm;

import java.util.List;

import javax.annotation.Nullable;

/**
 * PointsHelper
 *
 * Helper class to handle points computation
 *
 */
public class PointsHelper {

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static PointsHelper sINTANCE;

    public static PointsHelper getInstance() {

        if (sINTANCE == null) {
            sINTANCE = new PointsHelper();
        }
        return sINTANCE;
    }

    /**
     * Looks up the user-scope record, so the key must be built the same way saveUserPointsForShow
     * builds it; returns null when nothing was saved.
     */
    public Point getUserSavedParticipantPointsForShow(Show show, Profile user, Participant participant) {

        return Realm.getDefaultInstance()
                .where(Point.class)
                .equalTo("computedId", getPointsComputedID(show, user, participant.getIdParticipant(), null))
                .findFirst();
    }

    /**
     * The id is computed from point.getParticipantId(), so each Point must already carry its
     * participant id. Nothing is deleted first: stored points for participants missing from the
     * list stay.
     */
    public void saveUserPointsForShow(final Show show, Profile user, final List<Point> points) {


        Realm.getDefaultInstance().executeTransaction(realm -> {

            for (Point point : points) {
                point.setComputedId(PointsHelper.getInstance().getPointsComputedID(show, user, point.getParticipantId(), null));
                realm.insertOrUpdate(point);
            }
        });
    }

    /**
     * Returns null when this group has no stored point for the participant.
     */
    public Point getGroupSavedParticipantPointsForShow(Show show, Group group, Participant participant) {

        return Realm.getDefaultInstance()
                .where(Point.class)
                .equalTo("computedId", getPointsComputedID(show, null, participant.getIdParticipant(), group))
                .equalTo("participantId", participant.getIdParticipant())
                .findFirst();
    }

    /**
     * Replaces the group's whole result for the show rather than merging with it.
     */
    public void saveGroupPointsForShow(final Show show, Group group, final List<Point> points) {

        Realm.getDefaultInstance().executeTransaction(realm -> {

            // Since we are computing the whole list we delete all previous values ...
            for (Participant participant : show.getParticipants()) {
                // The lookup runs inside the open transaction, which deleteFromRealm needs; this
                // clears stale points for participants of the show that the new list leaves out.
                Point point = PointsHelper.getInstance().getGroupSavedParticipantPointsForShow(show, group, participant);
                if (point != null) {
                    point.deleteFromRealm();
                }
            }

            // Insertion runs only after all deletions, so a freshly inserted point is never
            // deleted by the loop above.
            for (Point point : points) {
                point.setComputedId(PointsHelper.getInstance().getPointsComputedID(show, null, point.getParticipantId(), group));
                realm.insertOrUpdate(point);
            }
        });
    }

    /**
     * Passing neither user nor group selects the Community key.
     */
    public Point getCommunitySavedParticipantPointsForShow(Show show, Participant participant) {

        return Realm.getDefaultInstance()
                .where(Point.class)
                .equalTo("computedId", getPointsComputedID(show, null, participant.getIdParticipant(), null))
                .equalTo("participantId", participant.getIdParticipant())
                .findFirst();
    }

    /**
     * Like the user save, this overwrites or adds points without clearing older entries.
     */
    public void saveCommunityPointsForShow(final Show show, final List<Point> points) {


        Realm.getDefaultInstance().executeTransaction(realm -> {

            for (Point point : points) {
                point.setComputedId(PointsHelper.getInstance().getPointsComputedID(show, null, point.getParticipantId(), null));
                realm.insertOrUpdate(point);
            }
        });
    }

    /**
     * Worked keys for show key S1 and participant P3: with user U7 the key is S1-U7-P3, with group
     * G2 it is S1-G2-P3, with neither it is S1-Community-P3, and with both it is S1-U7-G2-P3.
     */
    public String getPointsComputedID(Show show, @Nullable Profile user, String participantId, @Nullable Group group) {

        String pointsID = ShowHelper.getInstance().getShowComputedID(show);

        if (user != null) {
            pointsID += "-" + user.getIdUser();
        }

        if (group != null) {
            pointsID += "-" + group.getIdGroup();
        }

        // This is for community score.
        if (group == null && user == null) {
            pointsID += "-Community";
        }

        // The participant id always comes last, so each scope holds one key per participant.
        pointsID += "-" + participantId;

        return pointsID;
    }

    /**
     * Maps a zero-based ranking index to points for the top ten: index 0 gets 12, 1 gets 10, 2
     * gets 8, then 7 down to 1 for indexes 3 to 9.
     */
    public static int pointForPosition(int i) {

        switch (i) {
            case 0:
                return 12;
            case 1:
                return 10;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 4;
            case 7:
                return 3;
            case 8:
                return 2;
            case 9:
                return 1;
            default:
                return 1 - i;

        }
    }
}
