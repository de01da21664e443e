/*
 * Stores and looks up Point records in the default Realm. Each point is keyed by a composite
 * computedId string that scopes one participant's point to a show and to either a profile, a group
 * or the community. buildComputedId produces that key. The save methods rewrite each point's
 * computedId and then insertOrUpdate it inside one transaction, and the find methods rebuild the
 * same key to query. scoreForRank separately maps a zero-based rank to a score.
 */
package app.scoreboard;

import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;

import io.realm.Realm;

import java.util.List;

public class PointRepository {

    private static PointRepository instance;

    public static PointRepository getInstance() {
        if (instance == null) {
            instance = new PointRepository();
        }
        return instance;
    }

    /**
     * Rank 0 scores 12, rank 1 scores 10, and the scores then drop to 1 at rank 9. Any other rank
     * yields 1 - rank, so rank 10 gives -9 and rank -1 gives 2.
     */
    public static int scoreForRank(final int rank) {
        switch (rank) {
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
                return 1 - rank;
        }
    }

    /**
     * Looks up the community-scope key, and additionally requires participantId to match.
     */
    public Point findShowPoint(Show show, Participant participant) {
        Realm realm = Realm.getDefaultInstance();
        Point point = realm.where(Point.class)
                .equalTo("computedId", buildComputedId(show, null, participant.getIdParticipant(), null))
                .equalTo("participantId", participant.getIdParticipant())
                .findFirst();
        return point;
    }

    public Point findGroupPoint(Show show, Group group, Participant participant) {
        Realm realm = Realm.getDefaultInstance();
        Point point = realm.where(Point.class)
                .equalTo("computedId", buildComputedId(show, null, participant.getIdParticipant(), group))
                .equalTo("participantId", participant.getIdParticipant())
                .findFirst();
        return point;
    }

    /**
     * With a show key K, participant p7, profile u1 and group g2: profile only gives "K-u1-p7",
     * group only gives "K-g2-p7", neither gives "K-Community-p7", and both give "K-u1-g2-p7".
     */
    public String buildComputedId(Show show, Profile profile, String participantId, Group group) {
        String key = LoadingState.getInstance().computeShowKey(show);

        if (profile != null)
            key += "-" + profile.getIdUser();
        if (group != null) {
            key += "-" + group.getIdGroup();
        }
        if (group == null && profile == null) {
            key += "-Community";
        }
        key += "-" + participantId;
        return key;
    }

    /**
     * Overwrites computedId on the caller's Point objects. Stored points for participants missing
     * from the list are left untouched, unlike in group saves.
     */
    private void updatePointsForProfile(List<Point> points, Show show, Profile profile, Realm realm) {
        for (Point point : points) {
            point.setComputedId(buildComputedId(show, profile, point.getParticipantId(), null));
            realm.insertOrUpdate(point);
        }
    }

    /**
     * First deletes this group's existing point for every participant in the show, so a
     * participant missing from the new list loses its old point. The new points are then written
     * under group keys.
     */
    private void updatePointsForGroup(Show show, Group group, List<Point> points, Realm realm) {

        for (Participant participant : show.getParticipants()) {
            Point point = findGroupPoint(show, group, participant);
            if (point != null) {
                point.deleteFromRealm();
            }
        }
        for (Point point : points) {
            point.setComputedId(buildComputedId(show, null, point.getParticipantId(), group));
            realm.insertOrUpdate(point);
        }
    }

    private void updatePointsForShow(List<Point> points, Show show, Realm realm) {
        for (Point point : points) {
            point.setComputedId(buildComputedId(show, null, point.getParticipantId(), null));
            realm.insertOrUpdate(point);
        }
    }

    /**
     * Matches on computedId alone. The participant id is already the last segment of the key.
     */
    public Point findProfilePoint(Show show, Profile profile, Participant participant) {
        Realm realm = Realm.getDefaultInstance();
        String computedId = buildComputedId(show, profile, participant.getIdParticipant(), null);
        Point point = realm.where(Point.class)
                .equalTo("computedId", computedId)
                .findFirst();
        return point;
    }

    /**
     * Unlike the GroupRepository writers, a failing transaction here is not caught, so its
     * exception reaches the caller.
     */
    public void saveShowPoints(final Show show, final List<Point> points) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> updatePointsForShow(points, show, r));
        }
    }

    public void saveGroupPoints(final Show show, final Group group, final List<Point> points) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> updatePointsForGroup(show, group, points, r));
        }
    }

    public void saveProfilePoints(final Show show, final Profile profile, final List<Point> points) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> updatePointsForProfile(points, show, profile, r));
        }
    }
}
