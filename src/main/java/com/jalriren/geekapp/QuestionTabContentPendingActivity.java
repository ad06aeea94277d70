/*
 * Shows the signed-in user's pending questions as a list that cannot be tapped. onCreate builds
 * the list, backs the adapter with the questions list and starts LoadPendingTask once. The task
 * posts a JSON request with the pending status, then on the UI thread converts the reply into
 * QuestionsDTO items, appends them to the shared list and refreshes the adapter. Failures show a
 * toast and leave the list empty.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.geekapp.adapter.QuestionAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.QuestionStatus;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.ResponseStatus;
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

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class QuestionTabContentPendingActivity extends Activity {
	private ListView listView;
	private QuestionAdapter adapter;
	/**
	 * Shared with the adapter; additions become visible only after refreshList calls
	 * notifyDataSetChanged.
	 */
	private List<QuestionsDTO> questions;
	
	private ProgressDialog progressDialog;
	
	/**
	 * The HTTP call runs in doInBackground, off the main thread; the dialog and list are changed
	 * only in the pre and post steps, which run on the UI thread.
	 */
	private class LoadPendingTask extends AsyncTask<String, Void, String> {

		Gson gson = new Gson();
		GenericRespDTO response = null;
		@Override
		protected String doInBackground(String... params) {
			SharedPreferences preferences = getApplicationContext().getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);
			GenericDTO dto = new GenericDTO();
			dto.setFeature(ApiFeature.LOAD_QUESTION_DATA.getEndpoint());
			QuestionsDTO questionsDTO = new QuestionsDTO();
			// The status sent is what limits the reply to pending questions.
			questionsDTO.setStatus(QuestionStatus.PENDING.getCode());
			dto.setObj(questionsDTO);
			String message = gson.toJson(dto);
			JsonHttpClient client = new JsonHttpClient();
			// The user UUID argument is null if none is stored under AUTH.
			return client.postJson(getResources().getString(R.string.server_url), message, preferences.getString(PrefKey.USER_UUID.getKey(), null));
			
		}
		
		@Override
        protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A reply that is not JSON, such as an error page, leaves the response null, which
			// parseQuestions reports as an error.
			try {
				response = gson.fromJson(result, GenericRespDTO.class);
			} catch (JsonSyntaxException e) {
			}
			parseQuestions(response);
			refreshList();
        }
		
		@Override
        protected void onPreExecute() {
			progressDialog.setMessage("Loading..");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
        }
	}
	
	/**
	 * Returns the field list in every case; no response, a non-success status or a conversion
	 * failure each show the same common_error toast.
	 */
	private List<QuestionsDTO> parseQuestions(GenericRespDTO response) {
		if (response != null) {
			String code = response.getStatusCode();
			if (code != null && code.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
				Gson gson = new Gson();
				ObjectMapper mapper = new ObjectMapper();
				// obj has no concrete type after the first parse, so it is written back to JSON
				// with Jackson and read again by Gson through a TypeToken as a typed list.
				ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
				Object object = response.getObj();
				
				try {
					Type listType = new TypeToken<List<QuestionsDTO>>(){}.getType();
					List<QuestionsDTO> questionList = gson.fromJson(writer.writeValueAsString(object), listType);
					if (questionList != null && questionList.size() > 0) {	
						// Adds to the list and never clears it; this is safe here only because
						// each onCreate makes a new list and starts one load.
						questions.addAll(questionList);
					} else {
						// A null or empty list from a successful reply is treated as "no
						// questions", not as an error.
						Toast.makeText(getApplicationContext(), "You don't have any previous questions", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
				}
				
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_error), Toast.LENGTH_SHORT).show();
		}
		
		return questions;
	}
	
	 // method to refresh the list with updated data
	private void refreshList() {
		adapter.notifyDataSetChanged();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_question_layout);
		progressDialog = new ProgressDialog(this);
		listView = (ListView) findViewById(R.id.list);
		
		questions =  new ArrayList<QuestionsDTO>();
		
		adapter = new QuestionAdapter(this, questions);
		listView.setAdapter(adapter);
		
		// Loads once per activity creation; the list is not reloaded when the tab is shown again.
		new LoadPendingTask().execute();
	}
}
