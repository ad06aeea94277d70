package com.jalriren.geekapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;

import org.junit.Test;

public class SectionsTest extends AppTestCase {

    @Test
    public void contestShowsTheWinnerOrTheCommonErrorWithoutServer() throws Exception {
        MainActivity main = startMain();
        TextView winner = (TextView) openSection(main, 5).getView().findViewById(R.id.winnerNameTV);
        assertEquals("Mira Okonkwo", winner.getText().toString());

        server.stop();
        winner = (TextView) openSection(main, 5).getView().findViewById(R.id.winnerNameTV);
        assertEquals(main.getString(R.string.common_error), winner.getText().toString());
    }

    @Test
    public void progressChartShowsCompletedAgainstPendingHowTos() throws Exception {
        MainActivity main = startMain();
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.HOWTO_COUNT.getKey(), "8").commit();
        prefs(PrefGroup.HOW_TOS_PROGRESS).edit().putString("201", "done").putString("204", "done").commit();
        PieChart chart = (PieChart) openSection(main, 7).getView().findViewById(R.id.chart);
        PieDataSet set = chart.getData().getDataSet();
        assertEquals(2, set.getEntryCount());
        assertEquals("Completed", set.getEntryForIndex(0).getLabel());
        assertEquals(25f, set.getEntryForIndex(0).getY(), 0.01f);
        assertEquals("Pending", set.getEntryForIndex(1).getLabel());
        assertEquals(75f, set.getEntryForIndex(1).getY(), 0.01f);
    }

    @Test
    public void privacyPolicyLoadsThePolicyPage() throws Exception {
        WebView web = (WebView) openSection(startMain(), 8).getView().findViewById(R.id.ppWebView);
        assertEquals("https://policy-host.example/privacy.html", shadowOf(web).getLastLoadedUrl());
    }
}
