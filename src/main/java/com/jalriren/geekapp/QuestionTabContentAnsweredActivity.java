/*
 * Shows the signed-in user's answered questions in a list and opens a detail screen when one is
 * tapped. onCreate builds the list, backs its adapter with the shared questions list and starts
 * LoadAnsweredTask once. The task posts a JSON request asking for answered questions, then on the
 * UI thread parses the reply, appends the results to that same list and tells the adapter to
 * redraw. Every failure ends in a toast rather than an exception, leaving the list empty.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

public class QuestionTabContentAnsweredActivity extends Activity {
	private ListView listView;
	private QuestionAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so adding to it and then calling
	 * notifyDataSetChanged is what updates the screen.
	 */
	private List<QuestionsDTO> questions;
	
	private ProgressDialog progressDialog;
	AlertDialog alertDialog = null;
	
	/**
	 * doInBackground runs off the main thread and does only the network call; onPreExecute and
	 * onPostExecute run on the UI thread, which is why the dialog and the list are touched only
	 * there.
	 */
	private class LoadAnsweredTask extends AsyncTask<String, Void, String> {

		Gson gson = new Gson();
		GenericRespDTO response = null;
		@Override
		protected String doInBackground(String... params) {
			SharedPreferences preferences = getApplicationContext().getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);
			GenericDTO dto = new GenericDTO();
			dto.setFeature(ApiFeature.LOAD_QUESTION_DATA.getEndpoint());
			QuestionsDTO questionsDTO = new QuestionsDTO();
			// The request carries the status as a filter, so only answered questions are asked
			// for.
			questionsDTO.setStatus(QuestionStatus.ANSWERED.getCode());
			dto.setObj(questionsDTO);
			String message = gson.toJson(dto);
			JsonHttpClient client = new JsonHttpClient();
			// Returns the raw reply text; the stored user UUID is passed as null when none was
			// saved under AUTH.
			return client.postJson(getResources().getString(R.string.server_url), message, preferences.getString(PrefKey.USER_UUID.getKey(), null));
			
		}
		
		@Override
        protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Gson returns null for a null reply, and a reply that is not JSON, such as an error
			// page, leaves the response null too; parseQuestions then shows the common error.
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
	 * All three failure paths (no response, non-success status, conversion error) show the same
	 * common_error toast, and the method always returns the field list, whether filled or not.
	 */
	private List<QuestionsDTO> parseQuestions(GenericRespDTO response) {
		if (response != null) {
			String code = response.getStatusCode();
			if (code != null && code.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
				Gson gson = new Gson();
				ObjectMapper mapper = new ObjectMapper();
				// The reply's obj comes out of the first Gson parse without a concrete type, so
				// Jackson writes it back to JSON text and Gson re-reads that text as a typed
				// List<QuestionsDTO>.
				ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
				Object object = response.getObj();
				
				try {
					Type listType = new TypeToken<List<QuestionsDTO>>(){}.getType();
					List<QuestionsDTO> questionList = gson.fromJson(writer.writeValueAsString(object), listType);
					if (questionList != null && questionList.size() > 0) {	
						// Appends rather than replaces; onCreate makes a fresh list and runs one
						// load, so results are not duplicated.
						questions.addAll(questionList);
					} else {
						// A successful reply with a null or empty list counts as "no answered
						// questions" and is not shown as an error.
						Toast.makeText(getApplicationContext(), "Sorry, You don't have any answered questions", Toast.LENGTH_LONG).show();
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
		alertDialog = new AlertDialog.Builder(this).create();
		listView = (ListView) findViewById(R.id.list);
		questions =  new ArrayList<QuestionsDTO>();
		adapter = new QuestionAdapter(this, questions);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i indexes the list directly because the adapter shows that same list in
				// order.
				QuestionsDTO dto = questions.get(i);
				Intent expandedIntent = new Intent( getApplicationContext(),QuestionTabContentAnsweredActivityExp.class);
				expandedIntent.putExtra("questionId", dto.getId());
				expandedIntent.putExtra("question", dto.getQuestion());
				// The amount is sent as a String extra, turned into one by concatenating with an
				// empty string.
				expandedIntent.putExtra("amount", dto.getAmount()+"");
				expandedIntent.putExtra("sku", dto.getInAppSKU());
				startActivity(expandedIntent);
			}
		});
		
		new LoadAnsweredTask().execute();
	}
}
