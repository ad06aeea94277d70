package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.ContestDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class RulesFragment extends Fragment {
	private static final String TAG = RulesFragment.class.getSimpleName();
	TextView winnerNameView = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_contest,
				container, false);
		
		
		getActivity().getActionBar().setTitle("Alien Skills:- Rewards");
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
		getActivity().getActionBar().setIcon(
				   new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		TextView tv = (TextView)rootView.findViewById(R.id.helpMsgTV);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/incognitype.ttf");
		tv.setTypeface(font);
		winnerNameView = (TextView)rootView.findViewById(R.id.winnerNameTV);
		winnerNameView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/incognitype.ttf"));
		// The winner is requested every time the view is created, and the task fills
		// winnerNameView when the reply arrives.
		LoadContestWinnerTask task = new LoadContestWinnerTask();
		task.execute(new String[0]);
		return rootView;
	}
	
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        inflater.inflate(R.menu.main, menu);
	        super.onCreateOptionsMenu(menu,inflater);
	    }
	 
	 private class LoadContestWinnerTask extends AsyncTask{
		 GenericRespDTO response = null ;
			Gson gson = new Gson();
			@Override
			protected Object doInBackground(Object[] params) {
				// execute is given a String[], so the cast holds. fetchWinner does not read the
				// empty array.
				return fetchWinner((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result){
				handleResponse((String)result);
			}
			
			/**
			 * Runs off the UI thread. Posts an empty ContestDTO under the contest-winner feature
			 * with the stored user UUID, which is null when none is saved. Returns null without a
			 * request when the fragment has already left its activity.
			 */
			protected String fetchWinner(String... params){
				Activity activity = getActivity();
				if (activity == null) {
					return null;
				}
				SharedPreferences preferences = activity.getSharedPreferences(PrefGroup.AUTH.getKey(),Activity.MODE_PRIVATE);
				GenericDTO request = new GenericDTO();

				request.setFeature(ApiFeature.LOAD_CONTEST_WINNER.getEndpoint());
				ContestDTO contest = new ContestDTO();
				request.setObj(contest);
				String json = gson.toJson(request);

				JsonHttpClient httpClient = new JsonHttpClient();
				return httpClient.postJson(activity.getResources().getString(R.string.server_url), json,preferences.getString(PrefKey.USER_UUID.getKey(), null));
			}
			/**
			 * Runs on the UI thread. A null reply, a non-success status or a failure while
			 * converting the payload each put the common error text in the winner view, as does a
			 * reply that is not JSON, such as an error page. A null winner leaves the view as it
			 * was. A fragment that left its activity while the task ran shows nothing.
			 */
			protected void handleResponse(String result) {
				if (!isAdded()) {
					return;
				}
				try {
					response = gson.fromJson(result,GenericRespDTO.class);
				} catch (JsonSyntaxException e) {
				}

				if(response!=null){
					String responseStatus = response.getStatusCode();
					if(responseStatus!=null && responseStatus.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())){
						Gson gson = new Gson() ;
						ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
						try {
							// Jackson writes obj back to JSON so Gson can read it as a typed
							// ContestDTO.
							ContestDTO contestWinner = gson.fromJson(ow.writeValueAsString(response.getObj()),ContestDTO.class);
							if(contestWinner!=null){
								winnerNameView.setText(contestWinner.getName());
							}
						} catch (Exception e) {
							e.printStackTrace();
							winnerNameView.setText(getResources().getString(R.string.common_error));
						}
					}else{
						winnerNameView.setText(getResources().getString(R.string.common_error));   
					}
				}else{
					winnerNameView.setText(getResources().getString(R.string.common_error));   
				}
			}
	 }
}
