/*
 * Walks the app's launch chain in a single test. It builds the launcher intent's activity, then
 * follows each activity that screen starts, for at most four screens, and makes its assertions
 * once TerminalSplashActivity appears. The GeekServer on its default port runs for the whole walk
 * and is stopped in finally, even when an assertion fails. The static helpers only read views and
 * preferences and keep no state of their own.
 */
package com.jalriren.geekapp;

import static com.jalriren.geekapp.AppTestCase.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.server.GeekServer;

import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in its host, Robolectric, against the stand-in server (mvn -q test -Dtest=AppLauncher):
 * launches the launcher activity, follows the activities it starts and prints each screen's visible
 * texts, up to the briefing screen with its config loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        GeekServer server = GeekServer.start(GeekServer.DEFAULT_PORT);
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // The loop also ends early when a screen starts no further activity.
            for (int screen = 0; screen < 4 && intent != null; screen++) {
                // The class named in the intent is loaded by name and narrowed to Activity, so a
                // component that is not an Activity fails here with ClassCastException.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                settle();
                if (activity instanceof TerminalSplashActivity) {
                    // The briefing screen loads its config in the background, so the test polls
                    // for it rather than reading it right after setup.
                    Assert.assertTrue("briefing config not loaded", awaitConfig(activity));
                    print(activity);
                    return;
                }
                print(activity);
                VideoView video = (VideoView) activity.findViewById(R.id.splashVV);
                // Only a screen whose splash video has a completion listener is moved on this way;
                // any other screen's next intent is whatever it started by itself.
                if (video != null && shadowOf(video).getOnCompletionListener() != null) {
                    // The clip plays to its end, as the host's player would report.
                    shadowOf(video).getOnCompletionListener().onCompletion(null);
                    settle();
                }
                // getNextStartedActivity also removes the intent from the shadow's queue, so each
                // started activity is followed only once.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the typing run until the config is in the AUTH prefs, the progress text is cleared and the button shows. */
    private static boolean awaitConfig(Activity activity) throws InterruptedException {
        SharedPreferences prefs = activity.getSharedPreferences(PrefGroup.AUTH.getKey(), Activity.MODE_PRIVATE);
        TextView progress = (TextView) activity.findViewById(R.id.progressTV);
        View button = activity.findViewById(R.id.terminalButton);
        // 100 rounds, each moving the main looper's clock on by 100 ms, give the typing about ten
        // seconds of simulated time.
        for (int i = 0; i < 100; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (prefs.contains(PrefKey.HOWTO_COUNT.getKey()) && progress.getText().length() == 0
                    && button.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank fields and cleared labels print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
