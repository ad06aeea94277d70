/*
 * Shows the user's earlier questions in a list and opens a form to ask a new one. onCreateView
 * builds the view, styles the action bar, reads the auth preferences and wires the ask button.
 * Each onResume makes a fresh question list and adapter, sets the item click handling and starts
 * LoadQuestionsTask. That task posts the request off the UI thread, then parses the reply on the
 * UI thread, appends the questions to the shared list and refreshes the adapter. The same list
 * instance backs the adapter, the click handler and processResponse.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.geekapp.AnswerActivity;
import com.jalriren.geekapp.QuestionFormActivity;
import com.jalriren.geekapp.QuestionTabContentAnsweredActivityExp;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.QuestionsFeedAdapter;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.QuestionStatus;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.ejb.beans.QuestionsDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class FeedbackFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = FeedbackFragment.class.getSimpleName();
    /**
     * Shown by the task's onPreExecute and dismissed by handleResponse or by onDestroyView,
     * whichever runs first.
     */
    private  ProgressDialog progressDialog ;
    private ListView listView;
    private QuestionsFeedAdapter adapter;
    /**
     * Replaced on every onResume and handed to the adapter by reference, so appending to it and
     * notifying the adapter is enough to update the screen.
     */
    private List<QuestionsDTO> questions;
    private Button askButton;
    SharedPreferences preferences = null;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_askalien,
                container, false);
        progressDialog = new ProgressDialog(getActivity()) ;
        getActivity().getActionBar().setTitle("Ask Alien");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // The auth group is read again in the item click handler for the set of paid question ids.
        preferences =  rootView.getContext().getSharedPreferences(PrefGroup.AUTH.getKey(),Activity.MODE_PRIVATE);

        // ProgressDialog is used to show user the progress
        progressDialog = new ProgressDialog(getActivity()) ;
        listView = (ListView)rootView.findViewById(R.id.list);
        askButton = (Button)rootView.findViewById(R.id.askAlienBtn);
        askButton.setOnClickListener(this);

        return rootView ;
    }

    /**
     * The adapter is only assigned in onResume, and this runs only from a task that onResume
     * started, so it is set by then.
     */
    private void notifyAdapter(){
        adapter.notifyDataSetChanged();
    }
    /**
     * Appends to questions rather than replacing them and returns that same list, which
     * handleResponse ignores. A null response, a status other than success (compared ignoring
     * case) or a failed conversion each show the common error toast.
     */
    private List<QuestionsDTO> processResponse(GenericRespDTO response){
        if(response!=null){
            String responseCode = response.getStatusCode();
            if(responseCode!=null && responseCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())){
                Gson gson = new Gson() ;
                ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                try {

                    Type listType = new TypeToken<List<QuestionsDTO>>() {}.getType();
                    // getObj() is read back through Jackson into JSON text, which Gson then parses
                    // as a typed list; the TypeToken keeps the List<QuestionsDTO> element type
                    // that erasure would otherwise lose.
                    List<QuestionsDTO> questionList = gson.fromJson(ow.writeValueAsString(response.getObj()),listType);
                    // A null or empty list adds nothing and tells the user how to ask a first
                    // question.
                    if(questionList!=null && questionList.size()>0){
                        questions.addAll(questionList);
                    }else{
                        Toast.makeText(getActivity(), "You don't have any previous questions. Please click the button below to start asking a question",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any failure in either library ends here, leaving the list as it was.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();

            }
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
        }
        return  questions;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.askAlienBtn){
            Intent intent = new Intent(getActivity(), QuestionFormActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Raw AsyncTask: execute receives the String[] itself as its varargs array, so the cast in
     * doInBackground succeeds.
     */
    private class LoadQuestionsTask extends AsyncTask{
        /**
         * Each onResume creates a new task, so this starts null for every load.
         */
        GenericRespDTO response = null ;
        Gson gson = new Gson();

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchQuestions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result){
            // The result is the reply text, or null when fetchQuestions made no request.
            handleResponse((String)result);
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressDialog.setMessage("Loading..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Runs off the UI thread. Posts an empty QuestionsDTO under the load-question feature with
         * the stored user UUID, which is null when none is saved. Returns null without a request
         * when the fragment has already left its activity.
         */
        protected String fetchQuestions(String... params) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            SharedPreferences preferences = activity.getSharedPreferences(PrefGroup.AUTH.getKey(),Activity.MODE_PRIVATE);
            GenericDTO genericDTO = new GenericDTO();
            genericDTO.setFeature(ApiFeature.LOAD_QUESTION_DATA.getEndpoint());
            QuestionsDTO questionsDTO = new QuestionsDTO();
            genericDTO.setObj(questionsDTO);
            String request = gson.toJson(genericDTO);
            JsonHttpClient httpClient = new JsonHttpClient();
            // The third argument is the stored user UUID, or null when none is saved.
            String responseText = httpClient.postJson(activity.getResources().getString(R.string.server_url), request, preferences.getString(PrefKey.USER_UUID.getKey(), null));
            return responseText;
        }
        /**
         * Runs on the UI thread. The dialog is dismissed before parsing, so it closes even if the
         * reply cannot be read. A null result parses to a null response, and a body that is not
         * JSON, such as an error page, leaves the response null too; processResponse reports it
         * as an error. A fragment that left its activity while the task ran shows nothing;
         * onDestroyView has closed its dialog.
         */
        protected void handleResponse(String result) {
            // Skips all work, including touching the dialog, once the fragment is detached.
            if (!isAdded()) {
                return;
            }

            // Dismiss the progress dialog after the feed are loaded
            progressDialog.dismiss();
            try {
                // A JsonSyntaxException leaves response null, and processResponse treats that as
                // an error.
                response = gson.fromJson(result,GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            processResponse(response);
            notifyAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list on each resume keeps a return to this screen from duplicating the entries
        // already shown.
        this.questions = new ArrayList<QuestionsDTO>();
        this.adapter = new QuestionsFeedAdapter(getActivity(), questions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                QuestionsDTO clickedQuestion = questions.get(i);
                // Only answered questions react to a tap; a tap on any other status does nothing.
                if(clickedQuestion.getStatus()== QuestionStatus.ANSWERED.getCode()){
                 Set<String> idSet = preferences.getStringSet(PrefKey.PAID_QUESTION_ID.getKey(),null);
                    // Paid ids are stored as strings, so the numeric id is turned into text first;
                    // an id of 42 matches the stored "42". A paid question opens its answer
                    // directly, while any other answered one opens the details screen with its id,
                    // text, amount as a string and SKU.
                    if(idSet!=null && idSet.contains(""+clickedQuestion.getId())){
                        Intent intent = new Intent(getActivity(), AnswerActivity.class);
                        intent.putExtra("answer", clickedQuestion.getAnswer());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), QuestionTabContentAnsweredActivityExp.class);
                        intent.putExtra("questionId", clickedQuestion.getId());
                        intent.putExtra("question", clickedQuestion.getQuestion());
                        intent.putExtra("amount", clickedQuestion.getAmount() + "");
                        intent.putExtra("sku", clickedQuestion.getInAppSKU());
                        startActivity(intent);
                    }
                }
            }
        });
        LoadQuestionsTask lqTask = new LoadQuestionsTask();
        // An empty String array, since fetchQuestions ignores its parameters.
        lqTask.execute(new String[0]);
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog if the view goes away mid-load; the later handleResponse then returns
        // early through its isAdded check.
        progressDialog.dismiss();
        super.onDestroyView();
    }


}
