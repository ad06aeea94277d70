/*
 * Robolectric tests for the home section of the main activity: the slider, the latest news and
 * how-to lists, the taps that open a detail or show a rating or sharing prompt, the view-all links
 * and the error path. The home data is kept in the feature cache under GET_HOME_DATA, so a later
 * startMain() with the server stopped still fills the lists, and the expiry test moves
 * Robolectric's clock to find when that entry stops serving. Rating and sharing are switched on
 * through AUTH preferences before the taps, and assertPrompt checks that a prompt shows where an
 * activity would otherwise start.
 */
package com.jalriren.geekapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;
import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.data.cache.FeatureCache;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTestCase {

    @Test
    public void homeShowsLoadHomeAndServesItFromTheCache() throws Exception {
        MainActivity main = startMain();
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider);
        Set<String> slides = new HashSet<>();
        // The slider shows one slide at a time, so it is stepped three times and the descriptions
        // are collected in a set, which leaves their order unchecked.
        for (int i = 0; i < 3; i++, slider.moveNextPosition(false)) {
            slides.add(slider.getCurrentSlider().getDescription());
        }
        assertEquals(new HashSet<>(Arrays.asList("Learn the command line in a week", "Build a tidy home network",
                "Ask the aliens")), slides);
        ListView news = (ListView) main.findViewById(R.id.homeLatestNewsList);
        ListView howTos = (ListView) main.findViewById(R.id.homeLatestHowToList);
        // The adapters are counted because the lists may not lay out every row.
        assertEquals(3, news.getAdapter().getCount());
        assertEquals(3, howTos.getAdapter().getCount());
        assertNotNull(FeatureCache.getCache().get(ApiFeature.GET_HOME_DATA));

        // Restarting with the server stopped still shows three news rows and no toast, so the
        // second start reads the cached home data.
        server.stop();
        main = startMain();
        assertEquals(3, ((ListView) main.findViewById(R.id.homeLatestNewsList)).getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Instrumenting the two packages puts their System.currentTimeMillis() on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = {"com.jalriren.geekapp.fragments", "com.jalriren.geekapp.data.cache"})
    public void anExpiredEntryIsFetchedAgain() throws Exception {
        startMain();
        server.stop();
        // After 299 seconds the entry still serves, so the start with no server shows no toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        startMain();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Two more seconds bring the total to 301, past the entry's life, so the next start goes
        // to the stopped server and shows the common error; the life therefore lies between 299
        // and 301 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsOpenTheDetailOrPromptForRatingAndSharing() throws Exception {
        MainActivity main = startMain();
        ListView news = (ListView) main.findViewById(R.id.homeLatestNewsList);
        tap(news, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpNewsActivity.class.getName(), detail.getComponent().getClassName());
        // The news tap passes the item's fields as extras instead of an id.
        assertEquals("New series: shell scripts from scratch", detail.getStringExtra("NAME"));
        assertEquals(312, detail.getLongExtra("TOTAL_VIEWS", 0));
        assertEquals("Start part one", detail.getStringExtra("BUTTON_TEXT"));

        // Both switches are stored as the string "true", not as booleans.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.ENABLE_RATING_LOGIC.getKey(), "true")
                .putString(PrefKey.ENABLE_SHARING_LOGIC.getKey(), "true").commit();
        ListView howTos = (ListView) main.findViewById(R.id.homeLatestHowToList);
        tap(howTos, 0);
        // The first how-to tap shows the rating prompt instead of opening the how-to, and it sets
        // RATING_DONE.
        assertPrompt(main, R.string.rate_us_message);
        assertTrue(prefs(PrefGroup.AUTH).getBoolean(PrefKey.RATING_DONE.getKey(), false));
        // With rating done, the next tap shows the sharing prompt instead.
        tap(howTos, 1);
        assertPrompt(main, R.string.share_us_message);

        // The rating prompt shows once; the next tap opens the how-to.
        tap(howTos, 0);
        detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpHowToActivity.class.getName(), detail.getComponent().getClassName());
        // Row 0 is the how-to with id "201", passed as a string.
        assertEquals("201", detail.getStringExtra("ID"));
    }

    @Test
    public void viewAllOpensTheFullLists() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.latestNewsViewAll).performClick();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof NewsFragment);

        // Popping the news fragment brings back the home views for the second link.
        main.getFragmentManager().popBackStackImmediate();
        main.findViewById(R.id.latestHowToViewAll).performClick();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof HowToFragment);
        // Settling lets the how-to screen's load run before the test ends.
        settle();
    }

    @Test
    public void noServerShowsCommonErrorAndCachesNothing() throws Exception {
        // The server is stopped before the first start, so no cached data is there to fall back
        // on.
        server.stop();
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureCache.getCache().containsKey(ApiFeature.GET_HOME_DATA));
        // When the load fails the list gets no adapter at all, not an empty one.
        assertNull(((ListView) main.findViewById(R.id.homeLatestNewsList)).getAdapter());
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Checks that the latest dialog is showing with the given message and that the tap started no
     * activity, then dismisses the dialog so the next tap starts clean.
     */
    private static void assertPrompt(MainActivity main, int message) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(message), shadowOf(prompt).getMessage());
        // Reading the next started activity also consumes it, so a later check sees only newer
        // intents.
        assertNull(shadowOf(main).getNextStartedActivity());
        prompt.dismiss();
    }
}
