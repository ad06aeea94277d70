/*
 * Draws the same question rows as QuestionAdapter and adds no behavior of its own.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.QuestionsDTO;

import java.util.List;

public class QuestionsFeedAdapter extends QuestionAdapter {

    public QuestionsFeedAdapter(Activity activity, List<QuestionsDTO> questions) {
        super(activity, questions);
    }
}
