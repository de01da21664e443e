/*
 * Checks PointRepository under Robolectric against a real Realm, in two areas. One is the
 * rank-to-score table. The other is that points for a show saved per user, per group and for the
 * show as a whole are kept apart. Each test starts from an emptied Realm and a show with id "32"
 * holding two participants. Points are written with the save methods and read back per participant
 * with the find methods.
 */
package app.scoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

@RunWith(RobolectricTestRunner.class)
public class PointRepositoryTest {

    private final PointRepository points = PointRepository.getInstance();
    private Show show;
    private Participant loreen;
    private Participant kaarija;

    @Before
    public void storeAShow() {
        // Wiping every object in one transaction keeps each test independent of rows earlier tests
        // left behind.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        loreen = participant("2301");
        kaarija = participant("2302");
        show = new Show();
        show.setIdShow("32");
        show.setYear("2023");
        RealmList<Participant> songs = new RealmList<>();
        songs.add(loreen);
        songs.add(kaarija);
        show.setParticipants(songs);
    }

    private static Participant participant(String id) {
        Participant participant = new Participant();
        participant.setIdParticipant(id);
        return participant;
    }

    /**
     * Reads alternating participant ids and points: given("2301", 12, "2302", 10) yields two
     * Points. An odd argument count fails at idsAndPoints[i + 1], and wrong types fail the casts.
     */
    private static List<Point> given(Object... idsAndPoints) {
        List<Point> list = new ArrayList<>();
        for (int i = 0; i < idsAndPoints.length; i += 2) {
            Point point = new Point();
            point.setParticipantId((String) idsAndPoints[i]);
            point.setPoints((Integer) idsAndPoints[i + 1]);
            list.add(point);
        }
        return list;
    }

    /**
     * The test builds user("2") anew for each lookup, so finding points has to match the profile
     * by its id, not by object identity.
     */
    private static Profile user(String id) {
        Profile profile = new Profile();
        profile.setIdUser(id);
        return profile;
    }

    @Test
    public void ranksGiveTwelveTenEightThenSevenDownToOneAndLowerRanksStayInOrder() {
        List<Integer> scores = new ArrayList<>();
        for (int rank = 0; rank < 12; rank++) {
            scores.add(PointRepository.scoreForRank(rank));
        }
        // Ranks 0 to 9 give 12, 10, 8 and then 7 down to 1. Ranks 10 and 11 give -9 and -10, which
        // still keep falling, so lower ranks stay ordered below.
        assertEquals(Arrays.asList(12, 10, 8, 7, 6, 5, 4, 3, 2, 1, -9, -10), scores);
    }

    @Test
    public void eachUsersGroupsAndCommunityPointsOfAShowAreSavedApart() {
        Profile alice = user("1");
        Group group = new Group();
        group.setIdGroup("7");

        points.saveProfilePoints(show, alice, given("2301", 12, "2302", 10));
        points.saveProfilePoints(show, user("2"), given("2301", 7));
        points.saveGroupPoints(show, group, given("2301", 19, "2302", 3));
        points.saveShowPoints(show, given("2301", 30));

        assertEquals(12, points.findProfilePoint(show, alice, loreen).getPoints());
        assertEquals(10, points.findProfilePoint(show, alice, kaarija).getPoints());
        assertEquals(7, points.findProfilePoint(show, user("2"), loreen).getPoints());
        // The second user gave nothing to the second song, so no row exists and the lookup yields
        // null rather than zero.
        assertNull(points.findProfilePoint(show, user("2"), kaarija));
        assertEquals(19, points.findGroupPoint(show, group, loreen).getPoints());
        assertEquals(30, points.findShowPoint(show, loreen).getPoints());
        assertNull(points.findShowPoint(show, kaarija));

        // a group's new sums replace its old ones, dropped songs included
        points.saveGroupPoints(show, group, given("2302", 5));
        // The first song's group row is gone after the second save, while the user's points for it
        // are unchanged.
        assertNull(points.findGroupPoint(show, group, loreen));
        assertEquals(5, points.findGroupPoint(show, group, kaarija).getPoints());
        assertEquals(12, points.findProfilePoint(show, alice, loreen).getPoints());
    }
}
