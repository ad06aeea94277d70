/*
 * Robolectric tests for the contest, progress chart and privacy sections, and a check that leaving
 * a loading screen partway through raises no exception on any thread. The leaving test steers
 * AsyncTask.SERIAL_EXECUTOR directly. It queues a blocking task ahead of the screen's request to
 * hold that request before it starts, or a marker task behind it to wait until the request has
 * left the queue. It then removes the fragment and releases the queue. Exceptions from any thread
 * are collected through the default uncaught exception handler, and the previous handler is
 * restored in a finally block.
 */
package com.jalriren.geekapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.data.cache.FeatureCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SectionsTest extends AppTestCase {

    @Test
    public void contestShowsTheWinnerOrTheCommonErrorWithoutServer() throws Exception {
        MainActivity main = startMain();
        TextView winner = (TextView) openSection(main, 5).getView().findViewById(R.id.winnerNameTV);
        // With the server up, the winner's name fills the text.
        assertEquals("Mira Okonkwo", winner.getText().toString());

        server.stop();
        winner = (TextView) openSection(main, 5).getView().findViewById(R.id.winnerNameTV);
        // Without a server, the same field shows the common error instead of a toast.
        assertEquals(main.getString(R.string.common_error), winner.getText().toString());
    }

    @Test
    public void progressChartShowsCompletedAgainstPendingHowTos() throws Exception {
        MainActivity main = startMain();
        PieChart chart = (PieChart) openSection(main, 7).getView().findViewById(R.id.chart);
        // With no how-to count stored and nothing done, Completed is 0 and Pending is 100.
        assertEquals(0f, chart.getData().getDataSet().getEntryForIndex(0).getY(), 0.01f);
        assertEquals(100f, chart.getData().getDataSet().getEntryForIndex(1).getY(), 0.01f);

        // A count of 8 and two how-tos marked done give Completed as 2 of 8, which is 25, and
        // Pending as 75.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.HOWTO_COUNT.getKey(), "8").commit();
        prefs(PrefGroup.HOW_TOS_PROGRESS).edit().putString("201", "done").putString("204", "done").commit();
        chart = (PieChart) openSection(main, 7).getView().findViewById(R.id.chart);
        PieDataSet set = chart.getData().getDataSet();
        assertEquals(2, set.getEntryCount());
        assertEquals("Completed", set.getEntryForIndex(0).getLabel());
        assertEquals(25f, set.getEntryForIndex(0).getY(), 0.01f);
        assertEquals("Pending", set.getEntryForIndex(1).getLabel());
        assertEquals(75f, set.getEntryForIndex(1).getY(), 0.01f);
    }

    /**
     * Each loading screen is left while it loads, once before its request starts and once before
     * its reply is handled; neither may reach the screen that is gone.
     */
    @Test
    public void screensLeftWhileTheyLoadEndQuietly() throws Exception {
        // VIP access is unlocked first, so that the proceed button opens the contents list and its
        // load.
        prefs(PrefGroup.AUTH).edit().putBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(), true).commit();
        MainActivity main = startMain();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler records each exception instead of letting it end the thread silently.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
            // false holds each request before it starts, and true lets it leave the queue before
            // its screen is removed.
            for (boolean requestStarted : new boolean[] {false, true}) {
                for (int section = 0; section <= 5; section++) {
                    // The loop index is copied into a final local so the lambda can capture it.
                    int position = section;
                    leaveWhileLoading(main, requestStarted, () -> drawer.performItemClick(null, position, position));
                }
                ListView categories = (ListView) openSection(main, 2).getView().findViewById(R.id.list);
                // The category tap opens the per-category how-to list, which is another loading
                // screen.
                leaveWhileLoading(main, requestStarted, () -> categories.performItemClick(null, 0, 0));
                // The VIP proceed button belongs to section 6, so the test opens that section
                // before clicking it.
                openSection(main, 6);
                leaveWhileLoading(main, requestStarted, () -> main.findViewById(R.id.vipProceed).performClick());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Any exception thrown on any thread during the loops would appear in this list.
        assertEquals(Collections.emptyList(), crashes);
    }

    private static void leaveWhileLoading(MainActivity main, boolean requestStarted, Runnable open) throws Exception {
        // Clearing the cache makes each screen send a request instead of answering from memory.
        FeatureCache.getCache().clear();
        // A count of 0 lets the blocker return at once, while a count of 1 holds the serial queue
        // until gate.countDown() below.
        CountDownLatch gate = new CountDownLatch(requestStarted ? 0 : 1);
        // It is queued before the screen opens, so the screen's request waits behind it on the
        // serial executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // The wait is capped at ten seconds, so a missed release cannot hang the test.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        open.run();
        main.getFragmentManager().executePendingTransactions();
        Fragment screen = main.getFragmentManager().findFragmentById(R.id.frame_container);
        CountDownLatch requested = new CountDownLatch(1);
        // This task is queued behind the screen's request, so it counts down only after that
        // request has left the serial queue.
        AsyncTask.SERIAL_EXECUTOR.execute(requested::countDown);
        if (requestStarted) {
            requested.await(10, TimeUnit.SECONDS);
        }
        // commitNow removes the screen at once, before a held request starts or a finished one is
        // handled.
        main.getFragmentManager().beginTransaction().remove(screen).commitNow();
        // Releasing the gate lets a held request start after its screen has gone.
        gate.countDown();
        // Settling runs what the release and the reply queued, which is where a crash would occur.
        settle();
    }

    @Test
    public void privacyPolicyLoadsThePolicyPage() throws Exception {
        WebView web = (WebView) openSection(startMain(), 8).getView().findViewById(R.id.ppWebView);
        // Section 8 loads the policy page into its WebView by URL.
        assertEquals("https://policy-host.example/privacy.html", shadowOf(web).getLastLoadedUrl());
    }
}
