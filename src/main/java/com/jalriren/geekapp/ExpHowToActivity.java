package com.jalriren.geekapp;

import android.os.Bundle;

import com.jalriren.geekapp.constants.PrefGroup;

/**
 * How-to detail: the news detail screen that also records its "ID" as a key in the
 * HOW_TOS_PROGRESS preferences, whose keys ProgressChartFragment counts as completed how-tos.
 */
public class ExpHowToActivity extends ExpNewsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("ID");
        if (id != null) {
            getSharedPreferences(PrefGroup.HOW_TOS_PROGRESS.getKey(), MODE_PRIVATE).edit()
                    .putBoolean(id, true).commit();
        }
    }
}
