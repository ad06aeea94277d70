package com.jalriren.geekapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the answer of a paid question, passed as the "answer" extra.
 */
public class AnswerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        ((TextView) findViewById(R.id.answerTV)).setText(getIntent().getStringExtra("answer"));
    }
}
