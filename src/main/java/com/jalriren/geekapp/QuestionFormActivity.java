/*
 * Takes a question typed by the user, trims it and rejects an empty one with a toast before any
 * network call. A non-empty question goes to AskQuestionTask. The task wraps it in a QuestionsDTO
 * inside a GenericDTO tagged with the ASK_QUESTION endpoint, and posts it as JSON to the server
 * URL with the user UUID stored in the AUTH preferences. The reply is parsed on the main thread.
 * Only a success status code closes the screen; anything else shows the common error message.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.QuestionsDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Posts a new question to the server and closes once the server accepts it.
 */
public class QuestionFormActivity extends Activity {

    EditText questionField = null;
    Button submitButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_form);

        questionField = (EditText) findViewById(R.id.questionET);
        submitButton = (Button) findViewById(R.id.submitQuestionBtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming first makes a question of only spaces count as empty. For example, "
                // " becomes "" and gets the toast.
                String question = questionField.getText().toString().trim();
                if (question.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please type your question", Toast.LENGTH_SHORT).show();
                } else {
                    // The network call runs in doInBackground, off the main thread, and the reply
                    // comes back to onPostExecute.
                    new AskQuestionTask().execute(question);
                }
            }
        });
    }

    /**
     * The input is the question text and the result is the raw reply body from postJson. No
     * progress is reported.
     */
    private class AskQuestionTask extends AsyncTask<String, Void, String> {
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            GenericDTO reqDTO = new GenericDTO();
            reqDTO.setFeature(ApiFeature.ASK_QUESTION.getEndpoint());
            QuestionsDTO questionsDTO = new QuestionsDTO();
            questionsDTO.setQuestion(params[0]);
            reqDTO.setObj(questionsDTO);

            // The UUID is null when AUTH holds none, and it is passed on to postJson unchanged.
            String userUUID = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE)
                    .getString(PrefKey.USER_UUID.getKey(), null);
            return new JsonHttpClient().postJson(getString(R.string.server_url), gson.toJson(reqDTO), userUUID);
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply that is not JSON, such as an error page, counts as a failed one.
            GenericRespDTO response = null;
            try {
                // For a null reply Gson returns null, which the check below treats as a failure.
                response = gson.fromJson(result, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            // The status must be present and equal the SUCCESS code, ignoring case. A reply
            // without a status is a failure.
            if (response != null && response.getStatusCode() != null
                    && response.getStatusCode().equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
                Toast.makeText(getApplicationContext(), "Your question has been sent", Toast.LENGTH_SHORT).show();
                // The screen closes only on success, so after an error the typed text stays and
                // the user can send it again.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.common_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
