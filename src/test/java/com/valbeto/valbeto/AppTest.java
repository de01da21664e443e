package com.valbeto.valbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valbeto.backend.Backend;
import com.valbeto.valbeto.activities.LoginActivity;
import com.valbeto.valbeto.activities.PurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import app.scoreboard.GroupRepository;

/** Runs the app under Robolectric against the backend stand-in on the port its base-URL string names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // The repository is a process-wide singleton, so groups from an earlier test would
        // otherwise still be there when this one starts.
        GroupRepository.getInstance().clearAll();
        backend = Backend.start(8080);
    }

    @After
    public void stopBackend() {
        // A purchase set by buy() would otherwise be reported by the store in the next test too.
        BillingClient.setTestPurchase(null);
        backend.stop();
    }

    /** Lets the main looper run (Volley delivers there) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // After 15 s without the condition holding, the test fails with "timed out", as a login
        // that never finishes does.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets callbacks already posted to the main looper run, so a condition
            // that is already met returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets the network threads make progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that closeScreens() can take the screen down after the test.
        OPENED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Logs in through the login screen, as a user does. */
    public static void signIn(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> login.isFinishing());
    }

    public static void signInAlice() {
        signIn("alice@valbeto.test", "alice-pass");
    }

    /** Buys a year ("VALBETO2023") or the pack ("EUROSCOREBOARDPACK") for the signed-in user: the store reports it, the app's purchase screen records it. */
    public static void buy(String sku) {
        // The store is given the lower-case id, while the purchase screen receives the id as the
        // caller passed it.
        BillingClient.setTestPurchase(sku.toLowerCase());
        PurchaseActivity purchase = start(PurchaseActivity.class, new Intent().putExtra(PurchaseActivity.SKU_EXTRA, sku));
        purchase.findViewById(R.id.btnBuy).performClick();
        waitFor(purchase::isFinishing);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the dialog the screen shows last. */
    public static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Lets the host's media player take any song address (it plays nothing). */
    public static void acceptSongs() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /**
     * Registers users named "prefix 01".."prefix NN" through the backend's own API and returns their ids;
     * when a follower's e-mail and password are given, that account follows each of them.
     */
    public java.util.List<String> addUsers(String prefix, int count, String followerEmail, String followerPassword) throws Exception {
        java.net.CookieHandler appCookies = java.net.CookieHandler.getDefault();
        // Reset in the finally block, even when a call throws.
        java.net.CookieHandler.setDefault(null); // the app's own session cookie stays out of these calls
        try {
            return addUsers(prefix, count, followerEmail == null ? null
                    : post("login.php", "login=" + followerEmail + "&password=" + followerPassword, null).getHeaderField("Set-Cookie"));
        } finally {
            java.net.CookieHandler.setDefault(appCookies);
        }
    }

    private java.util.List<String> addUsers(String prefix, int count, String cookie) throws Exception {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String name = String.format("%s %02d", prefix, i);
            java.net.HttpURLConnection created = post("register.php", "mail=" + name.replace(' ', '-') + "@valbeto.test&password=pass&name="
                    + java.net.URLEncoder.encode(name, "UTF-8"), null);
            // getInputStream() throws on an error status, so a failed registration ends the call
            // instead of adding an id.
            ids.add(new com.fasterxml.jackson.databind.ObjectMapper().readTree(created.getInputStream()).path("id").asText());
            if (cookie != null) {
                // Only the name=value pair before the first ";" is sent back, without attributes
                // such as Path.
                post("follow.php", "user-id=" + ids.get(ids.size() - 1), cookie.split(";")[0]).getInputStream().close();
            }
        }
        return ids;
    }

    private java.net.HttpURLConnection post(String endpoint, String form, String cookie) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(backend.getBaseUrl() + "/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Reading the status makes the request go out even when the caller never reads the body.
        connection.getResponseCode();
        return connection;
    }

    /** The row a list shows at a position, once the screen has laid it out (scrolled to it as a user would). */
    public static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // The first idle lets the list get its data and lay out, and the second binds the row it
        // scrolls to; an unbound row makes the lookup return null and fail here.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A fresh event bus and audio player for each test, as in a new app process: screens left over from earlier tests
     * do not hear this test's events, and no song of theirs is still loaded.
     */
    @Before
    public void freshEventBusAndPlayer() throws Exception {
        // Tests share one process, so the static singletons are reset through their private
        // fields; renaming either field makes every test fail with NoSuchFieldException.
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        java.lang.reflect.Field player = app.scoreboard.AudioPlayer.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
    }

    /** The intent a tap on the paid show in its year's list starts (the list as a user opens it). */
    public static Intent showIntent(String year, String idShow) {
        com.valbeto.valbeto.activities.HomeActivity home = start(com.valbeto.valbeto.activities.HomeActivity.class,
                new Intent().putExtra(com.valbeto.valbeto.activities.HomeActivity.EXTRA_YEAR, year));
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = home.findViewById(R.id.recyclerview);
        // An array holds the index because the lambda can only capture effectively final locals.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                com.valbeto.valbeto.models.listShowWS.Show show = (com.valbeto.valbeto.models.listShowWS.Show) list.getAdapter().getItem(i);
                if (idShow.equals(show.getIdShow()) && Boolean.TRUE.equals(show.isPaid())) { // once listed as paid, not from an older copy
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.getWrappedList().performItemClick(null, at[0], at[0]);
        // The intent is only recorded here; the show screen is not launched.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens a show from its year's list, as a user does. */
    public static com.valbeto.valbeto.activities.ShowActivity openShow(String year, String idShow) {
        return start(com.valbeto.valbeto.activities.ShowActivity.class, showIntent(year, idShow));
    }

    /** The points the server holds for a user in a show, asked through the app's ApiManager (participant id to points). */
    public static java.util.Map<String, Integer> serverPoints(com.valbeto.valbeto.BaseActivity activity,
            com.valbeto.valbeto.models.listShowWS.Show show, String idUser) {
        java.util.Map<String, Integer> points = new java.util.HashMap<>();
        // Only a successful response sets the flag; an error response leaves waitFor() to time
        // out.
        boolean[] done = {false};
        com.valbeto.valbeto.managers.ApiManager.getInstance().getPoints(show, idUser, false,
                new com.valbeto.valbeto.requests.ApiCallback<java.util.List<com.valbeto.valbeto.models.showWS.Point>>(activity) {
                    @Override
                    public void onResponseHTTP(java.util.List<com.valbeto.valbeto.models.showWS.Point> list) {
                        for (com.valbeto.valbeto.models.showWS.Point point : list) {
                            // If a participant appears twice, the later entry wins.
                            points.put(point.getParticipantId(), point.getPoints());
                        }
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        return points;
    }

    /**
     * This list is static and shared by all tests; it is emptied after each one.
     */
    private static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<>();

    /** Closes the screens a test opened, so that they stop listening (EventBus) before the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            try {
                // Closing follows the lifecycle order, and a failure on one screen does not stop
                // the others from closing.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that cannot close cleanly is left as it is
            }
        }
        OPENED.clear();
    }
}
