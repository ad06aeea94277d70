/*
 * Robolectric tests for the VIP zone (section 6) and the contents list and detail it leads to. The
 * zone's message is built from AUTH preferences: the premium text with its escaped newline made
 * real, then a blank line, then the day-unlock text followed by the days left, or by an unlocked
 * notice at zero days. proceed() clicks the zone's button and returns the fragment that then fills
 * the frame. That is the zone itself when nothing is unlocked, and the contents list when
 * UNLOCK_VIP is "true" or VIP_ACCESS_UNLOCKED is set.
 */
package com.jalriren.geekapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.ExpVIPActivity;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VipTest extends AppTestCase {

    @Test
    public void vipZoneShowsTheMessageAndBuysUnpaidUnlessUnlocked() throws Exception {
        // The stored text holds a backslash followed by n, which the screen shows as a line break.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.PREMIUM_TEXT.getKey(), "Hi\\nVIP")
                .putString(PrefKey.ENABLE_DAY_UNLOCK.getKey(), "true")
                .putString(PrefKey.DAY_UNLOCK_TEXT.getKey(), "Left: ")
                .putString(PrefKey.DAYS_LEFT.getKey(), "5").commit();
        MainActivity main = startMain();
        assertEquals("Hi\nVIP\n\nLeft: 5", message(openSection(main, 6)));
        // At zero days left, the count is replaced by the unlocked notice.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.DAYS_LEFT.getKey(), "0").commit();
        assertEquals("Hi\nVIP\n\nLeft: CONTENTS UNLOCKED, Please proceed to read the contents",
                message(openSection(main, 6)));

        // With nothing unlocked, proceed stays on the zone and sets no access flag.
        assertTrue(proceed(main) instanceof VipFragment);
        assertFalse(prefs(PrefGroup.AUTH).getBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(), false));

        prefs(PrefGroup.AUTH).edit().putString(PrefKey.UNLOCK_VIP.getKey(), "true").commit();
        assertTrue(proceed(main) instanceof VipContentFragment);
        // With UNLOCK_VIP off, the stored access flag alone still lets the user through.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.UNLOCK_VIP.getKey(), "false")
                .putBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(), true).commit();
        // The zone is reopened because the last proceed replaced it in the frame.
        openSection(main, 6);
        assertTrue(proceed(main) instanceof VipContentFragment);
    }

    @Test
    public void vipContentsListAndOpenTheirDetail() throws Exception {
        prefs(PrefGroup.AUTH).edit().putBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(), true).commit();
        MainActivity main = startMain();
        openSection(main, 6);
        ListView list = (ListView) proceed(main).getView().findViewById(R.id.list);
        assertEquals(3, list.getCount());
        // Row 1 is the content with id "402", and its name, page URL and view count travel as
        // extras.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpVIPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("402", intent.getStringExtra("ID"));
        assertEquals("A media shelf from spare parts", intent.getStringExtra("NAME"));
        assertEquals("http://localhost:18473/pages/vip-402.html", intent.getStringExtra("DATA_URL"));
        assertEquals(64, intent.getLongExtra("TOTAL_VIEWS", 0));

        ExpVIPActivity detail = Robolectric.buildActivity(ExpVIPActivity.class, intent).setup().get();
        assertEquals("A media shelf from spare parts", text(detail.findViewById(R.id.name)));
        assertEquals("2025-03-03 10:00", text(detail.findViewById(R.id.timestamp)));
        // The VIP detail hides the action button and loads its page by URL.
        assertEquals(View.GONE, detail.findViewById(R.id.notifButton).getVisibility());
        assertEquals("http://localhost:18473/pages/vip-402.html",
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.dataWebView)).getLastLoadedUrl());
    }

    @Test
    public void vipContentsWithoutServerOrOnAnErrorPageShowCommonError() throws Exception {
        prefs(PrefGroup.AUTH).edit().putBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(), true).commit();
        MainActivity main = startMain();
        openSection(main, 6);
        // The server is stopped after the zone opens, so only the contents request fails.
        server.stop();
        ListView list = (ListView) proceed(main).getView().findViewById(R.id.list);
        assertEquals(0, list.getCount());
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());

        // The error-page case opens the zone again and resets the toast, so the earlier error
        // cannot satisfy it.
        serveErrorPage();
        openSection(main, 6);
        ShadowToast.reset();
        list = (ListView) proceed(main).getView().findViewById(R.id.list);
        assertEquals(0, list.getCount());
        assertEquals(main.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
    }

    private static String message(Fragment vip) {
        return text(vip.getView().findViewById(R.id.vipMessageTV));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static Fragment proceed(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.vipProceed).performClick();
        // Idling the main looper runs what the click posted, then the pending transaction runs and
        // the load settles before the frame's fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        main.getFragmentManager().executePendingTransactions();
        settle();
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }
}
