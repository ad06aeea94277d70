/*
 * Binds questions to question_list_item rows. Each row shows the question text and a label built
 * from its status code. Recycled rows get both fields set again.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.QuestionStatus;
import com.jalriren.geekapp.ejb.beans.QuestionsDTO;

import java.util.List;

/**
 * Shows questions, one question_list_item row each: the question and whether it is answered. It
 * keeps the caller's list itself, so notifyDataSetChanged shows what the caller appends to it.
 */
public class QuestionAdapter extends BaseAdapter {

    private Activity activity;
    private List<QuestionsDTO> questions;

    public QuestionAdapter(Activity activity, List<QuestionsDTO> questions) {
        this.activity = activity;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public QuestionsDTO getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.question_list_item, parent, false);
        }
        QuestionsDTO question = questions.get(position);
        ((TextView) convertView.findViewById(R.id.questionTV)).setText(question.getQuestion());
        // A null status counts as pending, and the null check comes first so the comparison never
        // reads a missing status. Only the ANSWERED code shows "Answered"; any other code shows
        // "Pending".
        boolean answered = question.getStatus() != null && question.getStatus() == QuestionStatus.ANSWERED.getCode();
        ((TextView) convertView.findViewById(R.id.status)).setText(answered ? "Answered" : "Pending");
        return convertView;
    }
}
