/*
 * Launches the app's entry activity under Robolectric and narrates it on standard output. start()
 * resolves and builds the launcher, prints the visible texts, and completes a sign-in when the
 * launcher asked for a result. It then prints each listed show's year and saves a PNG of the
 * screen. printTexts walks the view tree depth first from the decor view. screenshot draws that
 * same decor view into a bitmap, which gives real pixels only under the NATIVE graphics mode set
 * on the class.
 */
package com.valbeto.valbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbeto.valbeto.models.listShowWS.Show;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The program's start (README): the backend stand-in and the launcher activity under Robolectric. Prints what the
 * first screen shows, signs the demo user in through the login screen it opens, and prints the years it then lists.
 * Not a test: run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is looked up from the manifest rather than named, so the run follows
        // whichever activity the package declares as its entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume, so its views exist before
        // the texts are printed.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + home.getClass().getSimpleName() + " against " + backend.getBaseUrl());
        print(home);

        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        // This is set only when the launcher started another activity for a result; otherwise the
        // list is read straight away.
        if (login != null) {
            System.out.println("It opens " + login.intent.getComponent().getShortClassName() + "; signing in alice@valbeto.test");
            signInAlice();
            // Signing in before handing back RESULT_OK means that whatever the launcher does with
            // that result runs as the signed-in user.
            shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        }
        ListAdapter years = ((ListView) home.findViewById(R.id.shows_list)).getAdapter();
        waitFor(() -> years.getCount() > 0);
        System.out.println("Years listed:");
        for (int i = 0; i < years.getCount(); i++) {
            System.out.println("  " + ((Show) years.getItem(i)).getYear());
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the rows slide in
        screenshot(home, "target/home.png");
    }

    private static void print(Activity activity) {
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a decor view that was never laid out
        // reports; a 0×0 root gives a 1×1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored; the path is relative to the
            // working directory, and target/ must exist or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
