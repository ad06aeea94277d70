package com.jalriren.geekapp.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows how-to completion as a two-slice pie, Completed against Pending, both in percent.
 */
public class ProgressChartFragment extends Fragment implements com.github.mikephil.charting.g.c {
    private static final String TAG = ProgressChartFragment.class.getSimpleName();
    private PieChart pieChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_progress, container, false);
        getActivity().getActionBar().setTitle("Your progress");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        pieChart = (PieChart) rootView.findViewById(R.id.chart);
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.a(5f, 10f, 5f, 5f);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterTextTypeface(Typeface.SANS_SERIF);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.BLACK);
        pieChart.setTransparentCircleColor(Color.parseColor("#0ddf00"));
        pieChart.setTransparentCircleAlpha(110);
        // With both radii at 0, no hole or ring is visible even though setDrawHoleEnabled(true) is
        // set.
        pieChart.setHoleRadius(0f);
        pieChart.setTransparentCircleRadius(0f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0f);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setOnChartValueSelectedListener(this);
        loadChartData(100f);
        pieChart.a(1400, com.github.mikephil.charting.a.b.b_2.EaseInOutQuad);
        com.github.mikephil.charting.b.c l = pieChart.getLegend();
        l.a(com.github.mikephil.charting.b.c.e.RIGHT_OF_CHART);
        l.b(7f);
        l.c(0f);
        l.a(0f);
        l.b(Color.WHITE);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTypeface(Typeface.DEFAULT_BOLD);
        pieChart.setEntryLabelTextSize(15f);
        return rootView;
    }
    private void loadChartData(float range) {
        ArrayList<com.github.mikephil.charting.c.i> entries = new ArrayList<>();
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefGroup.HOW_TOS_PROGRESS.getKey(), Context.MODE_PRIVATE);
        // Every key stored in the HOW_TOS_PROGRESS group counts as one completed how-to, whatever
        // its value.
        Map<String, ?> completedHowTos = prefs.getAll();

        SharedPreferences prefs1 = getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);
        // HOWTO_COUNT is stored as a string with default "0"; parseInt throws if it is not
        // numeric.
        String count = prefs1.getString(PrefKey.HOWTO_COUNT.getKey(), "0");
        int total = Integer.parseInt(count);
        // Completed share in percent. For example, 3 keys out of a total of 12 gives 25f, and
        // Pending becomes 75f. Pending is 100 minus Completed, so the two slices sum to 100.
        float completedHowtosCnt = ((float)completedHowTos.size()/(float)total)*100f;
        entries.add(new com.github.mikephil.charting.c.i(completedHowtosCnt, "Completed"));
        entries.add(new com.github.mikephil.charting.c.i((float) (100.0 - completedHowtosCnt), "Pending"));
        com.github.mikephil.charting.c.h dataSet = new com.github.mikephil.charting.c.h(entries, "Your Geek Progress");
        dataSet.c(3f);
        dataSet.d(5f);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#007F0E"));
        colors.add(Color.parseColor("#ED8E31"));
        colors.add(Color.parseColor("#C14639"));
        colors.add(Color.parseColor("#397BB5"));
        colors.add(Color.parseColor("#7763A1"));
        dataSet.a(colors);
        com.github.mikephil.charting.c.g data = new com.github.mikephil.charting.c.g(dataSet);
        data.a(new com.github.mikephil.charting.d.e());
        data.a(11f);
        data.b(Color.WHITE);
        data.a(Typeface.DEFAULT_BOLD);
        pieChart.setData(data);
        pieChart.a(null);
        pieChart.invalidate();
    }
    /**
     * Only logs; nothing else happens when the selection clears.
     */
    @Override
    public void a() {
        Log.i("PieChart", "nothing selected");
    }
    @Override
    public void a(com.github.mikephil.charting.c.f e, com.github.mikephil.charting.e.b h) {
        // A null entry returns before the log line reads from it.
        if (e == null)
            return;
        Log.i("VAL SELECTED",
                "Value: " + e.a() + ", index: " + h.a()
                        + ", DataSet index: " + h.e());
    }
}
