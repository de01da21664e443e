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

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.scoreboard.GroupRepository;

/** Runs the app under Robolectric against the backend stand-in on the port its base-URL string names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        GroupRepository.getInstance().clearAll();
        backend = Backend.start(8080);
    }

    @After
    public void stopBackend() {
        BillingClient.setTestPurchase(null);
        backend.stop();
    }

    /** Lets the main looper run (Volley delivers there) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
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

    /** The intent a tap on the show in its year's list starts (the list as a user opens it). */
    public static Intent showIntent(String year, String idShow) {
        com.valbeto.valbeto.activities.HomeActivity home = start(com.valbeto.valbeto.activities.HomeActivity.class,
                new Intent().putExtra(com.valbeto.valbeto.activities.HomeActivity.EXTRA_YEAR, year));
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = home.findViewById(R.id.recyclerview);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                com.valbeto.valbeto.models.listShowWS.Show show = (com.valbeto.valbeto.models.listShowWS.Show) list.getAdapter().getItem(i);
                if (idShow.equals(show.getIdShow()) && show.isPaid() != null) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.getWrappedList().performItemClick(null, at[0], at[0]);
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
        boolean[] done = {false};
        com.valbeto.valbeto.managers.ApiManager.getInstance().getPoints(show, idUser, false,
                new com.valbeto.valbeto.requests.ApiCallback<java.util.List<com.valbeto.valbeto.models.showWS.Point>>(activity) {
                    @Override
                    public void onResponseHTTP(java.util.List<com.valbeto.valbeto.models.showWS.Point> list) {
                        for (com.valbeto.valbeto.models.showWS.Point point : list) {
                            points.put(point.getParticipantId(), point.getPoints());
                        }
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        return points;
    }

    private static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<>();

    /** Closes the screens a test opened, so that they stop listening (EventBus) before the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that cannot close cleanly is left as it is
            }
        }
        OPENED.clear();
    }
}
