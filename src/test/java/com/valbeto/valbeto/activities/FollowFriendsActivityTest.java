/*
 * Covers the followings screen. Its list comes from the server and is kept in Realm as a
 * Followings object, and swiping a row reveals a delete button that unfollows. Opening the screen
 * issues exactly one followings request, and a second account sees only the user it follows, with
 * no empty view and no dialog.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.friendsWS.Followings;

import org.junit.Test;

import java.time.Duration;

import io.realm.Realm;

public class FollowFriendsActivityTest extends AppTest {

    @Test
    public void listsMyFollowingsKeptInRealmAndUnfollowsOneBySwipe() {
        signInAlice();
        FollowFriendsActivity screen = start(FollowFriendsActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && !visible(screen.findViewById(R.id.spinner)));
        // The first Followings object in Realm holds the same user the list shows, so the fetch
        // was stored on the phone.
        assertEquals("Bob", Realm.getDefaultInstance().where(Followings.class).findFirst().getFollowings().get(0).getName());

        // The row's swipe layout is opened with open(false), that is without animation, so its
        // delete button can be clicked at once.
        View bob = row(list, 0);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.add_every_friend_name_text_view)).getText().toString());
        ((SwipeRevealLayout) bob.findViewById(R.id.swipeRevealLayout)).open(false);
        bob.findViewById(R.id.add_every_delete_friend_button).performClick();

        // the cached followings are dropped and fetched again from the server, which no longer lists Bob
        waitFor(() -> list.getAdapter().getItemCount() == 0 && visible(screen.findViewById(R.id.emptyView)));
        // Realm now holds an empty followings list rather than no object; findFirst would return
        // null and this line would throw if the object were gone.
        assertTrue(Realm.getDefaultInstance().where(Followings.class).findFirst().getFollowings().isEmpty());
    }

    @Test
    public void openingTheScreenAsksTheServerForMyFollowingsOnce() {
        signInAlice();
        Realm.getDefaultInstance().executeTransaction(r -> r.delete(Followings.class)); // none kept yet
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        // Counts finished requests whose url contains the followings endpoint; the listener sees
        // every request on the shared queue, so other calls are filtered out by url.
        ApiManager.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/followings.php")) {
                asked.incrementAndGet();
            }
        });
        FollowFriendsActivity screen = start(FollowFriendsActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && !visible(screen.findViewById(R.id.spinner)));
        // Idles one more second after the list fills, so a repeated request sent later would still
        // be counted before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, asked.get());
    }

    @Test
    public void facebookUserFindsNoSignedInAccountAndSeesOnlyTheFriendsHeFollows() {
        // Signs in as the second account, whose only following is the first account.
        signIn("bob@valbeto.test", "bob-pass");
        FollowFriendsActivity screen = start(FollowFriendsActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && !visible(screen.findViewById(R.id.spinner)));
        assertEquals("Alice", ((TextView) row(list, 0).findViewById(R.id.add_every_friend_name_text_view)).getText().toString());
        assertFalse(visible(screen.findViewById(R.id.emptyView)));
        assertNull(dialogText());
    }
}
