/*
 * Checks the main screen's drawer. HomeFragment is shown first, the adapter holds exactly the nine
 * titles in order, and tapping each row puts the matching fragment class into frame_container.
 */
package com.jalriren.geekapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalriren.geekapp.drawer.model.DrawerItem;
import com.jalriren.geekapp.fragments.FeedbackFragment;
import com.jalriren.geekapp.fragments.HomeFragment;
import com.jalriren.geekapp.fragments.HowToCategoryFragment;
import com.jalriren.geekapp.fragments.NewsFragment;
import com.jalriren.geekapp.fragments.NotificationsFragment;
import com.jalriren.geekapp.fragments.PrivacyPolicyFragment;
import com.jalriren.geekapp.fragments.ProgressChartFragment;
import com.jalriren.geekapp.fragments.RulesFragment;
import com.jalriren.geekapp.fragments.VipFragment;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void drawerListsTheSectionsAndEachOpensInTheFrame() throws Exception {
        MainActivity main = startMain();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);

        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        // titles and sections are parallel arrays: index i gives both a row's title and the
        // fragment class that row must open.
        String[] titles = {"Home", "News", "Geek Stuffs", "Notifications", "Ask Alien", "Rewards", "VIP Zone",
                "Your progress", "Privacy Policy"};
        Class<?>[] sections = {HomeFragment.class, NewsFragment.class, HowToCategoryFragment.class,
                NotificationsFragment.class, FeedbackFragment.class, RulesFragment.class, VipFragment.class,
                ProgressChartFragment.class, PrivacyPolicyFragment.class};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        // Rows are visited from last to first, so each tap switches away from the section opened
        // before it, and the Home row is tapped last, after News has replaced the home fragment.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], ((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
            assertEquals(sections[i], openSection(main, i).getClass());
        }
    }
}
