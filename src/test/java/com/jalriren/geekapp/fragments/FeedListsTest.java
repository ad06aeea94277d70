/*
 * Robolectric tests for the news, how-to and notification list screens, each opened from the main
 * activity by section index. Each test drives a list through paging on scroll, pull-to-refresh and
 * row taps, then checks row counts, toasts and the detail activity built from the started intent.
 * Stopping the shared server partway through shows whether a screen answers from the feature cache
 * or reports the common error. The helpers wrap scrolling, pulling and opening, and each one ends
 * with a settle() call, so the assertions after them see the finished load.
 */
package com.jalriren.geekapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.GeneralNotificationActivity;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.data.cache.FeatureCache;
import com.jalriren.geekapp.ejb.beans.HowToFeedDataDTO;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class FeedListsTest extends AppTestCase {

    /** A short screen, so that only the scroll calls below reach the list's end. */
    @Test
    @Config(qualifiers = "h240dp")
    public void newsPagesOnScrollRefreshesOnPullAndOpensTheDetail() throws Exception {
        MainActivity main = startMain();
        Fragment news = openSection(main, 1);
        ListView list = list(news);
        // The first page holds five rows, and reaching its end loads a second page of two, so the
        // count goes from 5 to 7.
        assertEquals(5, list.getCount());
        scrollToEnd(list);
        assertEquals(7, list.getCount());
        // A second scroll to the end finds nothing more: the toast says so and the count stays at
        // 7.
        scrollToEnd(list);
        assertEquals(main.getString(R.string.no_more_items), ShadowToast.getTextOfLatestToast());
        assertEquals(7, list.getCount());
        // Refreshing drops the paged rows and reloads only the first page, so the count goes back
        // to 5.
        pull(news.getView().findViewById(R.id.swiperefresh));
        assertEquals(5, list.getCount());

        // Row 0 of the refreshed list opens the news detail, whose texts and button come from that
        // item.
        Activity detail = open(main, list, 0, ExpNewsActivity.class);
        assertEquals("New series: shell scripts from scratch", text(detail, R.id.name));
        assertEquals("312 users read this news", text(detail, R.id.totalViews));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.notifButton).getVisibility());
        assertEquals("Start part one", text(detail, R.id.notifButton));
    }

    @Test
    public void howToCategoriesAreCachedAndEachListsItsOwnHowTos() throws Exception {
        MainActivity main = startMain();
        ListView categories = list(openSection(main, 2));
        assertEquals(3, categories.getCount());
        // Tapping category 0 replaces the frame with that category's how-to list, and the
        // transaction has to run and the load settle before the new fragment and its rows can be
        // read.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        main.getFragmentManager().executePendingTransactions();
        settle();
        Fragment howTos = main.getFragmentManager().findFragmentById(R.id.frame_container);
        // Category 0 carries id 1, and it reaches the how-to list as the catId argument.
        assertEquals(1, howTos.getArguments().getLong("catId"));
        ListView list = list(howTos);
        assertEquals(3, list.getCount());
        // Every row must carry category 1, so the list holds only the chosen category's how-tos.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, ((HowToFeedDataDTO) list.getItemAtPosition(i)).getCategoryId());
        }
        open(main, list, 1, ExpHowToActivity.class);
        // Opening the how-to at row 1 records its id in the progress preferences, the same store
        // that SectionsTest fills to drive the progress chart.
        assertTrue(prefs(PrefGroup.HOW_TOS_PROGRESS).contains("204"));
        // Refresh reloads the same three how-tos rather than adding to them.
        pull(howTos.getView().findViewById(R.id.swiperefresh));
        assertEquals(3, list.getCount());

        server.stop();
        // With the server stopped, the categories still show three rows, so they are served from
        // the cache filled by the first load.
        assertEquals(3, list(openSection(main, 2)).getCount());
    }

    @Test
    public void notificationsListAndOpenTheirDetail() throws Exception {
        MainActivity main = startMain();
        Fragment notifications = openSection(main, 3);
        ListView list = list(notifications);
        assertEquals(5, list.getCount());
        // Refresh keeps five rows, replacing the list rather than appending to it.
        pull(notifications.getView().findViewById(R.id.swiperefresh));
        assertEquals(5, list.getCount());
        Activity detail = open(main, list, 0, GeneralNotificationActivity.class);
        assertEquals("New how-to: find the biggest files", text(detail, R.id.name));
        // Notifications hide the action button that the news detail shows.
        assertEquals(View.GONE, detail.findViewById(R.id.notifButton).getVisibility());
        WebView page = (WebView) detail.findViewById(R.id.dataWebView);
        // The body is passed as inline HTML data, not as a URL, so the check reads the WebView's
        // last loaded data.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Free up space in five minutes."));
    }

    /** The app's feed requests are all ones the server answers "S", so a stopped server gives the failed reply. */
    @Test
    public void feedScreensShowCommonErrorWithoutServer() throws Exception {
        MainActivity main = startMain();
        server.stop();
        // Section 1 is news, 2 is the how-to categories and 3 is notifications, and each one shows
        // no rows and the common error toast.
        for (int section = 1; section <= 3; section++) {
            // The toast is reset on each pass, so one section's error cannot pass for the next.
            ShadowToast.reset();
            assertEquals(0, list(openSection(main, section)).getCount());
            assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        }
        // The how-to view-all link is on the home section 0, so the test returns there before
        // clicking it.
        openSection(main, 0);
        ShadowToast.reset();
        main.findViewById(R.id.latestHowToViewAll).performClick();
        main.getFragmentManager().executePendingTransactions();
        settle();
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        // A failed category load leaves no cache entry under its feature key.
        assertFalse(FeatureCache.getCache().containsKey(ApiFeature.GET_HOW_TOS_CAT));
    }

    /** A reply that is not JSON, such as a server's error page, reads as a failed reply. */
    @Test
    public void screensShowCommonErrorOnAnErrorPage() throws Exception {
        MainActivity main = startMain();
        ListView categories = list(openSection(main, 2));
        // Clearing the cache makes the next category tap go to the server instead of reusing the
        // categories loaded above.
        FeatureCache.getCache().clear();
        serveErrorPage();
        // The click gets a null view, and the handler still loads category 0 from the position.
        categories.performItemClick(null, 0, 0);
        main.getFragmentManager().executePendingTransactions();
        settle();
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        // Sections 0 to 4 each report the error as a toast.
        for (int section = 0; section <= 4; section++) {
            ShadowToast.reset();
            openSection(main, section);
            assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        }
        // The contest section 5 reports the error in its winner text instead of a toast.
        TextView winner = (TextView) openSection(main, 5).getView().findViewById(R.id.winnerNameTV);
        assertEquals(main.getString(R.string.common_error), winner.getText().toString());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Calls the list's scroll listener as the list does when its last row shows. */
    private static void scrollToEnd(ListView list) throws InterruptedException {
        // The first visible row is passed as 0 and the visible count as the total, so the last
        // visible row is the last item, which is the end case; with 5 rows the call is
        // onScroll(list, 0, 5, 5).
        int count = list.getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, 0, count, count);
        settle();
    }

    /**
     * The layout calls its listener at the end of an animation that Robolectric does not draw; call
     * it here. A finger then taps the first row that still shows, before the new page arrives.
     */
    private static void pull(View layout) throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection, and getDeclaredField throws NoSuchFieldException if no field has that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The tap lands on row 0 of the list inside the layout, at its horizontal middle and one
        // pixel below its top.
        View row = ((ListView) layout.findViewById(R.id.list)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the same time and spot make a tap, and sending them to the
        // row's parent lets the list route it as a row click.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, row.getWidth() / 2f, row.getTop() + 1, 0);
            ((View) row.getParent()).dispatchTouchEvent(touch);
        }
        settle();
    }

    private static Activity open(MainActivity main, ListView list, int position, Class<? extends Activity> screen) {
        // The row view, the position and the id all come from the same index.
        list.performItemClick(list.getChildAt(position), position, position);
        // The click only records the intent in the shadow, so the detail screen is built from that
        // intent and its extras drive what it shows.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
