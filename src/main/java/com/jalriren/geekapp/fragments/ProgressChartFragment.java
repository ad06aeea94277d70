/*
 * Shows a two-slice pie chart of how-tos completed against pending. onCreateView configures the
 * chart, loadChartData fills it from shared preferences, and the legend is styled after the data
 * is set, before the view is returned. The completed count is the number of keys stored under the
 * HOW_TOS_PROGRESS group, whatever their values. The total is the HOWTO_COUNT string from the AUTH
 * group. Tapping a slice only logs what was selected.
 */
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
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Map;

public class ProgressChartFragment extends Fragment implements OnChartValueSelectedListener {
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
        // With percent values on, each slice is drawn as its share of the slice sum; the two
        // slices already sum to 100, so the shown numbers equal the stored percents.
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.setExtraOffsets(5f, 10f, 5f, 5f);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterTextTypeface(Typeface.SANS_SERIF);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.BLACK);
        pieChart.setTransparentCircleColor(Color.parseColor("#0ddf00"));
        pieChart.setTransparentCircleAlpha(110);
        // A hole radius of 0 draws no center hole, and with the transparent circle radius also 0
        // the chart renders as a full pie.
        pieChart.setHoleRadius(0f);
        pieChart.setTransparentCircleRadius(0f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0f);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setOnChartValueSelectedListener(this);
        // Data is loaded before the animation starts, so the 1400 ms ease-in-out grow plays over
        // the two slices.
        loadChartData(100f);
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        Legend legend = pieChart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);
        legend.setTextColor(Color.WHITE);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTypeface(Typeface.DEFAULT_BOLD);
        pieChart.setEntryLabelTextSize(15f);
        return rootView;
    }
    private void loadChartData(float range) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        SharedPreferences prefs = getActivity().getSharedPreferences(PrefGroup.HOW_TOS_PROGRESS.getKey(), Context.MODE_PRIVATE);
        // getAll returns every key in the group, and only its size is used, so any stored value
        // counts as one completed how-to.
        Map<String, ?> completedHowTos = prefs.getAll();

        SharedPreferences authPrefs = getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);
        String count = authPrefs.getString(PrefKey.HOWTO_COUNT.getKey(), "0");
        // HOWTO_COUNT is stored as a string; the default "0" covers a missing key, and parseInt
        // needs the stored text to be a decimal integer.
        int total = Integer.parseInt(count);
        // Completed share in percent. For example, 3 keys out of a total of 12 gives 25f, and
        // Pending becomes 75f. Pending is 100 minus Completed, so the two slices sum to 100. With
        // no total stored yet, nothing counts as completed.
        float completedPercent = total == 0 ? 0f : ((float)completedHowTos.size()/total)*100f;
        entries.add(new PieEntry(completedPercent, "Completed"));
        entries.add(new PieEntry((float) (100.0 - completedPercent), "Pending"));
        PieDataSet dataSet = new PieDataSet(entries, "Your Geek Progress");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        ArrayList<Integer> colors = new ArrayList<>();
        // Colors go to entries in order, so Completed gets the first and Pending the second; the
        // rest apply only if more entries are added.
        colors.add(Color.parseColor("#007F0E"));
        colors.add(Color.parseColor("#ED8E31"));
        colors.add(Color.parseColor("#C14639"));
        colors.add(Color.parseColor("#397BB5"));
        colors.add(Color.parseColor("#7763A1"));
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(Typeface.DEFAULT_BOLD);
        pieChart.setData(data);
        // Clears any earlier highlight before the redraw that invalidate requests.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }
    @Override
    public void onNothingSelected() {
        Log.i("PieChart", "nothing selected");
    }
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Null entries are ignored. For a pie chart h.getX() is the slice index, 0 for Completed
        // and 1 for Pending.
        if (e == null)
            return;
        Log.i("VAL SELECTED",
                "Value: " + e.getY() + ", index: " + h.getX()
                        + ", DataSet index: " + h.getDataSetIndex());
    }
}
