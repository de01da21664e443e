/*
 * Static helpers that start the app's screens from a calling activity, each building an explicit
 * intent to one activity class. Login and sign-up both use startActivityForResult with request
 * code 1, so the caller's onActivityResult cannot tell them apart by code. The show screen
 * receives only the show's id as an extra. The web page screen receives the WebViewType value as a
 * Serializable extra, since Java enums are serializable. No state is kept between calls.
 */
package app.scoreboard;

import android.app.Activity;
import android.content.Intent;

import com.valbeto.valbeto.activities.LoginActivity;
import com.valbeto.valbeto.activities.RegisterActivity;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.activities.WebViewActivity;
import com.valbeto.valbeto.enums.WebViewType;
import com.valbeto.valbeto.models.listShowWS.Show;

public class Navigator {

    public static void startScreen(Activity activity, Class<?> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    public static void openActivity(Activity activity, Class<?> screen, boolean clearStack) {
        Intent intent = new Intent(activity, screen);
        if (clearStack) {
            // CLEAR_TOP closes the activities above an existing instance of the target in its
            // task, and NEW_TASK is added alongside it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    public static void openLogin(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 1);
    }

    public static void openSignUp(Activity activity) {
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class), 1);
    }

    public static void openShow(Activity activity, Show show) {
        Intent intent = new Intent(activity, ShowActivity.class);
        intent.putExtra(ShowActivity.EXTRA_SHOW, show.getIdShow());
        activity.startActivity(intent);
    }

    public static void openWebPage(Activity activity, WebViewType type) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_TYPE, type);
        activity.startActivity(intent);
    }
}
