/*
 * Builds a navigation drawer from two parallel resource arrays, one of titles and one of icons,
 * and puts a new section fragment into frame_container whenever an entry is tapped. onCreate sets
 * up the list adapter and the click listener, then shows the home section only on a fresh start.
 * showSection maps a drawer position to a fragment and closes the drawer. The action bar's home
 * button toggles the drawer, and activity results go to whichever fragment fills the container.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalriren.geekapp.drawer.adapter.DrawerAdapter;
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

import java.util.ArrayList;

/**
 * Main screen: a drawer of sections, each a fragment shown in frame_container. The action bar's
 * home button opens and closes the drawer.
 */
public class MainActivity extends Activity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);

        // Titles and icons are paired by index: entry i gets titles[i] and icon i. The loop runs
        // over titles, so the icon array needs at least as many entries.
        String[] titles = getResources().getStringArray(R.array.nav_drawer_items);
        TypedArray icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        for (int i = 0; i < titles.length; i++) {
            // getResourceId returns the fallback 0 when entry i is not a resource reference.
            items.add(new DrawerItem(titles[i], icons.getResourceId(i, 0)));
        }
        // Recycling releases the TypedArray, so it must not be read after this line.
        icons.recycle();

        drawerList.setAdapter(new DrawerAdapter(this, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
            }
        });

        // This shows the home button in the action bar. onOptionsItemSelected turns its clicks
        // into drawer toggles, not up navigation.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the section that was shown, and calling
        // showSection(0) here would replace it with Home.
        if (savedInstanceState == null) {
            showSection(0);
        }
    }

    /**
     * Positions follow the order of R.array.nav_drawer_items.
     */
    private void showSection(int position) {
        Fragment fragment;
        // Position 0 and any position without a case fall through to HomeFragment. For example, 9
        // shows Home.
        switch (position) {
            case 1: fragment = new NewsFragment(); break;
            case 2: fragment = new HowToCategoryFragment(); break;
            case 3: fragment = new NotificationsFragment(); break;
            case 4: fragment = new FeedbackFragment(); break;
            case 5: fragment = new RulesFragment(); break;
            case 6: fragment = new VipFragment(); break;
            case 7: fragment = new ProgressChartFragment(); break;
            case 8: fragment = new PrivacyPolicyFragment(); break;
            default: fragment = new HomeFragment();
        }
        // replace removes the fragment now in the container. Nothing is added to the back stack,
        // so Back does not return to the previous section.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            // Returning true consumes the home click, so the superclass never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * VipFragment starts its purchase from this activity, so the result is handed on to the
     * section shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the fragment in the container, whatever the request code, so that
        // fragment must pick out its own. The superclass is not called.
        getFragmentManager().findFragmentById(R.id.frame_container).onActivityResult(requestCode, resultCode, data);
    }
}
