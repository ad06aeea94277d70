/*
 * Responds to an Instance ID token refresh by fetching the new GCM token and posting it to the
 * server with the stored user UUID. The token and prefs fields carry state from onTokenRefresh to
 * the background task, so both are set before it runs; unlike the registration service, no
 * registered-user check is made here.
 */
package com.jalriren.geekapp.services;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.RegistrationDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

	SharedPreferences prefs = null;

	String token = "";

	@Override
	public void onTokenRefresh() {
		prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);
		// Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
		InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
		try {
			token = instanceID.getToken(getString(R.string.gcm_senderId),
					"GCM", null);
			Log.w("GCMRegIntentService", "token received");
			// The "" argument is unused because sendToken reads the token field; a failed getToken
			// skips the upload.
			new TokenRefreshTask().execute(new String[]{""});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Raw AsyncTask: execute must get a String array so the cast in doInBackground succeeds.
	 */
	private class TokenRefreshTask extends AsyncTask {

		GenericRespDTO response = null;
		Gson gson = new Gson();

		protected String sendToken(String... params) {
			try {

				GenericDTO dto = new GenericDTO();
				dto.setFeature(ApiFeature.GCM.getEndpoint());
				RegistrationDTO regDto = new RegistrationDTO();
				regDto.setGcmRegId(token);
				dto.setObj(regDto);
				String body = gson.toJson(dto);
				JsonHttpClient client = new JsonHttpClient();
				String postJson = client.postJson(getResources().getString(
						R.string.server_url), body,
						(prefs.getString(PrefKey.USER_UUID.getKey(), null)));
				// A null body from postJson leaves response null.
				response = gson.fromJson(postJson, GenericRespDTO.class);
				if (response != null
						&& response.getStatusCode() != null
						&& response.getStatusCode().equalsIgnoreCase(
								ResponseStatus.SUCCESS.getCode())) {
				} else {
				}
			} catch (Exception e) {
			}
			// Any exception is swallowed and the result is always the empty string.
			return "";
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendToken((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSendResult((String) result);
		}

		protected void onSendResult(String result) {
		}

	}
}
